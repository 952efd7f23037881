/*
 * Runs an infrared card reader through one background worker that alternates between alive checks,
 * polling for IR codes and idling. Construction reads parameters and registers INFRARED, init
 * opens the port and schedules the worker, and the control calls only switch its task type. The
 * shared errorBefore flag on the reader limits failure and NORMAL events to state changes. Unlike
 * the IPASS reader, the probe here checks only the byte write, not a flush.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

public class InfraredReader implements CardDevice , CardReaderDevice , Watchable{

	private final	CardReader 		reader;
	private			SubTask		task;
	
	/**
	 * Only "alivecheck:" entries, in seconds, are accepted; other non-empty entries throw error
	 * 200004.
	 */
	public InfraredReader(CardReader reader , String[] parameters) throws CardReaderException {
		this.reader = reader;
		for( String param : parameters ){
			if( "".equals( param ) )
				continue;
			
			if( param.startsWith("alivecheck:") )
				reader.setAliveCheckInterval( Integer.parseInt(  CardReaderParameter.getParam( param , "alivecheck:" ) ) );
			else
				throw new CardReaderException( reader.id , reader.devType , CardType.INFRARED , 200004 );
			
		}
		reader.acceptTypes.add( CardType.INFRARED );
	}
	/*
	 * Control Funtion
	 */
	public void init() throws CardReaderException{
		
		try {
			reader.port.openPort( reader.dataportString );
			reader.errorBefore = false;
		} catch (DataPortException dpe) {
			reader.errorBefore = true;
			reader.log( dpe );
			throw new CardReaderException( reader.id , reader.devType , CardType.INFRARED , 100001 );
		}finally{
			// Runs even when opening fails, so the worker still starts and its alive task keeps
			// retrying the port.
			task = new SubTask();
			task.changeTask( TaskType.ALIVE_DETECT , null );
			reader.timer.schedule( task , 500 );
		}
	}
	public void close() {
		task.changeTask( TaskType.CLOSE , null );
	}
		
	public void startPoll( CardInfo targetCard ){
		task.changeTask( TaskType.POLL , targetCard );
	}
	public void stopPoll(){
		task.changeTask( TaskType.ALIVE_DETECT , null );
	}
	
	/*
	 * Watchable interface
	 */	
	public String getGroup(){
		return "Card Reader";
	}
	public boolean isWatchEnded(){		
		// True before init or once the worker reaches TERMINATED after close.
		return ( null == task || task.getState() == TimerThread.State.TERMINATED  ) ;
	}
	public int replyRefreshRate(){
		return 1000;
	}
	public TaskType getTaskType(){
		if( null != task )
			return task.type;
		return TaskType.ALIVE_DETECT;
	}
		
	/*
	 * SubTask
	 */
	private class SubTask extends TimerThread{
		
		protected TaskType type;
		private IRCode 			targetCode = null;
		private CardInfo 		targetCard;
		SubTask(){
			super(reader.devType.getTag() + "SubTask" , 6 );
			this.type = TaskType.NULL;		
		}

		/**
		 * Repeating ALIVE_DETECT is a no-op; other switches reset the wanted code, clear stale
		 * input and interrupt the worker.
		 */
		protected synchronized void changeTask( TaskType type , CardInfo targetCard ){
			if( TaskType.ALIVE_DETECT == this.type && this.type == type )
				return;
			
			this.targetCode = null;
			this.type = type;
				
			this.targetCard = targetCard;
			if( null != targetCard && targetCard.contains( CardType.INFRARED ) )
				this.targetCode = targetCard.getIRCode();
			
			reader.port.clearRx();
			interrupt();
		}
		
		private boolean aliveTask(){
			
			// On a failed write the port is reopened and error 100001 fires once per outage; after
			// a failed reopen the next attempt comes in 100 ms instead of the full interval.
			if( reader.port.txData( 0x00 ) ){
				if( reader.errorBefore ){
					reader.fireCardActionEvent( new CardEvent( reader , type , CardEventType.NORMAL , CardType.INFRARED , targetCard ) );
					reader.errorBefore = false;
				}
			}else{
				reader.log( 6 , type , "Port Tx failed , re-open port now" );
				
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log( 4 , type , "Port Error : " + dpe.getMessage() );
					
					if( !reader.errorBefore ){
						reader.errorBefore = true;
						reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.INFRARED , targetCard ) );
					}
					return sleep( 100 );
				}
				
				if( !reader.errorBefore ){
					reader.errorBefore = true;
					reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.INFRARED , targetCard ) );
				}
			}

			reader.port.clearRx();
			return sleep( reader.aliveCheckInterval * 1000 );
		}
		
		private boolean pollTask(){
			
			if( reader.port.txData( 0x00 ) ){
				if( reader.errorBefore ){
					reader.errorBefore = false;
					reader.fireCardActionEvent( new CardEvent( reader , type , CardEventType.NORMAL , CardType.INFRARED , targetCard ) );
				}
				try {
					// The frame is peeked, not consumed, so fewer than ten buffered bytes simply
					// wait for the next cycle.
					if( reader.port.length() >= IRCode.getCardDataLength() ){
						byte[] receData = reader.port.previewByte( IRCode.getCardDataLength() );	
						
						if( !IRCode.isValidCard( receData ) ){
							reader.log( 9 , "Skip" , StringTool.getHexString( reader.port.rxData() ) );
						}else{								
							for (int i=0; i<receData.length; i++) {
								reader.log(9, "Rx" , StringTool.getHexString( reader.port.rxData() ) );
							}
							
							IRCode receCard = IRCode.getCard( receData , reader.devType );
							if (null != receCard) {									
								
								// Without a wanted code every valid code is reported as POLLED;
								// with one, an equal text ID gives POLLED and any other gives
								// error 100017.
								if( null == targetCode ){
									if( null == targetCard )
										targetCard = new CardInfo();
									targetCard.addCard( receCard );
									// Created before changeTask nulls targetCard; switching to
									// NULL before firing lets a listener restart polling safely.
									CardEvent event = new CardEvent( reader , type , CardEventType.POLLED , CardType.INFRARED , targetCard );
									
									changeTask( TaskType.NULL , null );										
									reader.fireCardActionEvent( event );
									return true;
								}else if( targetCode.getTextID().equals( receCard.getTextID() )){
									CardEvent event = new CardEvent( reader , type , CardEventType.POLLED , CardType.INFRARED , targetCard );
									changeTask( TaskType.NULL , null );									
									reader.fireCardActionEvent( event );
									return true;
								}else{
									CardEvent event = new CardEvent( reader , type , 100017 , CardType.INFRARED , targetCard );
									changeTask( TaskType.NULL , null );
									reader.fireCardActionEvent( event );
									return true;
								}
								
							}
						}
					}
				}catch( Exception e ){
					// Failures while reading or decoding report error 100016 without leaving poll
					// mode.
					reader.fireCardActionEvent( new CardEvent( reader , type , 100016 , CardType.INFRARED , targetCard ) );
				}
			
			}else{
				reader.log( 6 , type , "Port Tx failed , re-open port now" );
				
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log( 4 , type , "Port Error : " + dpe.getMessage() );
					
					if( !reader.errorBefore ){
						reader.errorBefore = true;
						reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.INFRARED , targetCard ) );
					}
					return sleep( 100 );
				}
				
				if( !reader.errorBefore ){
					reader.errorBefore = true;
					reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.INFRARED , targetCard ) );
				}
			}
			return sleep( 100 );
		}
		
		private boolean noTask(){
			return sleep( 500 ); 
		}
		
		public void runTask() {
			// lastType begins at INIT so the first pass logs the starting type; CLOSE returns and
			// ends the worker, other unlisted types sleep 500 ms.
			TaskType lastType = TaskType.INIT;
			
			while( TimerThread.State.EXECUTING.equals( getState() ) ){
	
				if( lastType != type ){
					reader.log( 5 , lastType , "Task Type " + lastType + " -> " + type );
					lastType = type;
				}
					
				switch( type ){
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
