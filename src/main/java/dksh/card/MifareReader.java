/*
 * Drives a Mifare card reader over a data port from a background timer thread, whose current task
 * type decides what each loop pass does: alive checks, card polling, dispensing or idling. The
 * public methods only switch tasks through changeTask, which also clears the receive buffer and
 * interrupts the thread so a switch takes effect at once. Each poll or dispense pass writes to the
 * port, previews a fixed-length frame, checks it, and fires one card event before dropping back to
 * the NULL task. A failed write makes the task reopen the port. The reader's shared errorBefore
 * flag makes the error event fire once per failure run, and the next good write fires a NORMAL
 * event.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.debug.DebugItem;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

/*
 * 處理Mifare讀卡的Class.
 * */
public class MifareReader implements CardDevice,CardReaderDevice,Watchable{
	protected final dksh.card.CardReader reader;
	protected SubTask task;
	protected CardType eventCardType=CardType.MIFARE;
	protected TicketDrivingDevice motor;
	protected boolean readSomething=false,readFound=false;
	protected int retried=0, maxRetry=3;
	protected boolean ticketInserted=false, ticketTaken=true, lastTicketError=true;
	
	/**
	 * Skips parameter parsing and does not add MIFARE to the reader's accepted types.
	 */
	protected MifareReader(dksh.card.CardReader reader) throws CardReaderException{
		this.reader=reader;
	}
	/**
	 * Empty parameters are skipped, and "alivecheck:" sets the alive-check interval, which
	 * aliveTask multiplies by 1000 for its sleep. Any other parameter throws error 200004 before
	 * MIFARE is registered.
	 */
	public MifareReader(dksh.card.CardReader reader,String[] parameters) throws CardReaderException{
		this.reader=reader;
		for (String param:parameters) if (!"".equals(param)){
			if (param.startsWith("alivecheck:")){
				reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param, "alivecheck:")));
			} else throw new CardReaderException(reader.id,reader.devType,eventCardType,200004);
		}
		reader.acceptTypes.add(CardType.MIFARE);
	}
	/**
	 * Must run before close, startPoll or stopPoll, because it creates task. The finally block
	 * builds and schedules the thread even when opening fails, so its alive task keeps retrying
	 * through reopen.
	 */
	public void init()throws CardReaderException{
		try{
			reader.port.openPort(reader.dataportString);
			reader.errorBefore=false;
		}catch(DataPortException dpe){
			reader.errorBefore=true;
			reader.log(dpe);
			throw new CardReaderException(reader.id,reader.devType,eventCardType,100001);
		}finally{
			task=new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT,null);
			reader.timer.schedule(task,500L);
		}
	}
	public void close(){
		task.changeTask(TaskType.CLOSE,null);
	}
	public void startPoll(CardInfo targetCard){
		task.changeTask(TaskType.POLL,targetCard);
	}
	public void stopPoll(){
		task.changeTask(TaskType.ALIVE_DETECT,null);
	}
	public String getGroup(){
		return "Card Reader";
	}
	/**
	 * True before init has created the thread, and after the thread has terminated.
	 */
	public boolean isWatchEnded(){
		return null==task || task.getState()==TimerThread.State.TERMINATED;
	}
	public int replyRefreshRate(){
		return 1000;
	}
	/**
	 * Does nothing without a motor. In POLL, reaching maxRetry with no card found reports error
	 * 100016, stops the motor, marks the ticket as not taken and parks the thread on NULL. In
	 * DISPENSE it only marks the ticket as not taken.
	 */
	private void checkRetryExceeded(){
		if (null!=motor) switch(getTaskType()){
			case POLL:
				if (retried>=maxRetry && !readFound){
					lastTicketError=true;
					CardReader.fireCardActionEvent(new CardEvent(reader,getTaskType(),100016,eventCardType,null));
					if (null!=motor) motor.motorStop(TaskType.ALIVE_DETECT);
					ticketTaken=false;
					task.changeTask(TaskType.NULL,null);
				}
				break;
			case DISPENSE:
				if (retried>=maxRetry && !readFound){
					ticketTaken=false;
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Reports ALIVE_DETECT before init, so callers never see null.
	 */
	public TaskType getTaskType(){
		if (null!=task) return task.type;
		else return TaskType.ALIVE_DETECT;
	}
	protected class SubTask extends TimerThread{
		private CardInfo targetCard;
		private MifareCard targetMifare=null;
		protected TaskType type=TaskType.NULL;
		SubTask(){
			super(reader.devType.getTag()+"SubTask", 6);
		}
		/**
		 * A repeated ALIVE_DETECT request is ignored, so a running alive sleep is not cut short.
		 * The target Mifare is picked out only when the target card holds a MIFARE entry, and null
		 * otherwise. interrupt() wakes the thread from its current sleep so the new type is read
		 * on the next loop pass.
		 */
		protected synchronized void changeTask(TaskType type,CardInfo targetCard) {
			if (TaskType.ALIVE_DETECT==this.type && this.type==type) return;
			targetMifare=null;
			this.type = type;
			this.targetCard=targetCard;
			if (null!=targetCard && targetCard.contains(CardType.MIFARE))
				targetMifare=targetCard.getMifareCard();
			reader.port.clearRx();
			interrupt();
			ticketInserted=false;
		}
		/**
		 * Clears the per-read state so a later poll starts fresh.
		 */
		private boolean aliveTask(){
			readSomething=false;
			readFound=false;
			ticketInserted=false;
			retried=0;
			if (reader.port.txData(0)&&reader.port.flush()){
				if (reader.errorBefore){
					reader.errorBefore = false;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL,eventCardType,targetCard));
				}
			} else {
				//寫入datatport失敗,reopen port.
				reader.log(6,"Port Tx failed , re-open port now");
				try{
					reader.port.reOpenPort();
				}catch(DataPortException dpe){
					reader.log(4,"Port Error : "+dpe.getMessage());
					if (!reader.errorBefore){
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001,eventCardType,targetCard));
					}
					// After a failed reopen it sleeps only 100 ms, so the retry comes quickly
					// instead of waiting a full alive interval.
					return sleep(100);
				}
				// A reopen that succeeds still counts as an error run. errorBefore stays true, so
				// the next good write fires NORMAL.
				if (!reader.errorBefore){
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001,eventCardType,targetCard));
				}
			}
			// Alive mode reads no replies, so replies are dropped before the long sleep.
			reader.port.clearRx();
			return sleep(reader.aliveCheckInterval*1000);
		}
		private boolean dispenseTask(){
			if (reader.port.txData(0)&&reader.port.flush()){
				if (reader.errorBefore){
					reader.errorBefore = false;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL,eventCardType,targetCard));
				}
				try{
					// Acts only once a full frame is buffered; with fewer bytes the pass just
					// sleeps 100 ms and tries again. The frame is previewed, and isValidCard
					// decides whether it is parsed or logged as skipped.
					if (reader.port.length()>=MifareCard.getCardDataLength()){
						readSomething=true;
						byte[] receData = reader.port.previewByte(MifareCard.getCardDataLength());
						if (!MifareCard.isValidCard(receData)){
							reader.log(9,"Skip",StringTool.getHexString(reader.port.rxData()));
						} else {
							for (int i=0 ; i < receData.length ; i++) reader.log(9,"Rx",StringTool.getHexString(reader.port.rxData()));
							MifareCard receCard = MifareCard.getCard(receData, reader.devType, eventCardType);
							if (null != receCard) {
								if (DebugItem.CARD.accept(7)){
									reader.log(7,"Card Raw ID  : "+receCard.getHexID());
									reader.log(7,"Swap Hex     : "+receCard.getSwapHexID());
									reader.log(7,"Swap ID      : "+receCard.getSwapTextID());
									reader.log(7,"S&B Swap ID  : "+receCard.getSNBTextID());
								}
								readFound=true;
								// With no target, the read card is added to targetCard, created if
								// needed, and DISPENSED is sent. A matching hex ID also sends
								// DISPENSED, and a different ID sends 100017. Each event is built
								// before changeTask clears targetCard, and the task is switched to
								// NULL before firing. A listener that starts a new task therefore
								// is not overwritten.
								if (null==targetMifare){
									if (null==targetCard) targetCard=new CardInfo();
									targetCard.addCard(receCard);
									CardEvent event = new CardEvent(reader, type, CardEventType.DISPENSED,eventCardType, targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else if(targetMifare.getHexID().equals(receCard.getHexID())) {
									CardEvent event = new CardEvent(reader, type, CardEventType.DISPENSED,eventCardType, targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else {
									CardEvent event = new CardEvent(reader, type, 100017 ,eventCardType,targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								}
							}
						}
					}
				}catch (Exception e){
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100016,eventCardType,targetCard));
				}
			} else {
				//寫入datatport失敗,reopen port.
				reader.log(6,"Port Tx failed , re-open port now");
				try{
					reader.port.reOpenPort();
				}catch(DataPortException dpe){
					reader.log(4,"Port Error : "+dpe.getMessage());
					if (!reader.errorBefore){
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001,eventCardType,targetCard));
					}
					return sleep(100);
				}
				if (!reader.errorBefore){
					reader.errorBefore = true;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001,eventCardType,targetCard));
				}
			}
			return sleep(100);
		}
		private boolean pollTask(){
			if (reader.port.txData(0)&&reader.port.flush()){
				if (reader.errorBefore){
					reader.errorBefore = false;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, CardEventType.NORMAL,eventCardType,targetCard));
				}
				try{
					// With a motor attached, frames are read only while its beam is enabled.
					if ((null==motor||motor.getBeamEnable())&&reader.port.length()>=MifareCard.getCardDataLength()){
						readSomething=true;
						byte[] receData = reader.port.previewByte(MifareCard.getCardDataLength());
						if (!MifareCard.isValidCard(receData)){
							reader.log(9,"Skip",StringTool.getHexString(reader.port.rxData()));
						} else {
							for (int i=0 ; i < receData.length ; i++) reader.log(9,"Rx",StringTool.getHexString(reader.port.rxData()));
							MifareCard receCard = MifareCard.getCard(receData, reader.devType, eventCardType);
							if (null != receCard) {
								if (DebugItem.CARD.accept(7)){
								 	reader.log(7,"Card Raw ID  : "+receCard.getHexID());
								 	reader.log(7,"Swap Hex     : "+receCard.getSwapHexID());
								 	reader.log(7,"Swap ID      : "+receCard.getSwapTextID());
								 	reader.log(7,"S&B Swap ID  : "+receCard.getSNBTextID());
								}
								readFound=true;
								// Uses the same three outcomes and ordering as dispenseTask, but
								// reports POLLED.
								if (null==targetMifare){
									if (null==targetCard) targetCard=new CardInfo();
									targetCard.addCard(receCard);
									CardEvent event = new CardEvent(reader, type, CardEventType.POLLED,eventCardType, targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else if(targetMifare.getHexID().equals(receCard.getHexID())){
									CardEvent event = new CardEvent(reader, type, CardEventType.POLLED,eventCardType, targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								} else {
									CardEvent event = new CardEvent(reader, type, 100017 ,eventCardType,targetCard);
									changeTask(TaskType.NULL,null);
									CardReader.fireCardActionEvent(event);
									return true;
								}
							}
						}
					}
				}catch (Exception e){
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100016,eventCardType,targetCard));
				}
			}else{
				// On a failed write, the read and ticket state is reset before the port is
				// reopened.
				readSomething=false;
				readFound=false;
				ticketInserted=false;
				lastTicketError=false;
				retried=0;
				//寫入datatport失敗,reopen port.
				reader.log(6,"Port Tx failed , re-open port now");
				checkRetryExceeded();
				try{
					reader.port.reOpenPort();
				}catch(DataPortException dpe){
					reader.log(4,"Port Error : "+dpe.getMessage());
					if (!reader.errorBefore){
						reader.errorBefore = true;
						CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001,eventCardType,targetCard));
					}
					return sleep(100);
				}
				if (!reader.errorBefore){
					reader.errorBefore = true;
					ticketInserted=false;
					lastTicketError=true;
					CardReader.fireCardActionEvent(new CardEvent(reader, type, 100001,eventCardType,targetCard));
				}
			}
			// Runs after every poll pass, so an exhausted retry count stops the motor and ends
			// polling.
			checkRetryExceeded();
			return sleep(100);
		}
		/**
		 * Idle pass: clears the read flag and retry count, then waits 500 ms before the type is
		 * checked again.
		 */
		private boolean noTask(){
			readSomething=false;
			retried=0;
			return sleep(500L);
		}
		/**
		 * Loops while the thread is executing and logs each task change once. Every case except
		 * CLOSE runs one pass and loops again. CLOSE returns and ends the thread.
		 */
		public void runTask(){
			TaskType lastType=TaskType.INIT;
			while (State.EXECUTING.equals(getState())){
				if (lastType!=type){
					reader.log(5,lastType,"Task Type "+lastType+" -> "+type);
					lastType=type;
				}
				switch(type){
					case CLOSE: return;
					case POLL:{
						pollTask();
						continue;
					}//POLL
					case DISPENSE:{
						dispenseTask();
						continue;
					}//Dispense
					case ALIVE_DETECT:{
						aliveTask();
						continue;
					}//ALIVE_DETECT
					// CAPTURE and EJECT only reset the ticket flags and idle.
					case CAPTURE:{
						readSomething=false;
						ticketInserted=false;
						lastTicketError=false;
						noTask();
						continue;
					}//Capture
					case EJECT:{
						readSomething=false;
						ticketInserted=false;
						lastTicketError=false;
						noTask();
						continue;
					}//Eject
					default: {
						noTask();
						continue;
					}
				}//switch
			} //while
		} //runTask
	} //SubTask
}
