package dksh.io;

import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.TaskType;
import dksh.card.TicketDrivingDevice;
import dksh.card.TicketReadingDevice;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitorListener;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetListener;
import dksh.util.VM;
import dksh.util.Watchable;

/**
 * IO board controller; drives the ticket motor and coordinates it with the
 * card reader's task state.
 */
public class IOBoard implements DataPortListener , TicketDrivingDevice , CardReaderListener , FieldNetListener , Watchable , Monitorable , DeviceMonitorListener {

	protected final Debug debug = new Debug( DebugItem.IOBOARD );
	private boolean[] prevStatus = new boolean[] {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
	private boolean[] ledState = new boolean[] { true , true , true };
	private boolean motorWorking = true;

	private boolean kill = true;
	private int sendInterval = 30;
	private int scrollingTimeout = 15000;
	private IOBoardTriggerSource[] mapping = IOBoardTriggerSource.getFilteredEnum();
	private int version = 1;

	protected CardReader readingDevice = null;
	private boolean beamEnable = false;
	private TicketDrivingThread ticketDrivingThread = null;
	private boolean captureEject = false;

	TaskType motorTask = TaskType.ALIVE_DETECT;

	int ticketScrollRetry = 0;
	int ticketHoldResult = -1;
	int ticketEjectResult = -1;
	int ticketCaptureResult = -1;
	private long ticketModeSwitchTime = -1;
	private IOControlMonitor monitor = null;

	private class TicketDrivingThread extends Thread implements Watchable {

		int s1Index = 12;
		int s2Index = 13;
		int stIndex = 12;

		boolean barcodeTaken = true;
		boolean barcodeInserted = false;
		boolean takenFired = true;
		boolean hvStarted = false;

		boolean ejectAdjusted = true;
		long stPresentTime = -1;
		long stAbsentTime = -1;

		TaskType lastTask = readingDevice.getTaskType();

		TicketScrollingThread ticketScrolling;

		public TicketDrivingThread () {
			super( "Ticket Driving Thread" );
			setPriority( Thread.NORM_PRIORITY + 2 );
			// Sensor indexes come from the trigger-source mapping; 12 and 13 remain if S1 or S2 is
			// not in it.
			for ( int i = 0 ; i < mapping.length ; i++ ) {
				if ( IOBoardTriggerSource.S1 == mapping[i] )
					s1Index = i;
				if ( IOBoardTriggerSource.S2 == mapping[i] )
					s2Index = i;
			}
			// stIndex is the sensor where a ticket enters: S2 when the control direction is 1,
			// otherwise S1.
			if ( ((TicketReadingDevice)readingDevice.getDevice()).getControlDirection() == 1 )
				stIndex = s2Index;
			else
				stIndex = s1Index;
			if ( version == 1 ) {
				ticketScrolling = new TicketScrollingThread();
				// In version 1 the first scrolling thread starts out not reset, so POLL waits
				// until both sensors clear before allowing an insert.
				ticketScrolling.reseted = false;
			}
		}

		@Override
		public void run() {
			// Deadline for the first pass; only protocol version 1 recomputes it at the top of
			// each loop, later versions sleep a fixed 10 ms instead.
			long nextstart = VM.upMillis() + sendInterval;
			while ( !kill ) {
				try {
					if ( version == 1 )
						nextstart = VM.upMillis() + sendInterval;
					// Reacts only when the reader's task changes, so the one-time setup below runs
					// once per transition and not on every pass.
					if ( lastTask != readingDevice.getTaskType() ) {
						if ( version == 1 ) {
							// Clearing takenFired re-arms the single "taken" notification sent
							// from the ALIVE_DETECT branch.
							if ( lastTask == TaskType.POLL && readingDevice.getTaskType() == TaskType.NULL )
								takenFired = false;
							if ( lastTask == TaskType.NULL && readingDevice.getTaskType() == TaskType.EJECT )
								takenFired = false;
							lastTask = readingDevice.getTaskType();
						} else if ( version >= 2 ) {
							// In version 2 a direct POLL to EJECT or POLL to CAPTURE step is first
							// recorded as NULL, so the next pass sees NULL to EJECT/CAPTURE and
							// the ticket hold is sent before eject or capture.
							if ( lastTask == TaskType.POLL && readingDevice.getTaskType() == TaskType.EJECT )
								lastTask = TaskType.NULL;
							else if ( lastTask == TaskType.POLL && readingDevice.getTaskType() == TaskType.CAPTURE )
								lastTask = TaskType.NULL;
							else
								lastTask = readingDevice.getTaskType();
						}

						if ( null != monitor )
							monitor.barcodeTaskChanged(lastTask.toString());
						debug.log(
								7,
								"Motor" ,
								"Control" ,
								"Barcode Reader Task : " + lastTask );

						if ( version == 1 ) {
							switch ( lastTask ) {
							case EJECT:
								ejectAdjusted = false;
								break;
							case POLL:
								barcodeTaken = prevStatus[s1Index] || prevStatus[s2Index] ;
								barcodeInserted = false;
								break;
							default:
								break;
							}
						} else if ( version >= 2 ) {
							switch ( lastTask ) {
							case NULL:
								ticketHoldResult = -1;
								break;
							default:
								break;
							}
							hvStarted = true;
						}
					}
					// Per-task work runs every pass; in version 2 motorTask is compared with
					// lastTask so a board command is sent once and later passes only wait for its
					// result.
					switch ( lastTask ) {
					case NULL:
						if ( version == 1 ) {
							captureEject = false;
							if ( ledState[2] )
								sendCmd( IOControlCommand.READER_LED_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
						} else if ( version >= 2 ) {
							if ( motorTask != lastTask ) {
								ticketHoldResult = -1;
								ticketEjectResult = -1;
								ticketCaptureResult = -1;
								hvStarted = true;
								debug.log(
										7,
										"Motor" ,
										"Control" ,
										"switch Ticket Hold : " + sendAndWait( IOControlCommand.TICKET_HOLD ) );
							} else if ( ticketHoldResult == -1 && hvStarted ) {
								debug.log(
										5,
										"Motor" ,
										"Control" ,
										"waiting ticket hold result..." );
								hvStarted = false;
							}
						}
						break;
					case EJECT:
						if ( version == 1 ) {
							if ( ledState[2] )
								sendCmd( IOControlCommand.READER_LED_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
							// Version 1 with no ticket seen on either sensor: the first pass backs
							// the motor 200 ms to bring the ticket under a sensor, the next one
							// gives up and runs the eject anyway.
							if ( !prevStatus[s1Index] && !prevStatus[s2Index]) {
								if ( !ejectAdjusted ) {
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"barcode not found , adjusting..." );
									motorBackward( 200 );
									ejectAdjusted = true;
									// Waits for the 200 ms reverse plus one polling interval so
									// the sensor status is fresh before the next check.
									try { sleep( 200 + sendInterval ); } catch ( Exception e ) { }
								} else {
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"barcode not found , call eject task anyway" );
									captureEject = true;
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									readingDevice.stopPoll();
									ejectBarcode(); // actually not found any barcode
								}
							}
							if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
								debug.log(
										7,
										"Motor" ,
										"Control" ,
										"barcode found , proceeding eject task" );
								if ( ejectBarcode() ) {
									captureEject = true;
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									readingDevice.stopPoll();
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"confirm eject barcode success" );
								} else {
									((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									captureEject = true;
									readingDevice.stopPoll();
									stPresentTime = VM.upMillis();
									debug.log(
											2,
											"Motor" ,
											"Control" ,
											"found eject barcode failed" );
								}
							}
						} else if ( version >= 2 ) {
							if ( motorTask != lastTask ) {
								// Eject is sent only after the hold result has arrived (not -1);
								// until then the pass only waits or, once scrollingTimeout has
								// elapsed since ticketModeSwitchTime, gives up and reports a
								// failed eject.
								if ( ticketHoldResult != -1 ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket hold result = " + ticketHoldResult );
									ticketEjectResult = -1;
									hvStarted = true;
									// The eject-detect variant is used only when the reader asks
									// for eject detection and the last ticket had no error;
									// otherwise a plain eject is sent.
									if ( ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() && !((TicketReadingDevice)readingDevice.getDevice()).isLastTicketError() )
										debug.log(
												7,
												"switch Ticket Eject Detect : " + sendAndWait( IOControlCommand.TICKET_EJECT_DETECT ) );
									else
										debug.log(
												7,
												"Motor" ,
												"Control" ,
												"switch Ticket Eject : " + sendAndWait( IOControlCommand.TICKET_EJECT ) );
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"eject task waiting ticket hold result..." );
									hvStarted = false;
								} else if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket eject result = timeout" );
									captureEject = false;
									readingDevice.stopPoll();
								}
							} else {
								if ( ticketEjectResult != -1 ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket eject result = " + ticketEjectResult );
									captureEject = ticketEjectResult == 1;
									readingDevice.stopPoll();
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"waiting ticket eject result..." );
									hvStarted = false;
								} else if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket eject result = timeout" );
									captureEject = false;
									readingDevice.stopPoll();
								}
							}
						}
						break;
					case CAPTURE:
						if ( version == 1 ) {
							if ( ledState[2] )
								sendCmd( IOControlCommand.READER_LED_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
							if ( !prevStatus[s1Index] && !prevStatus[s2Index]) {
								debug.log(
										2,
										"Motor" ,
										"Control" ,
										"barcode not found , capture task cannot completed" );
								((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
								((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
								captureEject = true;
								readingDevice.stopPoll();
							}
							if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
								debug.log(
										2,
										"Motor" ,
										"Control" ,
										"barcode found , proceeding capture task" );
								if ( receiveBarcode() ) {
									((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									captureEject = true;
									readingDevice.stopPoll();
								} else {
									((TicketReadingDevice)readingDevice.getDevice()).setTicketTaken( true );
									((TicketReadingDevice)readingDevice.getDevice()).setTicketInserted( false );
									captureEject = true;
									readingDevice.stopPoll();
								}
							}
						} else if ( version >= 2 ) {
							if ( motorTask != lastTask ) {
								if ( ticketHoldResult != -1 ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket hold result = " + ticketHoldResult );
									ticketCaptureResult = -1;
									hvStarted = true;
									debug.log(
											7,
											"Motor" ,
											"Control" ,
											"switch Ticket Capture : " + sendAndWait( IOControlCommand.TICKET_CAPTURE ) );
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"capture task waiting ticket hold result..." );
									hvStarted = false;
								}
							} else {
								if ( ticketCaptureResult != -1 ) {
									// A capture result that arrives after the timeout is still
									// reported as success or failure; only the log text differs.
									if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
										debug.log(
												"Motor" ,
												"Control" ,
												"ticket capture result = timeout 1" );
										captureEject = ticketCaptureResult == 1;
										readingDevice.stopPoll();
									} else {
										debug.log(
												"Motor" ,
												"Control" ,
												"ticket capture result = " + ticketCaptureResult );
										captureEject = ticketCaptureResult == 1;
										readingDevice.stopPoll();
									}
								} else if ( hvStarted ) {
									debug.log(
											5,
											"Motor" ,
											"Control" ,
											"waiting ticket capture result..." );
									hvStarted = false;
								} else if ( ticketModeSwitchTime + scrollingTimeout <= VM.upMillis() ) {
									debug.log(
											"Motor" ,
											"Control" ,
											"ticket capture result = timeout 2" );
									captureEject = false;
									readingDevice.stopPoll();
								}
							}
						}
						break;
					case POLL:
						if ( version == 1 ) {
							captureEject = false;
							stPresentTime = -1;
							stAbsentTime = -1;
							// A ticket is inserted only after the scrolling thread has been reset
							// and while the insert-side sensor (stIndex) sees a ticket;
							// barcodeInserted stops repeated inserts in one poll.
							if ( ticketScrolling.reseted ) {
								if ( !ledState[2] )
									sendCmd( IOControlCommand.READER_LED_ON );
								if ( !barcodeInserted && prevStatus[stIndex] ) {
									if ( insertBarcode() ) {
										barcodeInserted = true;
										((TicketReadingDevice)readingDevice.getDevice()).firePolling();
										beamEnable = true;
										try {
											ticketScrolling = new TicketScrollingThread();
											ticketScrolling.start();
										} catch ( Exception e ) {
											debug.log( "Motor" , "Control" , e );
										}
									} else {
										// On a failed insert, keeps reporting retries to the
										// reader until it leaves POLL; this spins with yield and
										// holds up the whole loop until then.
										int retry = 1;
										while ( readingDevice.getTaskType() == TaskType.POLL ) {
											((TicketReadingDevice)readingDevice.getDevice()).fireRetried( retry );
											retry++;
											yield();
										}
									}
								}
							} else {
								if ( ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() ) {
									if ( prevStatus[s2Index] )
										ejectBarcode();
									if ( prevStatus[s1Index] && !ledState[2] )
										sendCmd( IOControlCommand.READER_LED_ON );
								} else {
									if ( ledState[2] )
										sendCmd( IOControlCommand.READER_LED_OFF );
									if ( prevStatus[s1Index] || prevStatus[s2Index] )
										ejectBarcode();
								}
								// Once both sensors are clear, the ticket counts as taken and a
								// fresh scrolling thread is prepared for the next insert.
								if ( !prevStatus[s1Index] && !prevStatus[s2Index] ) {
									barcodeTaken = true;
									ticketScrolling = new TicketScrollingThread();
								}
							}
						} else if ( version >= 2 ) {
							if ( motorTask != lastTask )
								debug.log(
										7,
										"Motor" ,
										"Control" ,
										"switch Ticket Poll : " + sendAndWait( IOControlCommand.TICKET_POLL ) );
						}
						break;
					case ALIVE_DETECT:
						if ( version == 1 ) {
							captureEject = false;
							if ( motorWorking )
								sendCmd( IOControlCommand.MOTOR_OFF );
							if ( !ticketScrolling.ended ) {
								ticketScrolling.interrupt();
								try { ticketScrolling.join(); } catch ( Exception e ) { }
							}
							if ( ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() ) {
								if ( prevStatus[s1Index] )
									stPresentTime = VM.upMillis();
								if ( !prevStatus[s1Index] )
									stAbsentTime = VM.upMillis();
								if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
									if ( !ledState[2] )
										sendCmd( IOControlCommand.READER_LED_ON );
									barcodeTaken = false;
									// A short wait lets a ticket settle before it is checked on S2
									// and ejected.
									Thread.sleep( sendInterval );
									if ( prevStatus[s2Index] )
										ejectBarcode();
								}
								// The taken event fires only after S1 has gone clear at least 500
								// ms after it was last seen present, and at most once per arming
								// of takenFired.
								if ( !prevStatus[s1Index] && stPresentTime != -1 && stAbsentTime != -1 && (stPresentTime + 500) <= stAbsentTime && !takenFired ) {
									if ( ledState[2] )
										sendCmd( IOControlCommand.READER_LED_OFF );
									if ( !((TicketReadingDevice)readingDevice.getDevice()).isTicketTaken() )
										((TicketReadingDevice)readingDevice.getDevice()).fireTaken();
									takenFired = true;
								}
							} else {
								if ( ledState[2] )
									sendCmd( IOControlCommand.READER_LED_OFF );
								if ( prevStatus[s1Index] || prevStatus[s2Index] ) {
									Thread.sleep( sendInterval );
									if ( prevStatus[s1Index] || prevStatus[s2Index] )
										ejectBarcode();
								}
								if ( !prevStatus[s1Index] && !prevStatus[s2Index] && motorWorking )
									sendCmd( IOControlCommand.MOTOR_OFF );
							}
							beamEnable = false;
						} else if ( version >= 2 ) {
							beamEnable = false;
							ticketScrollRetry = -1;
							ticketHoldResult = -1;
							if ( motorTask != lastTask ) {
								// After an eject with detection, idle is withheld until the reader
								// reports the ticket taken, so the board keeps watching the exit.
								if ( motorTask == TaskType.EJECT && ((TicketReadingDevice)readingDevice.getDevice()).requireEjectDetect() && !((TicketReadingDevice)readingDevice.getDevice()).isTicketTaken() ) {
									if ( hvStarted ) {
										debug.log(
												5,
												"Motor" ,
												"Control" ,
												"alive task waiting ticket taken result..." );
										hvStarted = false;
									}
								} else
									debug.log(
											7,
											"Motor" ,
											"Control" ,
											"switch Ticket Idle : " + sendAndWait( IOControlCommand.TICKET_IDLE ) );
							}
						}
						break;
					default:
						break;
					}
					if ( version == 1 ) {
						// Turns the absolute deadline into time remaining; if the pass overran
						// (zero or less) or the clock moved so the remainder exceeds one interval,
						// it sleeps a full sendInterval. Example: interval 30, deadline 1030, now
						// 1012 gives a sleep of 18.
						nextstart -= VM.upMillis();
						if ( nextstart <= 0 || nextstart > sendInterval )
							sleep( sendInterval );
						else
							sleep( nextstart );
					} else if ( version >= 2 )
						sleep( 10 );
				} catch (InterruptedException e) {
				} catch ( Throwable e ) {
				}
			}
			// Clearing the outer reference when the loop ends lets a new driving thread be
			// created.
			ticketDrivingThread = null;
		}

		@Override
		public String getGroup() {
			return "IO Control";
		}

		@Override
		public boolean isWatchEnded() {
			return kill;
		}

		@Override
		public int replyRefreshRate() {
			return 100;
		}
	}

}
