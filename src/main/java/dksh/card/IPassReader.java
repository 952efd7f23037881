/*
 * Drives a serial card port for IPASS cards through one background worker that alternates between
 * alive checks, polling and idling. The constructor reads parameters, init opens the port and
 * schedules the worker, and startPoll, stopPoll and close only switch the worker's task type.
 * Worker and reader share the reader's errorBefore flag, so port failure and recovery events fire
 * once per transition, not every cycle. init must run before the control calls, which use the task
 * it creates.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

public class IPassReader implements CardDevice , CardReaderDevice , Watchable{

	private final	CardReader 	reader;
	private			SubTask		task;
	
	/**
	 * Empty entries are skipped and only "alivecheck:" is accepted, with its value in seconds; any
	 * other entry aborts with error 200004, and a non-numeric value makes parseInt throw.
	 */
	public IPassReader(CardReader reader , String[] parameters) throws CardReaderException {
		this.reader = reader;
		for( String param : parameters ){
			if( "".equals( param ) )
				continue;
			
			if( param.startsWith("alivecheck:") )
				reader.setAliveCheckInterval( Integer.parseInt(  CardReaderParameter.getParam( param , "alivecheck:" ) ) );
			else
				throw new CardReaderException( reader.id , reader.devType , CardType.IPASS , 200004 );
			
		}
		reader.acceptTypes.add( CardType.IPASS );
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
			throw new CardReaderException( reader.id , reader.devType , CardType.IPASS , 100001 );
		}finally{
			// Runs even when opening fails, so the alive task keeps trying to reopen the port
			// while the exception still reaches the caller.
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
		private IPassCard targetIPass = null;
		private CardInfo 		targetCard;
		SubTask(){
			super(reader.devType.getTag() + "SubTask" , 6 );
			this.type = TaskType.NULL;		
		}

		/**
		 * A repeated ALIVE_DETECT request is ignored; any other call resets the target, drops
		 * bytes buffered for the previous task and interrupts the worker so it reacts to the new
		 * type.
		 */
		protected synchronized void changeTask( TaskType type , CardInfo targetCard ){
			if( TaskType.ALIVE_DETECT == this.type && this.type == type )
				return;
			
			this.targetIPass = null;
			this.type = type;
				
			this.targetCard = targetCard;
			if( null != targetCard && targetCard.contains( CardType.IPASS ) )
				this.targetIPass = targetCard.getIPassCard();
			
			reader.port.clearRx();
			interrupt();
		}
		
		/**
		 * A failed byte write or flush triggers a reopen; error 100001 is reported only on the
		 * first failing cycle, and a failed reopen retries after 100 ms. The first good cycle
		 * after an error fires NORMAL; otherwise it waits aliveCheckInterval seconds, e.g. 5 gives
		 * 5000 ms.
		 */
		private boolean aliveTask(){
			
			if( !reader.port.txData( 0x00 ) ||  !reader.port.flush() ){
				reader.log( 6 , type , "Port Tx failed , re-open port now" );
				
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log( 4 , type , "Port Error : " + dpe.getMessage() );
					
					if( !reader.errorBefore ){
						reader.errorBefore = true;
						reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.IPASS , targetCard ) );
					}
					return sleep( 100 );
				}
				
				if( !reader.errorBefore ){
					reader.errorBefore = true;
					reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.IPASS , targetCard ) );
				}
			}else if( reader.errorBefore ){
				reader.fireCardActionEvent( new CardEvent( reader , type , CardEventType.NORMAL , CardType.IPASS , targetCard ) );
				reader.errorBefore = false;
			}

			reader.port.clearRx();
			return sleep( reader.aliveCheckInterval * 1000 );
		}
		
		private boolean pollTask(){
			
			if( !reader.port.txData( 0x00 ) ||  !reader.port.flush() ){
				reader.log( 6 , type , "Port Tx failed , re-open port now" );
				
				try {
					reader.port.reOpenPort();
				} catch (DataPortException dpe) {
					reader.log( 4 , type , "Port Error : " + dpe.getMessage() );
					
					if( !reader.errorBefore ){
						reader.errorBefore = true;
						reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.IPASS , targetCard ) );
					}
					return sleep( 100 );
				}
				
				if( !reader.errorBefore ){
					reader.errorBefore = true;
					reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.IPASS , targetCard ) );
				}
			}else{
				if( reader.errorBefore ){
					reader.errorBefore = false;
					reader.fireCardActionEvent( new CardEvent( reader , type , CardEventType.NORMAL , CardType.IPASS , targetCard ) );
				}
				try {
					// Peeks a full frame without consuming it, so an incomplete frame stays
					// buffered until later cycles bring the rest.
					if( reader.port.length() >= IPassCard.getCardDataLength() ){
						byte[] receData = reader.port.previewByte( IPassCard.getCardDataLength() );	
						
						if( !IPassCard.isValidCard( receData ) ){
							reader.log( 9 , "Skip" , StringTool.getHexString( reader.port.rxData() ) );
						}else{								
							for (int i=0; i<receData.length; i++) {
								reader.log(9, "Rx" , StringTool.getHexString( reader.port.rxData() ) );
							}
							
							IPassCard  receCard = IPassCard.getCard( receData , reader.devType );
							if (null != receCard) {									
								
								// With no wanted IPASS card, any valid card is added to
								// targetCard; otherwise the text IDs decide between POLLED and
								// error 100017.
								if( null == targetIPass ){
									if( null == targetCard )
										targetCard = new CardInfo();
									targetCard.addCard( receCard );
									// Built before changeTask, which clears targetCard, and the
									// task drops to NULL before firing so a listener starting a
									// new poll is not overwritten.
									CardEvent event = new CardEvent( reader , type , CardEventType.POLLED , CardType.IPASS , targetCard );
									changeTask( TaskType.NULL , null );										
									reader.fireCardActionEvent( event );
									return true;
								}else if( targetIPass.getTextID().equals( receCard.getTextID() )){
									CardEvent event = new CardEvent( reader , type , CardEventType.POLLED , CardType.IPASS , targetCard );
									changeTask( TaskType.NULL , null );									
									reader.fireCardActionEvent( event );
									return true;
								}else{
									CardEvent event = new CardEvent( reader , type , 100017 , CardType.IPASS , targetCard );
									changeTask( TaskType.NULL , null );
									reader.fireCardActionEvent( event );
									return true;
								}
								
							}
						}
					}
				}catch( Exception e ){
					// Read or decode failures report error 100016 and polling resumes after 100
					// ms.
					reader.fireCardActionEvent( new CardEvent( reader , type , 100016 , CardType.IPASS , targetCard ) );
				}
			
			}
			return sleep( 100 );
		}
		
		private boolean noTask(){
			return sleep( 500 ); 
		}
		
		public void runTask() {
			// Starting at INIT makes the first pass log the initial task type; CLOSE ends the
			// loop, and NULL or any unlisted type idles 500 ms per pass.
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
