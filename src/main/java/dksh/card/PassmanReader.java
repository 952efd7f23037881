/*
 * Reads TagMaster cards from the CardReader's data port. init opens the port and schedules a
 * SubTask timer thread, and startPoll, stopPoll and close switch its task. ALIVE_DETECT writes to
 * the port as a check. POLL also parses received bytes into a TagMasterCard, compares it with the
 * target, fires a CardEvent and drops to NULL. On a failed write the port is reopened.
 * reader.errorBefore makes the 100001 error and the NORMAL recovery events fire only when the port
 * state changes.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

public class PassmanReader implements CardDevice,CardReaderDevice,Watchable {

	private final CardReader reader;
	private SubTask task;
	
	/**
	 * Only "alivecheck:N" is accepted and other non-empty entries throw 200004. TAGMASTER is
	 * always added to the accepted types.
	 */
	public PassmanReader(CardReader reader,String parameters[]) throws CardReaderException {
		this.reader = reader;
		for ( String param : parameters) {                 
			if ( "".equals(param)) continue;
			if ( param.startsWith("alivecheck:")) {
				reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
			} else {
				throw new CardReaderException(reader.id,reader.devType,CardType.TAGMASTER,200004);
			}
		}
		reader.acceptTypes.add(CardType.TAGMASTER);
	}
	
	@Override
	public void init() throws CardReaderException {
		// The finally block schedules the task even after a failed open, so the alive loop can
		// recover through reOpenPort.
		try {
			reader.port.openPort(reader.dataportString);
			reader.errorBefore=false;
		} catch (DataPortException dpe) {
			reader.errorBefore=true;
			reader.log(dpe);
			throw new CardReaderException(reader.id,reader.devType,CardType.TAGMASTER,100001);
		} finally {
			task = new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT,null);
			reader.timer.schedule(task,500L);
		}
	}

	@Override
	public void close() {
		task.changeTask(TaskType.CLOSE,null);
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
	public String getGroup() {
		return "Card Reader";
	}

	@Override
	public boolean isWatchEnded() {
		return null == task || task.getState() == TimerThread.State.TERMINATED;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}

	@Override
	public TaskType getTaskType() {
		if (null != task) return task.type;
		else return TaskType.ALIVE_DETECT;
	}

	private class SubTask extends TimerThread {
		
		private CardInfo targetCard;
		   
		private TagMasterCard targetTag = null;
	    protected TaskType type = TaskType.NULL;
		
	    SubTask() {
			super(reader.devType.getTag()+"SubTask",6);
		}
	    
	    /**
	     * Also clears the receive buffer so bytes from before the switch are not parsed as a card.
	     */
	    protected synchronized void changeTask(TaskType type,CardInfo targetCard) {
	    	if ( TaskType.ALIVE_DETECT == this.type && this.type == type ) return;
	    	targetTag = null;
	    	this.type = type;
	    	this.targetCard = targetCard;
	    	if ( null != targetCard && targetCard.contains(CardType.TAGMASTER) ) {
	    		targetTag = targetCard.getTagMasterCard();
			} 
	    	reader.port.clearRx();
    		interrupt();
	    	
	    }
	    
		/**
		 * When reOpenPort itself fails, the task retries after 100 ms instead of waiting the full
		 * alive interval.
		 */
		private boolean aliveTask() {
			if ( reader.port.txData(0) ) {
				if ( reader.errorBefore ) {
					reader.errorBefore = false;
					CardReader.fireCardActionEvent(new CardEvent(reader,type,CardEventType.NORMAL,CardType.TAGMASTER,targetCard));
				}
			} else {
				reader.log(6,"Port Tx failed , re-open port now");
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log(4, "Port Error : "+dpe.getMessage());
					if ( ! reader.errorBefore ) {
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.TAGMASTER,targetCard));
					}
					return sleep(100L);
				}
				if ( ! reader.errorBefore ) {
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.TAGMASTER,targetCard));
				}
			}
			// Drops any reply to the probe so a later poll does not parse it.
			reader.port.clearRx();
			// The interval is in seconds, for example aliveCheckInterval 5 gives a 5000 ms sleep.
			return sleep(reader.aliveCheckInterval*1000);
		}
		
		// return true = no sleep is required
		private boolean pollTask() {
			if ( reader.port.txData(0) ) {
				if ( reader.errorBefore ) {
					reader.errorBefore = false;
					CardReader.fireCardActionEvent(new CardEvent(reader,type,CardEventType.NORMAL,CardType.TAGMASTER,targetCard));
				}
				try {
					// Waits until a whole card frame is buffered. previewByte reads it without
					// consuming it.
					if ( reader.port.length() >= TagMasterCard.getCardDataLength() ) {
						byte receData[] = reader.port.previewByte(TagMasterCard.getCardDataLength());
						// For invalid data rxData is called once, to log it. For a valid frame it
						// is called once per previewed byte.
						if ( ! TagMasterCard.isValidCard(receData) ) {
							reader.log(9,"Skip",StringTool.getHexString(reader.port.rxData()));
						} else {
							for ( int i = 0 ; i < receData.length ; i++ ) {
								reader.log(9,"Rx",StringTool.getHexString(reader.port.rxData()));
							}
							TagMasterCard receCard = TagMasterCard.getCard(receData,reader.devType);
							// If getCard returns null, nothing fires and the loop polls again
							// after 100 ms.
							if ( null != receCard ) {
								if ( null == targetTag ) {
									if ( null == targetCard ) targetCard = new CardInfo();
									targetCard.addCard(receCard);
									CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.TAGMASTER,targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else if ( targetTag.getTextID().equals(receCard.getTextID())) {
									CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.TAGMASTER,targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else {
									CardEvent event = new CardEvent(reader,type,100017,CardType.TAGMASTER,targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								}
							}
						}
					}
				} catch (Exception e) {
					// Any parse or port exception fires error 100016 and leaves the task in POLL.
					CardReader.fireCardActionEvent(new CardEvent(reader,type,100016,CardType.TAGMASTER,targetCard));
				}
			} else {
				reader.log(6,"Port Tx failed , re-open port now");
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log(4, "Port Error : "+dpe.getMessage());
					if ( ! reader.errorBefore ) {
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.TAGMASTER,targetCard));
					}
					return sleep(100L);
				}
				if ( ! reader.errorBefore ) {
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader,type,100001,CardType.TAGMASTER,targetCard));
				}
			}
			return sleep(100L);
		}
		
		private boolean noTask() {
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
}
