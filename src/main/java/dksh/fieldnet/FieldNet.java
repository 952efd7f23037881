package dksh.fieldnet;

import dksh.CarParkUnitType;

import java.io.File;
import java.util.ArrayList;

/**
 * {@link FieldNet}, the field who connects your driver and client together.<br>
 * <br>
 * It wraps a {@link FieldNetServer} with its registered {@link FieldNetMember}s and an optional
 * {@link FieldNetSyncDB} buffer.
 *
 * <pre>
 *Major function as below:
 * - Database synchronized redundancy service.
 * - Reinforceable command and result send-receive.
 * - Alarm and card-reader event broadcasting.
 * - Basic equipment instruction set.
 * </pre>
 *
 */
public class FieldNet implements FieldNetMonitor {

    /**
     * Every constructor registers this object as a monitor on the server, so ping and send results
     * flow back into the result arrays below.
     */
    final FieldNetServer server;
    final FieldNetSyncDB syncdb;
    /**
     * The result arrays are indexed the same as server.members and are sized only in start().
     * Members added after start() have no slot, so indexing them can throw.
     */
    boolean[] pingResults;
    boolean[] queryResults;

    /**
     * Create but do not start a {@link FieldNet} service on the given local port number.<br>
     * <br>
     * The created object will be default initiated, inner states and field could be edited before
     * {@link #start()}.
     */
    public FieldNet(int localPort) throws Exception {
        server = new FieldNetServer(localPort);
        // Without a buffer database the SQL callbacks below do nothing, and ready() depends only
        // on the port binding.
        syncdb = null;
        this.server.addFieldNetMonitor(this);
    }

    /**
     * Create but do not start a {@link FieldNet} service, using the server configuration of the
     * given local IP.<br>
     * <br>
     * The created object will be default initiated, inner states and field could be edited before
     * {@link #start()}.
     */
    public FieldNet(String localIP) throws Exception {
        server = FieldNetServer.getFromConfig(localIP);
        syncdb = null;
        this.server.addFieldNetMonitor(this);
    }

    /**
     * Construct <i>this</i> but do not start {@link FieldNet} service, with a
     * {@link FieldNetSyncDB} using <u><i>bufferDb</i></u>.
     */
    public FieldNet(int localPort, File bufferDb) throws Exception {
        server = new FieldNetServer(localPort);
        // The sync database shares this server, so its SQL messages travel through the same
        // members and report back through this monitor.
        syncdb = new FieldNetSyncDB(server, bufferDb);
        this.server.addFieldNetMonitor(this);
    }

    /**
     * Add/Register {@link FieldNetMember}s to underline {@link FieldNetServer}.
     */
    public void addMembers(ArrayList<FieldNetMember> addmembers) {
        for (FieldNetMember member : addmembers) {
            this.server.addMember(member);
        }
    }

    /**
     * Add/Register {@link FieldNetMember} to underline {@link FieldNetServer}.
     */
    public void addMember(FieldNetMember member) {
        this.server.addMember(member);
    }

    public FieldNetServer getServer() {
        return this.server;
    }

    public FieldNetSyncDB getSyncDB() {
        return this.syncdb;
    }

    /**
     * Reports true once the server port is bound and, when a sync database exists, once it has
     * also started.
     */
    public boolean ready() {
        if (null == this.syncdb) {
            return this.server.portBound;
        }
        return this.server.portBound && this.syncdb.started;
    }

    /**
     * The arrays must be allocated before the server starts, because ping and ACK callbacks may
     * arrive as soon as it runs. Until start() they are null, and the query methods would throw.
     */
    public void start() {
        this.pingResults = new boolean[this.server.members.size()];
        this.queryResults = new boolean[this.server.members.size()];
        this.server.start();
        if (null != this.syncdb) {
            this.syncdb.start();
        }
    }

    public void close() {
        this.server.close();
        if (null != this.syncdb) {
            this.syncdb.close();
        }
    }

    /**
     * Clears every result first and then pings each member. Replies arrive later through
     * memberPingSuccess, so the checks that follow are only meaningful after waiting for replies.
     * A failed send is logged and the loop continues.
     */
    public void quickPing() {
        for (int i = 0; i < this.pingResults.length; i++) {
            this.pingResults[i] = false;
        }
        for (FieldNetMember member : this.server.members) {
            try {
                this.server.sendPing(member);
            } catch (Exception e) {
                this.server.log("FieldNet", e);
            }
        }
    }

    /**
     * Only members whose info is known and whose type is BARRIER_EXIT_UNIT are queried. Members
     * without info are skipped, and their slots stay false.
     */
    public void exitReaderTypeQuery() {
        for (int i = 0; i < this.queryResults.length; i++) {
            this.queryResults[i] = false;
        }
        for (FieldNetMember member : this.server.members) {
            if (null == member.getInfo()) {
                continue;
            }
            if (member.getInfo().type == CarParkUnitType.BARRIER_EXIT_UNIT) {
                member.sendCommand(FieldNetCommand.CARD_READER_AVAILABLE_TYPE_QUERY);
            }
        }
    }

    /**
     * True if at least one exit unit has ACKed the card reader type query since the last
     * exitReaderTypeQuery().
     */
    public boolean anyExitReplied() {
        for (int i = 0; i < this.server.members.size(); i++) {
            if (null != this.server.members.get(i).getInfo()) {
                if (this.server.members.get(i).getInfo().type == CarParkUnitType.BARRIER_EXIT_UNIT) {
                    if (this.queryResults[i]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * With no members this returns true, since there is nothing to fail.
     */
    public boolean isAllMembersResponded() {
        for (int i = 0; i < this.pingResults.length; i++) {
            if (!this.pingResults[i])
                return false;
        }
        return true;
    }

    /**
     * Only exit units count here. Members with null info or another type are ignored, so with no
     * exit units this returns true.
     */
    public boolean isAllKeyMembersResponded() {
        for (int i = 0; i < this.server.members.size(); i++) {
            if (null != this.server.members.get(i).getInfo()) {
                if (this.server.members.get(i).getInfo().type == CarParkUnitType.BARRIER_EXIT_UNIT) {
                    if (!this.pingResults[i]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when no member answered the last ping, including the case of no members at all.
     */
    public boolean isAlone() {
        for (int i = 0; i < this.pingResults.length; i++) {
            if (this.pingResults[i])
                return false;
        }
        return true;
    }

    @Override
    public void memberStatusChanged(FieldNetMember member, boolean online) {
    }

    /**
     * A failed send counts only after the retry limit is reached. Other NAK types leave the sync
     * task state unchanged.
     */
    @Override
    public void messageSendFailure(FieldNetMember member, FieldNetMessage message, FieldNetNakType nakType) {
        try {
            switch (message.getCommand()) {
                case SQL_BUFFER:
                case SQL_COMMIT:
                    if (null != this.syncdb) {
                        if (nakType == FieldNetNakType.RETRY_LIMIT_REACHED) {
                            this.syncdb.setFailed(member, message.getTaskId());
                        }
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            this.server.log("FieldNet", e);
        }
    }

    @Override
    public void messageSendSuccess(FieldNetMember member, FieldNetMessage sourceMessage, FieldNetMessage ackMessage) {
        try {
            switch (sourceMessage.getCommand()) {

                case SQL_BUFFER:
                    if (null != this.syncdb) {
                        this.syncdb.setBuffered(member, sourceMessage.getTaskId());
                    }
                    break;
                case SQL_COMMIT:
                    if (null != this.syncdb) {
                        this.syncdb.setCommittable(member, sourceMessage.getTaskId());
                    }
                    break;
                case CARD_READER_AVAILABLE_TYPE_QUERY:
                    // indexOf returns -1 for an unregistered member. The resulting exception is
                    // caught and logged below.
                    this.queryResults[this.server.members.indexOf(member)] = true;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            this.server.log("FieldNet", e);
        }
    }

    @Override
    public void memberPingSuccess(FieldNetMember member) {
        // This is not wrapped in a try block, so an unregistered member here throws out of the
        // callback.
        this.pingResults[this.server.members.indexOf(member)] = true;
    }
}
