/*
 * Tracks one remote peer at a fixed socket address: when it was last seen, when to ping it next,
 * its clock offset and smoothed network delay, its roles, and three outgoing message queues.
 * Public send and reply methods queue commands and results in outBuffer and acknowledgements in
 * ackBuffer, each stamped with this member's address. The protected methods are called elsewhere
 * in the package to record pings and online times, to mark queued messages as done, and to prune
 * the queues through cleanBuffer, which hands back messages that overflowed or hit their retry
 * limit. Whether the member counts as connected is worked out from VM.upMillis. An attached
 * FieldNetMemberGui, guarded by guiLock, shows each change in numbered slots.
 */
package dksh.fieldnet;

import dksh.ServicesPortRegister;
import dksh.fieldnet.gui.FieldNetMemberGui;
import dksh.util.VM;
import dksh.util.Watchable;

import java.awt.Color;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.border.LineBorder;

/**
 * A {@link FieldNetMember} is the one who address to the destination for issuing {@link FieldNetServer} commands.<br>
 * User might interested in tweaking connectivity timeout and ping interval to customize state transfer frequency fit for his need.<br>
 * <br>
 * {@link FieldNetMemberGui} could be attached as GUI representation.
 */
public class FieldNetMember implements Watchable {

    /** Max message number to be stored in temporary out-cache. */
    public static final int EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT = 200;
    /**
     * Fixed identity of the member; isSameHost compares against it, and every queued message is
     * addressed to it.
     */
    private final InetSocketAddress addr;
    /**
     * May stay null; FieldNet skips members without info when querying exit readers or checking
     * key members.
     */
    private FieldNetMemberInfo info;
    private Object userObject;
    /**
     * History of handled messages as "taskId:command" strings, capped at
     * EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT with the oldest dropped first.
     */
    private final ArrayList<String> processedTask = new ArrayList<>();
    private final Object guiLock = new Object();
    private FieldNetMemberGui gui = null;
    protected int timeoutDefineOffline = 5000;
    protected int pingInterval = 2000;
    protected final HashMap<FieldNetMemberRole, String> roles = new HashMap<>();
    protected byte online = -1;
    /**
     * -1 means never seen online, which makes isConnected return false.
     */
    protected long lastOnlineTime = -1;
    protected long lastOfflineTime = VM.upMillis();
    /**
     * This must stay below pingInterval because field initializers run in order. Starting half an
     * interval back makes the first ping due about 1000 ms after construction with the default
     * 2000 ms interval.
     */
    protected long lastPing = VM.upMillis() - (pingInterval / 2);
    /**
     * Remote clock minus local clock in ms, added in getRemoteTime.
     */
    protected int timeDifference = 0;
    /**
     * -1 means no delay has been measured yet; refereshLastPing then falls back to a short retry.
     */
    protected int networkDelay = -1;
    protected int passiveCount = 0;
    /**
     * Unbounded; entries leave only through cleanBuffer, once they are marked for deletion or
     * reach the retry limit.
     */
    protected final ArrayList<FieldNetMessage> ackBuffer = new ArrayList<>();
    protected final ArrayList<FieldNetMessage> outBuffer = new ArrayList<>();
    /**
     * Holds outBuffer overflow until the next cleanBuffer(). It stops growing at 500 entries (200
     * × 2.5); after that, overflow from outBuffer is dropped without being returned.
     */
    protected final ArrayList<FieldNetMessage> outEjected = new ArrayList<>();

    /**
     * Resolves the name with InetAddress.getByName and uses the port registered for FIELDNET.
     */
    public FieldNetMember(String addr) throws UnknownHostException {
        this(new InetSocketAddress(InetAddress.getByName(addr), ServicesPortRegister.FIELDNET.getPort()));
    }

    public FieldNetMember(String addr, int port) throws UnknownHostException {
        this(new InetSocketAddress(InetAddress.getByName(addr), port));
    }

    public FieldNetMember(InetAddress addr, int port) {
        this(new InetSocketAddress(addr, port));
    }

    public FieldNetMember(InetSocketAddress addr) {
        this.addr = addr;
    }

    public void setInfo(FieldNetMemberInfo info) {
        this.info = info;
    }

    public FieldNetMemberInfo getInfo() {
        return this.info;
    }

    /**
     * A storage place for server to contain whatever object that is considering useful.
     */
    public void setUserObject(Object obj) {
        this.userObject = obj;
    }

    public Object getUserObject() {
        return this.userObject;
    }


    /**
     * Passing null detaches the panel. Otherwise the panel is filled in: slot 0 shows the label
     * "address:port", slot 1 the monitor flag, slots 2 and 3 the current wall time for online and
     * offline, slot 4 the clock offset and slot 5 the delay.
     */
    public void setPanel(FieldNetMemberGui gui) {
        synchronized (this.guiLock) {
            this.gui = gui;
            if (null == this.gui) {
                return;
            }
            this.gui.setBorder(new LineBorder(Color.BLACK));
            this.gui.update(0, this.toString() + ":" + this.addr.getPort());
            this.gui.update(1, this.roles.containsKey(FieldNetMemberRole.MONITOR));
            if (this.lastOnlineTime >= 0) {
                this.gui.update(2, System.currentTimeMillis(), true);
            }
            if (this.lastOfflineTime >= 0) {
                this.gui.update(3, System.currentTimeMillis(), true);
            }
            // Integer division truncates toward zero: 1500 ms shows "+1 s", -1500 ms shows "-1 s"
            // and 500 ms shows "0 s".
            int diff = this.timeDifference / 1000;
            if (diff > 0) {
                this.gui.update(4, "+" + diff + " s");
            } else {
                this.gui.update(4, diff + " s");
            }
            if (this.networkDelay >= 0) {
                this.gui.update(5, this.networkDelay + " ms");
            }
        }
    }

    public FieldNetMemberGui getPanel() {
        return this.gui;
    }

    /**
     * Set this member to be the system monitor machine.
     */
    public void setSystemMonitor(boolean isSystemMonitor) {
        if (isSystemMonitor) {
            // A monitor role ID given by addRole is kept.
            this.roles.putIfAbsent(FieldNetMemberRole.MONITOR, null);
        } else {
            // Removing the role also discards any role ID that addRole stored for MONITOR.
            this.roles.remove(FieldNetMemberRole.MONITOR);
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.update(1, this.roles.containsKey(FieldNetMemberRole.MONITOR));
            }
        }
    }

    public boolean isSystemMonitor() {
        return this.roles.containsKey(FieldNetMemberRole.MONITOR);
    }

    public void setPingInterval(int ms) {
        this.pingInterval = ms;
    }

    public int getPingInterval() {
        return this.pingInterval;
    }

    public void setOfflineTimeout(int ms) {
        this.timeoutDefineOffline = ms;
    }

    public int getOfflineTimeout() {
        return this.timeoutDefineOffline;
    }

    /**
     * Add additional role to this external device.<br>
     * Role should be unique so that appended value will override existent one.
     */
    public void addRole(FieldNetMemberRole role, String roleID) {
        // Replaces any earlier ID for the same role. For MONITOR, setSystemMonitor then keeps this
        // ID and refreshes GUI slot 1.
        this.roles.put(role, roleID);
        if (role == FieldNetMemberRole.MONITOR) {
            this.setSystemMonitor(true);
        }
    }

    /**
     * Returns the roles of this external device.
     */
    public ArrayList<FieldNetMemberRole> getRole() {
        // Returns a new list, so changing it does not alter the roles map.
        return new ArrayList<>(this.roles.keySet());
    }

    public String getRoleID(FieldNetMemberRole role) {
        return this.roles.get(role);
    }

    public boolean isRole(FieldNetMemberRole role) {
        return this.roles.keySet().contains(role);
    }

    /**
     * @return If this member was last seen online within the offline timeout.
     * @see #getOfflineTimeout()
     */
    public boolean isConnected() {
        if (this.lastOnlineTime == -1) {
            return false;
        }
        // Example: last seen at uptime 10000 with a 5000 ms timeout, the member counts as
        // connected while VM.upMillis() is below 15000.
        return (this.lastOnlineTime + this.timeoutDefineOffline) > VM.upMillis();
    }

    public long getLastOnlineTime() {
        return this.lastOnlineTime;
    }

    /**
     * Acks go to ackBuffer, not outBuffer, so they never push queued commands out. The returned
     * task id identifies the queued ack.
     */
    public long replyACK(FieldNetMessage message) {
        FieldNetMessage msg = new FieldNetMessage(message, message.getCommand());
        msg.setRemoteHostSocket(this.addr);
        synchronized (this.ackBuffer) {
            this.ackBuffer.add(msg);
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.updateBuffer(this.outBuffer.size(), EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT, this.ackBuffer.size());
            }
        }
        return msg.getTaskId();
    }

    public long replyResult(FieldNetMessage message, HashMap<String, String> result) {
        FieldNetMessage msg = new FieldNetMessage(message, message.getCommand(), true, result);
        msg.setRemoteHostSocket(this.addr);
        synchronized (this.outBuffer) {
            // While the buffer is full, the oldest message is moved to outEjected, or discarded
            // once outEjected holds 500. Example: 200 queued and 10 ejected gives 11 ejected and,
            // after the add, 200 queued. The lock order, outBuffer then outEjected, matches the
            // other enqueue paths.
            while (this.outBuffer.size() >= EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT) {
                if (this.outEjected.size() < (EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT * 2.5)) {
                    synchronized (this.outEjected) {
                        this.outEjected.add(this.outBuffer.remove(0));
                    }
                } else {
                    this.outBuffer.remove(0);
                }
            }
            this.outBuffer.add(msg);
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.updateBuffer(this.outBuffer.size(), EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT, this.ackBuffer.size());
                this.gui.updateLastSent(msg.getTaskId());
            }
        }
        return msg.getTaskId();
    }

    /**
     * Same overflow handling as the map variant; only the result parameters are passed
     * differently.
     */
    public long replyResult(FieldNetMessage message, String... result) {
        FieldNetMessage msg = new FieldNetMessage(message, message.getCommand(), true, result);
        msg.setRemoteHostSocket(this.addr);
        synchronized (this.outBuffer) {
            while (this.outBuffer.size() >= EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT) {
                if (this.outEjected.size() < (EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT * 2.5)) {
                    synchronized (this.outEjected) {
                        this.outEjected.add(this.outBuffer.remove(0));
                    }
                } else {
                    this.outBuffer.remove(0);
                }
            }
            this.outBuffer.add(msg);
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.updateBuffer(this.outBuffer.size(), EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT, this.ackBuffer.size());
                this.gui.updateLastSent(msg.getTaskId());
            }
        }
        return msg.getTaskId();
    }

    /**
     * The clock offset is replaced outright, while the delay is blended only when both the old and
     * the new value are positive.
     */
    protected void updateTimeVariables(int delay, int diff) {
        this.timeDifference = diff;
        if (delay > 0 && this.networkDelay > 0) {
            // harmonic mean of the previous and the new delay
            int base = this.networkDelay + delay;
            // Computes 2·old·new/(old+new). Example: old 40 and new 10 give 10/50 = 0.2, then 0.2
            // × 80 = 16 ms, truncated to an int. A new delay of 0 or less, or no positive previous
            // value, is stored as is.
            double harmonic = (double) delay / base;
            harmonic = harmonic * (this.networkDelay * 2);
            this.networkDelay = (int) harmonic;
        } else {
            this.networkDelay = delay;
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                diff = this.timeDifference / 1000;
                if (diff > 0) {
                    this.gui.update(4, "+" + diff + " s");
                } else {
                    this.gui.update(4, diff + " s");
                }
                if (this.networkDelay >= 0) {
                    this.gui.update(5, this.networkDelay + " ms");
                }
            }
        }
    }

    protected void refereshLastPing(boolean activeSide) {
        // The active side pinged itself, so the next ping is due one full interval from now.
        if (activeSide) {
            this.lastPing = VM.upMillis();
            this.passiveCount = 0;
        } else {
            this.passiveCount++;
            // For up to four passive refreshes in a row with a known delay, lastPing is pushed
            // into the future. Example: a delay of 30 ms with a 2000 ms interval makes the next
            // ping due 2300 ms later, or 3000 ms later when the delay is 0.
            if (this.networkDelay >= 0 && this.passiveCount < 5) {
                if (this.networkDelay == 0) {
                    this.lastPing = VM.upMillis() + 1000;
                } else {
                    this.lastPing = VM.upMillis() + (this.networkDelay * 10);
                }
            } else {
                // On the fifth passive refresh, or with no measured delay, the count resets and
                // lastPing is set so that isReadyToPing turns true about 100 ms later.
                this.passiveCount = 0;
                this.lastPing = VM.upMillis() - this.pingInterval + 100;
            }
        }
    }

    protected void refereshLastOnline() {
        // isConnected measures the offline timeout from this uptime stamp.
        this.lastOnlineTime = VM.upMillis();
        if (null != this.gui && this.lastOnlineTime > 0) {
            this.gui.update(2, System.currentTimeMillis(), true);
        }
    }

    protected void refereshLastOffline() {
        this.lastOfflineTime = VM.upMillis();
        if (null != this.gui && this.lastOfflineTime >= 0) {
            this.gui.update(3, System.currentTimeMillis(), true);
        }
    }

    /**
     * Removes messages marked for deletion and messages that reached their retry limit.
     *
     * @return Ejected and expired messages for users to do further processing.
     */
    protected ArrayList<FieldNetMessage> cleanBuffer() {
        ArrayList<FieldNetMessage> trash = new ArrayList<>();
        // Ejected messages are returned first, in the order they were pushed out. The size check
        // outside the lock only skips taking the lock when the list is empty.
        if (this.outEjected.size() > 0) {
            synchronized (this.outEjected) {
                trash.addAll(this.outEjected);
                this.outEjected.clear();
            }
        }
        synchronized (this.ackBuffer) {
            // Walking backwards keeps the remaining indices valid after remove(i). Messages marked
            // for deletion are dropped without being returned; those at the retry limit are
            // returned as trash.
            for (int i = this.ackBuffer.size() - 1; i >= 0; i--) {
                if (this.ackBuffer.get(i).markDelete) {
                    this.ackBuffer.remove(i);
                } else if (this.ackBuffer.get(i).isMaxRetryReached()) {
                    FieldNetMessage message = this.ackBuffer.remove(i);
                    trash.add(message);
                }
            }
        }
        synchronized (this.outBuffer) {
            for (int i = this.outBuffer.size() - 1; i >= 0; i--) {
                if (this.outBuffer.get(i).markDelete) {
                    this.outBuffer.remove(i);
                } else if (this.outBuffer.get(i).isMaxRetryReached()) {
                    FieldNetMessage message = this.outBuffer.remove(i);
                    trash.add(message);
                }
            }
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.updateBuffer(this.outBuffer.size(), EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT, this.ackBuffer.size());
            }
        }
        return trash;
    }

    /**
     * Marks the matching command on out buffer for deletion and returns its copy.
     */
    protected FieldNetMessage cleanBuffer(long taskId, FieldNetCommand cmd) {
        // Only the first match is marked. It is actually removed on the next cleanBuffer().
        // Returns null when no queued message matches, for example after it has already been
        // removed or dropped on overflow.
        synchronized (this.outBuffer) {
            for (FieldNetMessage message : this.outBuffer) {
                if (message.getTaskId() == taskId && message.getCommand() == cmd) {
                    message.markDelete = true;
                    return message.copyMessage();
                }
            }
        }
        return null;
    }

    /**
     * Marks the matching message on out buffer for deletion and returns its copy.
     */
    protected FieldNetMessage cleanBuffer(long taskId) {
        // Ignores the command. When SQL_BUFFER and SQL_COMMIT share a task id, the one queued
        // earlier is matched first.
        synchronized (this.outBuffer) {
            for (FieldNetMessage message : this.outBuffer) {
                if (message.getTaskId() == taskId) {
                    message.markDelete = true;
                    return message.copyMessage();
                }
            }
        }
        return null;
    }

    public InetSocketAddress getHostSocket() {
        return this.addr;
    }

    public double bufferUsed() {
        // Fraction of the cap in use, from 0.0 to 1.0. Example: 50 queued messages give 0.25. It
        // cannot exceed 1.0 because the enqueue loop makes room before each add.
        return this.outBuffer.size() / (double) EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT;
    }

    public long sendMessage(FieldNetMessage message) {
        // The address is set on the result of copyMessage, not on the caller's object. The
        // returned task id is what cleanBuffer(taskId) later matches.
        FieldNetMessage msg = message.copyMessage();
        msg.setRemoteHostSocket(this.addr);
        synchronized (this.outBuffer) {
            while (this.outBuffer.size() >= EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT) {
                if (this.outEjected.size() < (EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT * 2.5)) {
                    synchronized (this.outEjected) {
                        this.outEjected.add(this.outBuffer.remove(0));
                    }
                } else {
                    this.outBuffer.remove(0);
                }
            }
            this.outBuffer.add(msg);
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.updateBuffer(this.outBuffer.size(), EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT, this.ackBuffer.size());
                this.gui.updateLastSent(msg.getTaskId());
            }
        }
        return msg.getTaskId();
    }

    public long sendCommand(FieldNetCommand cmd, HashMap<String, String> paraMap) {
        return this.sendMessage(new FieldNetMessage(cmd, paraMap));
    }

    public long sendCommand(FieldNetCommand cmd, String... param) {
        return this.sendMessage(new FieldNetMessage(cmd, param));
    }

    protected boolean isReadyToPing() {
        if (this.lastPing == -1) {
            return true;
        }
        // lastPing may lie in the future after a passive refresh, which delays the next ping
        // beyond one interval.
        return VM.upMillis() >= (this.lastPing + this.pingInterval);
    }

    /**
     * Get remote responded updated time.
     *
     * @return Estimated current time of remote host.
     */
    public long getRemoteTime() {
        // Example: a local time of 1,000,000 and an offset of -3000 give 997,000.
        return System.currentTimeMillis() + this.timeDifference;
    }

    protected boolean isTaskProcessed(FieldNetMessage message) {
        // Keyed by task and command: SQL_COMMIT reuses the task id of its SQL_BUFFER.
        return this.processedTask.contains(message.getTaskId() + ":" + message.getCommand());
    }

    protected void messageEventFired(FieldNetMessage message) {
        // Duplicates are not recorded twice. Once 200 newer entries push a task out of the
        // history, isTaskProcessed treats that task as new again. The GUI still receives every
        // message, repeats included.
        if (!this.processedTask.contains(message.getTaskId() + ":" + message.getCommand())) {
            synchronized (this.processedTask) {
                while (this.processedTask.size() >= EACH_MEMBER_OUT_BUFFER_UPPER_LIMIT) {
                    this.processedTask.remove(0);
                }
                this.processedTask.add(message.getTaskId() + ":" + message.getCommand());
            }
        }
        synchronized (this.guiLock) {
            if (null != this.gui) {
                this.gui.addReceived(message);
            }
        }
    }

    protected boolean isSameHost(InetSocketAddress givenAddr) {
        return this.addr.equals(givenAddr);
    }

	@Override
	public String toString() {
		return this.addr.getAddress().toString().replaceAll("/", "");
	}

    /* ----- Watchable methods below ----- */

    @Override
    public String getGroup() {
        return "Network";
    }

    @Override
    public boolean isWatchEnded() {
        // Never reports the watch as ended, so the member stays in the "Network" group and is
        // refreshed every 1000 ms.
        return false;
    }

    @Override
    public int replyRefreshRate() {
        return 1000;
    }


}
