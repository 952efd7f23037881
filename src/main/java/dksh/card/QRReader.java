/*
 * Drives a QR scanner over a data port. The constructor reads the parameters, init opens the port
 * and starts a SubTask timer thread, and the start, stop and close calls only switch that thread's
 * task type. The thread loops on the current type: ALIVE_DETECT sends a byte at intervals to test
 * the port; POLL sends it, looks for a frame from a head byte of 2 up to the port's ETX, turns it
 * into a QRCode and fires a card event; CLOSE ends the loop. The reader's errorBefore flag is
 * shared, so events fire only when the port goes between working and failing. init must run before
 * close, startPoll or stopPoll, because they use task.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.util.StringTool;
import dksh.util.TimerThread;
import dksh.util.Watchable;

public class QRReader implements CardDevice , CardReaderDevice , Watchable {
	private final CardReader reader;
	private SubTask task;
	
	public QRReader( CardReader reader , String[] parameters ) throws CardReaderException {
		this.reader = reader;
		
		// Empty entries are skipped and only alivecheck: is accepted; any other entry throws, so
		// the reader is never built.
		for ( String param : parameters ) {
			if ( ! "".equals( param ) ) {
				if ( param.startsWith( "alivecheck:" ) ) {
					// aliveTask multiplies reader.aliveCheckInterval by 1000 to get its sleep.
					reader.setAliveCheckInterval( Integer.parseInt( CardReaderParameter.getParam( param , "alivecheck:" ) ) );
				} else {
					throw new CardReaderException( reader.id , reader.devType , CardType.QR_CODE , 200004 );
				}
			}
		}
		
		reader.acceptTypes.add( CardType.QR_CODE );
	}

	public void init() throws CardReaderException {
		try {
			reader.port.openPort( reader.dataportString );
			reader.errorBefore = false;
		} catch ( DataPortException dpe ) {
			reader.errorBefore = true;
			reader.log( dpe );
			throw new CardReaderException( reader.id , reader.devType , CardType.QR_CODE , 100001 );
		} finally {
			task = new SubTask();
			task.changeTask( TaskType.ALIVE_DETECT , null );
			reader.timer.schedule( task , 500 );
		}
	}
	
	public void close() {
		task.changeTask( TaskType.CLOSE , null );
	}
	
	public void startPoll( CardInfo targetCard ) {
		task.changeTask( TaskType.POLL , targetCard );
	}
	
	public void stopPoll() {
		task.changeTask( TaskType.ALIVE_DETECT , null );
	}
	
	public String getGroup() {
		return "Card Reader";
	}
	
	public boolean isWatchEnded() {
		// Counts as ended before init has created the task, or once the thread has terminated.
		return null == task || task.getState() == TimerThread.State.TERMINATED;
	}
	
	public int replyRefreshRate() {
		return 100;
	}

	public TaskType getTaskType() {
		if ( null != task ) {
			return task.type;
		}

		// Before init there is no task, so ALIVE_DETECT is reported.
		return TaskType.ALIVE_DETECT;
	}
	
	private class SubTask extends TimerThread implements Watchable {
		private CardInfo targetCard;
		private QRCode targetQrcode = null;
		protected TaskType type = TaskType.NULL;
		
		SubTask() {
			super( reader.devType.getTag() + "SubTask" , 6 );
		}

        /**
         * Called from outside threads and from the poll loop itself; synchronized so that type and
         * target change together. A repeated ALIVE_DETECT request returns early, so calling
         * stopPoll while already idle does not clear input or interrupt the sleep.
         */
        protected synchronized void changeTask( TaskType type , CardInfo targetCard ) {
			if ( TaskType.ALIVE_DETECT == this.type && this.type == type ) { // 无需更新Type
				return;
			}
			
			targetQrcode = null;
			this.type = type;
			this.targetCard = targetCard;
			// Only a target that holds a QR code restricts polling to that text id; otherwise any
			// scanned code is accepted.
			if ( null != targetCard && targetCard.contains( CardType.QR_CODE ) ) {
				this.targetQrcode = targetCard.getQRCode();
			}
			// Clearing input drops bytes left from the previous task, and interrupt wakes the
			// thread from its sleep so the new type takes effect at once.
			reader.port.clearRx();
			
			interrupt();
		}

		public String getGroup() {
			return "Card Reader SubTask";
		}
		
		public boolean isWatchEnded() {
			return getState() == TimerThread.State.TERMINATED;
		}
		
		public int replyRefreshRate() {
			return type == TaskType.ALIVE_DETECT ? 1000 : 100;
		}
		
		private boolean aliveTask() {
			// Sending a single zero byte and flushing tests the port; success after an earlier
			// failure fires one NORMAL event.
			if ( reader.port.txData( 0 ) && reader.port.flush() ) {
				if ( reader.errorBefore ) {
					reader.fireCardActionEvent( new CardEvent( reader , type , CardEventType.NORMAL , CardType.QR_CODE , targetCard ) );
					reader.errorBefore = false;
				}
			} else {
				reader.log( 6 , type , "Port Tx failed , re-open port now" );
				
				try {
					reader.port.reOpenPort();
				} catch ( DataPortException dpe ) {
					reader.log( 4 , type , "Port Error : " + dpe.getMessage() );
					
					if ( ! reader.errorBefore ) {
						reader.errorBefore = true;
						reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.QR_CODE , targetCard ) );
					}
					
					// If reopening fails, the loop retries after 100 ms instead of waiting the
					// full alive interval.
					return sleep( 100 );
				}
				
				// 重新打开成功 , 但未使能
				if ( ! reader.errorBefore ) {
					reader.errorBefore = true;
					reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.QR_CODE , targetCard ) );
				}
			}
			
			// Discards whatever the scanner sent while not polling.
			reader.port.clearRx();
			
			return sleep( reader.aliveCheckInterval * 1000 );
		}
		
		private boolean pollTask() {
			if ( reader.port.txData( 0 ) && reader.port.flush() ) {
				if ( reader.errorBefore ) {
					reader.errorBefore = false;
					reader.fireCardActionEvent( new CardEvent( reader , type , CardEventType.NORMAL , CardType.QR_CODE , targetCard ) );
				}
				
				// 检查卡号
				try {
					if ( reader.port.length() >= 1 ) {
						// Find Head
						byte[] receData = reader.port.previewByte( 1 );

						// A first byte other than 2 is dropped one byte per pass until a frame
						// head lines up.
						if ( receData[0] != 2 ) {
							reader.port.clearRx( 1 ); // Wrong Head
						} else {
							// If the ETX has not arrived yet, the next pass checks again after 100
							// ms.
							if ( reader.port.etxready() ) {
								// etxPosition + 1 turns the ETX index into a length, so the frame
								// runs from the head through the ETX inclusive.
								receData = reader.port.previewByte( reader.port.etxPosition() + 1 );
								
								for ( int i = 0 ; i < receData.length ; i++ ) {
									reader.log( 9 , "Rx" , StringTool.getHexString( reader.port.rxData() ) );
								}
								
								// Pass data
								QRCode receCard = QRCode.getCard( receData , reader.devType );
								
								if ( null != receCard ) {
									// With no target code, the scan is added to the target card (a
									// new CardInfo if there is none) and reported as POLLED.
									if ( null == targetQrcode ) {
										if ( null == targetCard ) {
											targetCard = new CardInfo();
										}
										
										targetCard.addCard( receCard );
										
										CardEvent event = new CardEvent( reader , type , CardEventType.POLLED , CardType.QR_CODE , targetCard );
										// Switching to NULL before firing ends polling; the loop
										// then idles in noTask until startPoll or stopPoll is
										// called.
										changeTask( TaskType.NULL , null ); // 不在轮询，继续存\更新当前信息
										
										reader.fireCardActionEvent( event );
										return true;
									}
									
									// The scan matches only if its text id equals the target's.
									if ( targetQrcode.getTextID().equals( receCard.getTextID() ) ) {
										CardEvent event = new CardEvent( reader , type , CardEventType.POLLED , CardType.QR_CODE , targetCard );
										changeTask( TaskType.NULL , null ); // 不在轮询，继续存\更新当前信息
										
										reader.fireCardActionEvent( event );
										return true;
									}
									
									// 不是需要轮询的卡
									CardEvent event = new CardEvent( reader , type , 100017 , CardType.QR_CODE , targetCard );
									changeTask( TaskType.NULL , null ); // 不在轮询，继续存\更新当前信息
									
									reader.fireCardActionEvent( event );
									return true;
								}
							}
							
							// not ready or wrong card
						}
					}
				} catch ( Exception e ) {
					// A failure while reading fires an error event, and polling goes on.
					reader.log( e );
					reader.fireCardActionEvent( new CardEvent( reader , type , 100016 , CardType.QR_CODE , targetCard ) );
				}
			} else {
				reader.log( 6 , type , "Port Tx failed , re-open port now" );
				
				try {
					reader.port.reOpenPort();
				} catch ( DataPortException dpe ) {
					reader.log( 4 , type , "Port Error : " + dpe.getMessage() );
					
					if ( ! reader.errorBefore ) {
						reader.errorBefore = true;
						reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.QR_CODE , targetCard ) );
					}
					
					return sleep( 100 );
				}
				
				// 重新打开成功 , 但未使能
				if ( ! reader.errorBefore ) {
					reader.errorBefore = true;
					reader.fireCardActionEvent( new CardEvent( reader , type , 100001 , CardType.QR_CODE , targetCard ) );
				}
			}
			
			return sleep( 100 );
		}
		
		private boolean noTask() {
			return sleep( 500 );
		}
		
		public void runTask() {
			TaskType lastType = TaskType.INIT;
			
			// Runs while the thread stays EXECUTING; a CLOSE task returns directly.
			while ( TimerThread.State.EXECUTING.equals( getState() ) ) {
				// Logs each change of task type once.
				if ( lastType != type ) {
					reader.log( 5 , lastType , "Task Type " + lastType + " -> " + type );
					lastType = type;
				}
				
				switch ( type ) {
				case ALIVE_DETECT 	: aliveTask(); break;
				case POLL			: pollTask(); break;
				case CLOSE			: return;
				
				default : noTask();
				}
			}
		}
	}
}
