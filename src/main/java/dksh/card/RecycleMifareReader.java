/*
 * Extends the Mifare reader for a card-recycling unit driven by a motor device. Parameters set the
 * alive interval, the retry limit, a control direction code and absent detection; the driving
 * device, registered later, carries out dispense, capture and eject. Callbacks from that device
 * (fireNotAccept, fireRetried, firePolling, fireTaken) update the ticket flags inherited from
 * MifareReader and fire card events, and each motor action also switches the sub-task's task type.
 */
package dksh.card;

public class RecycleMifareReader extends MifareReader implements TicketReadingDevice , CardDispenserDevice , CardCaptureDevice {
	private boolean ejectDetect = false;
	private int controlDirection;
	private final MifareReader mifareReader = this;

	public RecycleMifareReader( CardReader reader , String[] parameters ) throws CardReaderException {
		super( reader );
		
		this.eventCardType = CardType.RECYCLE_MIFARE;
		
		// Empty entries are skipped and an unknown entry aborts construction; if several direction
		// words appear the last one wins, and with none the direction stays 0.
		for ( String param : parameters ) {
			if ( ! "".equals( param ) ) {
				if ( param.startsWith( "alivecheck:" ) ) {
					reader.setAliveCheckInterval( Integer.parseInt( CardReaderParameter.getParam( param , "alivecheck:" ) ) );
				} else if ( param.startsWith( "maxretry:" ) ) {
					this.maxRetry = Integer.parseInt( CardReaderParameter.getParam( param , "maxretry:" ) );
				} else if ( "none".equals( param ) ) {
					// The direction words map to codes -1 through 4, which getControlDirection
					// returns.
					controlDirection = -1;
				} else if ( "normal".equals( param ) ) {
					controlDirection = 0;
				} else if ( "invert".equals( param ) ) {
					controlDirection = 1;
				} else if ( "kyt2xxx".equals( param ) ) {
					controlDirection = 2;
				} else if ( "kyt3xxx".equals( param ) ) {
					controlDirection = 3;
				} else if ( "kht2xxx".equals( param ) ) {
					controlDirection = 4;
				} else if ( "absentdetect".equals( param ) ) {
					ejectDetect = true;
				} else {
					throw new CardReaderException( reader.id , reader.devType , this.eventCardType , 200004 );
				}
			}
		}
		
		reader.acceptTypes.add( CardType.RECYCLE_MIFARE );
	}

	public void registerDrivingDevice( TicketDrivingDevice motor ) {
		this.motor = motor;
		
		reader.log( 6 , "Recycle Card driving device registered" );
	}
	
	public TicketDrivingDevice getDrivingDevice() {
		return this.motor;
	}
	
	public void fireNotAccept() {
            reader.log( 6 , getTaskType() , "Recycle Card not found" );

            // Marks the last card as an error, fires the not-found event and stops the motor
            // before parking the task.
            lastTicketError = true;
            reader.fireCardActionEvent( new CardEvent( reader , getTaskType() , 100024 , eventCardType , null ) );

            if ( null != motor ) {
                motor.motorStop( TaskType.ALIVE_DETECT );
            }

            ticketTaken = false;
        
            task.changeTask( TaskType.NULL , null ); // NULL空闲待命， ALIVE_DETECT 返IDLE指令
	}
	
	public void fireRetried( int retryCount ) {
		// The retry count is stored only while polling or dispensing; in any other task type it is
		// ignored.
		switch ( getTaskType() ) {
		case POLL :
			retried = retryCount;
			reader.log( 3 , getTaskType() , "Poll retry : " + retryCount + " times" );
			break;
			
		case DISPENSE :
			retried = retryCount;
			reader.log( 3 , getTaskType() , "Dispense retry : " + retryCount + " times" );
			break;
        default : // DO NOTHING
		}
	}
	
	public void firePolling() {
		switch ( getTaskType() ) {
		case POLL :
			// 一次发卡后可能会尝试很多次轮询，防止警铃响只触发一次
			if ( ! ticketInserted && ! readFound ) {
				ticketInserted = true;
				ticketTaken = false;
				reader.fireCardActionEvent( new CardEvent( reader , getTaskType() , CardEventType.POLLING , eventCardType , null ) );
			}
			break;
			
		case DISPENSE : 
			// Same guard as POLL: ticketInserted stays set, so repeated dispensing callbacks fire
			// DISPENSING only once.
			if ( ! ticketInserted && ! readFound ) {
				ticketInserted = true;
				ticketTaken = false;
				reader.fireCardActionEvent( new CardEvent( reader , getTaskType() , CardEventType.DISPENSING , eventCardType , null ) );
			}
			break;
        default : // DO NOTHING
		}
	}
	
	public void fireTaken() {
		// Fires TAKEN only once until ticketTaken is cleared again, for example by firePolling.
		if ( ! ticketTaken ) {
			lastTicketError = false;
			ticketTaken = true;
			this.reader.fireCardActionEvent( new CardEvent( this.reader , getTaskType() , CardEventType.TAKEN , eventCardType , null ) );
		}
	}
	
	public boolean isLastTicketError() {
		return lastTicketError;
	}
	
	public boolean readSomething() {
		return this.readSomething;
	}
	
	public boolean readFound() {
		return this.readFound;
	}
	
	public void setTicketInserted( boolean insert ) {
		ticketInserted = insert;
	}
	
	public void setTicketTaken( boolean taken ) {
		ticketTaken = taken;
	}
	
	public boolean isTicketTaken() {
		return ticketTaken;
	}
	
	public boolean requireEjectDetect() {
		return ejectDetect;
	}
	
	public int getControlDirection() {
		return this.controlDirection;
	}
	
	public int getMaxRetry() {
		return maxRetry;
	}

	public boolean capture() {
		if ( null != motor ) {
			// The task type changes before the motor runs, so callbacks during the capture see
			// CAPTURE.
			task.changeTask( TaskType.CAPTURE , null );
			
			// Only a successful capture marks the card as taken and clears the error flag; eject
			// leaves both flags untouched.
			if ( motor.capture() ) {
				lastTicketError = false;
				ticketTaken = true;
				return true;
			}
		}
		
		return false;
	}

	public boolean eject() {
		if ( null != motor ) {
			task.changeTask( TaskType.EJECT , null );
			
			if ( motor.eject() ) {
				return true;
			}
		}
		
		return false;
	}
	
	public void stopPoll() {
		// Polling and dispensing share one stop path.
		stopDispense();
	}
	
	public void startDispense( CardInfo targetCard ) {
		if ( null != motor ) {
			// The motor starts before the task switches to DISPENSE.
			motor.motorDispense();
		}
		task.changeTask( TaskType.DISPENSE , targetCard );
	}

	public void stopDispense() {
		// ticketTaken is set only when the motor reports a normal stop; the task returns to
		// ALIVE_DETECT either way.
		if ( null != motor && motor.motorStop( TaskType.ALIVE_DETECT ) ) { // 正常结束
			ticketTaken = true;
		}
		task.changeTask( TaskType.ALIVE_DETECT , null );
	}

}
