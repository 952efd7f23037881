/*
 * Reads cards through a reader on a Modbus RTU serial connection. init registers a six-word status
 * register at 0x8000 that the connection polls, and schedules a SubTask timer thread. On each
 * change the connection calls registerValueChanged. While the task is in POLL, that method decodes
 * the tag family and UID and passes them to cardPolled, which stores a polled XGTag or MifareCard.
 * The SubTask loop then compares the polled card with the target, fires a CardEvent and drops to
 * NULL. ALIVE_DETECT polls the register every 3000 ms and POLL every 50 ms.
 */
package dksh.card;

import dksh.dataport.protocol.modbus.ModbusConnection;
import dksh.dataport.protocol.modbus.ModbusConnectionType;
import dksh.dataport.protocol.modbus.ModbusDisplay;
import dksh.dataport.protocol.modbus.ModbusFunction;
import dksh.dataport.protocol.modbus.ModbusRegister;
import dksh.dataport.protocol.modbus.ModbusRegisterListener;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

public class OsiSenseXGReader implements CardDevice,CardReaderDevice,Watchable,ModbusRegisterListener {

	protected final CardReader reader;
	protected SubTask task;
	/**
	 * Card type reported when a polled Mifare card matches a target. It stays XG_TAG unless
	 * "mifare" is given without "xgtag" having been accepted.
	 */
	protected CardType eventCardType = CardType.XG_TAG;
	
	/**
	 * Read count from the previous status change, compared with the new one to spot a fresh read.
	 */
	long lastReadCount = 0;
	ModbusRegister statusTag;
	final ModbusRegister readCountRegister = new ModbusRegister(1,ModbusFunction.READ_MULTIPLE_REGISTERS,0x8001);
	ModbusConnection modbusConnection;
	
	private static final String MB_STATUS = "Status";
	
	/**
	 * Accepts "alivecheck:N", "xgtag" and "mifare", skipping empty entries. Any other entry throws
	 * 200004. Order matters: "xgtag" before "mifare" keeps eventCardType at XG_TAG.
	 */
	public OsiSenseXGReader(CardReader reader,String parameters[]) throws CardReaderException {
		this.reader = reader;
		for ( String param : parameters) {
			if ( "".equals(param)) continue;
			if ( param.startsWith("alivecheck:")) {
				reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
			} else if ( param.equals("xgtag") ) {
				reader.acceptTypes.add(CardType.XG_TAG);
				eventCardType = CardType.XG_TAG;
			} else if ( param.equals("mifare") ) {
				reader.acceptTypes.add(CardType.MIFARE);
				if ( ! reader.acceptTypes.contains(CardType.XG_TAG) ) eventCardType = CardType.MIFARE;
			} else {
				throw new CardReaderException(reader.id,reader.devType,eventCardType,200004);
			}
		}
	}
	
	@Override
	public void init() throws CardReaderException {
		// The finally block always creates and schedules the SubTask, even when the connection
		// setup throws.
		try {
			modbusConnection = ModbusConnection.getConnection(ModbusConnectionType.MODBUS_RTU_SERIAL, reader.dataportString);
			modbusConnection.addRegisterListener(this);
			statusTag = new ModbusRegister(1,ModbusFunction.READ_MULTIPLE_REGISTERS,0x8000,ModbusDisplay.ARRAY_6);
			statusTag.setPollInterval(50);
			modbusConnection.addRegister(MB_STATUS, statusTag);
			reader.port = modbusConnection.getPort();
			reader.errorBefore = false;
		} finally {
			task = new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT, null);
			reader.timer.schedule(task,500L);
		}
	}

	@Override
	public void close() {
		task.changeTask(TaskType.CLOSE, null);
		modbusConnection.close();
	}

	@Override
	public void registerValueChanged(String registerName, ModbusRegister register) {
		reader.log(9,"Register changed : "+registerName+" = "+register.readString());
		if ( MB_STATUS.equals(registerName)) {
			// Word 0 is split into bytes: for example 0x0401 gives sysflag 0x01 (low byte) and
			// family 0x04 (high byte). The read count is the low byte of word 1.
			int sysflag = register.getData()[0].getValue() % 0x100;
			int readCount = register.getData()[1].getValue() % 0x100;
			reader.log(8,"System Flag = "+StringTool.getBinaryString(sysflag,8));
			reader.log(8,"Read Count  = "+readCount + " last = " +lastReadCount);
			// A card is taken in POLL when flag bit 0 is set or the count has not dropped. Equal
			// counts also pass, so a repeated status re-reports the same card.
			if ( (getTaskType() == TaskType.POLL) && ( (((byte) sysflag & 0x01) == 0x01) || (readCount >= lastReadCount ) ) ) { 
				int family = register.getData()[0].getValue() / 0x100;
				reader.log(8,"Tag Family  = "+StringTool.getBinaryString(family, 8));
				// Family bit 0 is tested before bit 2, so a value with both bits set is read as an
				// XG tag. Its UID comes from words 5 down to 2, low byte then high byte of each,
				// giving 16 hex chars.
				if (( family & 0x01 ) == 0x01 ) {
					String hex = "";
					for ( int i = register.getData().length - 1 ; i >= register.getData().length - 4 ; i-- ) {
						hex += StringTool.getHexString(register.getData()[i].getValue()%0x100);
						hex += StringTool.getHexString(register.getData()[i].getValue()/0x100);
					}
					reader.log(8,"Tag UID     = "+hex);
					task.cardPolled(hex , CardType.XG_TAG);
				} else if (( family & 0x04 ) == 0x04 ) {
					String hex = "";
					// A Mifare UID uses only words 3 and 2, giving 8 hex chars.
					for ( int i = register.getData().length - 3 ; i >= register.getData().length - 4 ; i-- ) {
						hex += StringTool.getHexString(register.getData()[i].getValue()%0x100);
						hex += StringTool.getHexString(register.getData()[i].getValue()/0x100);
					}
					reader.log(8,"Mifare UID  = "+hex);
					task.cardPolled(hex , CardType.MIFARE);
				}
			} else if ( getTaskType() != TaskType.POLL ) {
				reader.log(8,"Not in POLL , current task = "+getTaskType());
			}
			// The count is stored whatever the task type, so reads made outside POLL do not
			// trigger the next comparison.
			lastReadCount = readCount;
		}
	}
	
	@Override
	public void startPoll(CardInfo targetCard) {
		task.changeTask(TaskType.POLL, targetCard);
	}

	@Override
	public void stopPoll() {
		task.changeTask(TaskType.ALIVE_DETECT, null);
	}

	@Override
	public TaskType getTaskType() {
		if (null != task) return task.type;
		else return TaskType.ALIVE_DETECT;
	}

	/**
	 * Runs the reader state machine. changeTask sets type and the target cards, cardPolled stores
	 * what was read, and runTask dispatches on type until CLOSE.
	 */
	protected class SubTask extends TimerThread {
		private CardInfo targetCard;
		private MifareCard targetMifare = null;
	    private XGTag targetTag = null;
	    private MifareCard polledMifare = null;
	    private XGTag polledTag = null;
	    protected TaskType type = TaskType.NULL;
		
	    SubTask() {
			super(reader.devType.getTag()+"SubTask",6);
		}
	    
	    /**
	     * A repeated ALIVE_DETECT is ignored. Any other change clears every target and polled
	     * card, then interrupts the thread so a sleeping loop wakes and sees the new type at once.
	     */
	    protected synchronized void changeTask(TaskType type,CardInfo targetCard) {
	    	if ( TaskType.ALIVE_DETECT == this.type && this.type == type ) return;
	    	targetMifare = null;
	    	targetTag = null;
	    	polledMifare = null;
	    	polledTag = null;
	    	this.type = type;
	    	this.targetCard = targetCard;
	    	if ( null != targetCard && targetCard.contains(CardType.MIFARE) ) {
				targetMifare = targetCard.getMifareCard();
			}
	    	if ( null != targetCard && targetCard.contains(CardType.XG_TAG) ) {
	    		targetTag = targetCard.getXGTag();
			}
    		interrupt();
	    	
	    }
	    
		/**
		 * A card that cannot be built (300001) or whose type is not accepted (100024) fires an
		 * error event. It leaves the task in POLL and stores nothing.
		 */
		private void cardPolled(String readID , CardType cardType) {
			
			switch (cardType) {
			case XG_TAG:
				if ( reader.acceptTypes.contains(CardType.XG_TAG) ) {
					try {
						polledTag = new XGTag(readID,reader.devType);
					} catch (Exception e) {
						CardReader.fireCardActionEvent(new CardEvent(reader,type,300001,CardType.XG_TAG,targetCard));
					}
				} else {
					CardReader.fireCardActionEvent(new CardEvent(reader,type,100024,CardType.XG_TAG,targetCard));
				}
				break;
			case MIFARE:
				if ( reader.acceptTypes.contains(CardType.MIFARE) ) {
					try {
						polledMifare = new MifareCard(readID,reader.getDeviceType());
					} catch (Exception e) {
						CardReader.fireCardActionEvent(new CardEvent(reader,type,300001,CardType.MIFARE,targetCard));
					}
				} else {
					CardReader.fireCardActionEvent(new CardEvent(reader,type,100024,CardType.MIFARE,targetCard));
				}
				break;
				
			default:
				break;
			}
		}
		
		/**
		 * Only slows the status register polling; it does not sleep and always returns false.
		 */
		private boolean aliveTask() {
			statusTag.setPollInterval(3000);
			return false;
		}
		
		/**
		 * An XG tag is checked before a Mifare card. With no target, the polled card becomes the
		 * target and POLLED is fired. A matching hex ID also gives POLLED, and a different ID
		 * gives error 100017. The event is built before changeTask, which nulls targetCard. The
		 * task moves to NULL before firing, so a startPoll made from the event handler is not
		 * overwritten.
		 */
		private boolean pollTask() {
			statusTag.setPollInterval(50);
			if ( null != polledTag ) {
				if ( null == targetTag ) {
					if ( null == targetCard ) targetCard = new CardInfo();
					targetCard.addCard(polledTag);
					CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.XG_TAG,targetCard);
					changeTask(TaskType.NULL,null);
					CardReader.fireCardActionEvent(event);
					return true;
				} else if ( targetTag.getHexID().equals(polledTag.getHexID())) {
					CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.XG_TAG,targetCard);
					changeTask(TaskType.NULL,null);
					CardReader.fireCardActionEvent(event);
					return true;
				} else {
					CardEvent event = new CardEvent(reader,type,100017,CardType.XG_TAG,targetCard);
					changeTask(TaskType.NULL,null);
					CardReader.fireCardActionEvent(event);
					return true;
				}
			} else if ( null != polledMifare ) {
				if ( null == targetMifare ) {
					if ( null == targetCard ) targetCard = new CardInfo();
					targetCard.addCard(polledMifare);
					CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.MIFARE,targetCard);
					changeTask(TaskType.NULL,null);
					CardReader.fireCardActionEvent(event);
					return true;
				} else if ( targetMifare.getHexID().equals(polledMifare.getHexID())) {
					// Uses eventCardType, so when XG tags are accepted a matching Mifare card is
					// reported as XG_TAG.
					CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,eventCardType,targetCard);
					changeTask(TaskType.NULL,null);
					CardReader.fireCardActionEvent(event);
					return true;
				} else {
					CardEvent event = new CardEvent(reader,type,100017,eventCardType,targetCard);
					changeTask(TaskType.NULL,null);
					CardReader.fireCardActionEvent(event);
					return true;
				}
			} else return sleep(100L);
		}
		
		/**
		 * Discards any card read while idle so it is not reported later.
		 */
		private boolean noTask() {
			polledMifare = null;
			polledTag = null;
			return sleep(500L);
		}
		
		@Override
		public void runTask() {
			TaskType lastType = TaskType.INIT;
			while ( State.EXECUTING.equals(getState()) ) {
				if ( lastType != type ) {
					reader.log(5, lastType , "Task Type "+lastType+" -> "+type);
					lastType = type;
				}
				switch (type) {
				case ALIVE_DETECT:
					aliveTask();
					break;
				case POLL:
					pollTask();
					break;
				case CLOSE:
					return;
				default:
					noTask();
					break;
				}
				
			}
		}
	}
	
	@Override
	public String getGroup() {
		return "Card Reader";
	}

	@Override
	public boolean isWatchEnded() {
		// Also counts as ended when init has not yet created a task.
		return null == task || task.getState() == TimerThread.State.TERMINATED;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}
	
}
