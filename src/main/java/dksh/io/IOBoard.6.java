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
 * The Input Output board receives hardware switch signals and control hardware devices such as presence LED, input button LED and barrier actuator etc.
 *
 *
 */
public class IOBoard implements 
DataPortListener,
TicketDrivingDevice,
CardReaderListener,
FieldNetListener,
Watchable,
Monitorable,
DeviceMonitorListener 
{
	
	//debugger
	protected final Debug debug = new Debug(DebugItem.IOBOARD);
	
	//Event sending flag
	private boolean initEventSent = false;
	
	//Signal status buffers
	private boolean[] newStatus = { 
			false,
			false,
			false,
			false,
			false,
			false,
			false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false
		 };

	private boolean[] debounceStatus = { 
			false,
			false,
			false,
			false,
			false,
			false,
			false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false
		 };
	
	private boolean[] prevStatus = { 
			false,
			false,
			false,
			false,
			false,
			false,
			false,
		 	false,
		 	false,
		 	false,
		 	false,
		 	false,
			false,
			false,
			false,
			false
		 };
	
	private boolean[] ledState = {
			true, //Button LED
			true, //Receipt LED
			true //Reader LED
		};
	
	
	private long[] lastTriggerTime = {-1L,-1L,-1L}; //[0]PL [1]AS [2]AUX
	private boolean locked = false;
	private long buttonTime = -1L;
	private long armUpTime = -1L;
	private long armDownTime = -1L;
	
	private final Object armUpRetryChecking = new Object();
	private long armUpRetryCount = 0;
	private IOBoardLedMode[] ledBuffer = {
			IOBoardLedMode.NULL,
			IOBoardLedMode.NULL,
			IOBoardLedMode.NULL
	};
	private long[] loopBouncingCount={0L,0L,0L}; //[0]PL  [1]AS  [2]AUX
	private long[] loopTriggeredCount={0L,0L,0L}; //[0]PL  [1]AS  [2]AUX
	
	
	//FieldNet application flags
	private boolean enableTicketButton = false;
	private boolean ackPulseMissed = true;
	
	//DSR power hang up flag
	private boolean lastDsrPresenceOverride = false;
	private boolean dsrPresenceOverride = false;
	
	private BarrierDriver barrierDriver = null;

	
	//Timeout timer
	private int armUpTooLongTimer = 30;
	private int longPressTimer = 3;

	
	
	//Arm Up Fail retry
	private long armUpRetryEndDownFallingDelay = 2;
	private int armUpRetry = 2;
	
	private IOBoardTriggerSource[] mapping = IOBoardTriggerSource.getFilteredEnum();
	private long[] debouncingValue = {500L,0L,300L}; // ms
	
	
	
	private int version = 1;
	
	
	
	//settings
	private IOBoardLedMode ticketButtonEffect = IOBoardLedMode.FLASH_1000_80_20;
	private IOBoardLedMode receiptSensorEffect = IOBoardLedMode.BREATHING;
	private boolean dsrCutPresence = false;
	
	
	
	//Devices attached
	protected CardReader readingDevice = null;
	private IOControlMonitor monitor = null;
	

	
	/**
	 * Scans each input once per call and turns level changes into edge events. On the first call
	 * after receiving is restored, every input fires an edge for its current level so listeners
	 * start from a known state.
	 */
	private synchronized void checkStatusChanges(){
		
		// Index i addresses the status buffers and the mapping together, so the loop stops at
		// whichever of the two is shorter.
		for (int i=0; (i<this.newStatus.length)&&(i<this.mapping.length); i++){
			switch(this.mapping[i]){
				case EP:
				case ED:
				case TB:
				case S1:
				case S2:
				case BPWR:
				case DR:
				case HS:
				case BDR:
				case BP:
				case AF:
				case TW:
				case IR:

					try {
						if (!this.initEventSent) {
							this.debounceStatus[i] = this.newStatus[i];
							this.prevStatus[i] = this.newStatus[i];
							if (this.newStatus[i]) {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.RISING);
							} else {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.FALLING);
							}
							continue;
						} else {
							// In version 1, inputs other than S1 and S2 must read the same new
							// level on two calls in a row before an edge fires. A level that flips
							// back in between is only recorded in debounceStatus.
							if ((this.version == 1)&&((this.mapping[i] != IOBoardTriggerSource.S1)&&(this.mapping[i] != IOBoardTriggerSource.S2))){
								if (this.prevStatus[i] != this.newStatus[i]){
									// This is the first sample at the new level, so it is only
									// remembered.
									if (this.debounceStatus[i] != this.newStatus[i]){
										//short flicker not sent
										this.debounceStatus[i] = this.newStatus[i];
										this.debug.log(7, "Input", "Debouncing", "Debouncing trigger : " + this.mapping[i]);
									} else {
										// This is the second sample that agrees, so the change is
										// accepted.
										this.prevStatus[i] = this.newStatus[i];
										if (this.newStatus[i]){
											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i], 
													IOBoardTriggerType.RISING);
										} else {
											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i], 
													IOBoardTriggerType.FALLING);
										}
									}
								} else {
									if (this.debounceStatus[i] != this.newStatus[i]){
										this.debug.log(7, "Input", "Ignore", "Ignore bouncing trigger : " + this.mapping[i]);
									}
									//short flicker not sent
									this.debounceStatus[i] = this.newStatus[i];
								}
								// S1 and S2, and all inputs in other versions, skip this and fall
								// through to the plain edge handling after the switch.
								continue;
							}
						}						
					} catch (Exception e){
						this.debug.log("Input", "Check", e);
						continue;
					}
					
					//no debouncing, handled below as plain edge change
					break;					
				case AS:
				case PL:
				case AUX:
					
					try {
						// Loop index shared by lastTriggerTime, debouncingValue and the loop
						// counters: PL is 0, AS is 1, AUX is 2.
						int loop = 0;
						if (this.mapping[i] == IOBoardTriggerSource.PL){
							loop = 0;
						} else if (this.mapping[i] == IOBoardTriggerSource.AS){
							loop = 1;
						} else {
							loop = 2;
						}
						
						if (!this.initEventSent){
							this.prevStatus[i] = this.newStatus[i];
							this.debounceStatus[i] = this.newStatus[i];
							if (this.newStatus[i]) {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.RISING);
							} else {
								edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
										IOBoardTriggerType.FALLING);
							}
						} else {
							if (this.prevStatus[i] != this.newStatus[i]){ //signal changed								
								// A loop with a zero debouncing value fires at once. With the
								// default {500, 0, 300}, AS is undebounced.
								if (this.debouncingValue[loop] != 0){
									if (this.debounceStatus[i] != this.newStatus[i]){
										// A lastTriggerTime of -1 means no debouncing timer is
										// running for this loop.
										if (this.lastTriggerTime[loop] == -1L){ //brand new
											this.debounceStatus[i] = this.newStatus[i];
											this.lastTriggerTime[loop] = VM.upMillis();
											this.loopBouncingCount[loop]++;
											this.debug.log(5, "Loop", "Debouncing", "Debouncing loop trigger : " + this.mapping[i] + " started at " + VM.toString(this.lastTriggerTime[loop]));
											this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.DEBOUNCING)); //sending debouncing loop signal
										}
									} else { //accidently bouncing and went back
										if (this.lastTriggerTime[loop] == -1L){ //start debouncing timer
											this.lastTriggerTime[loop] = VM.upMillis();											
											this.loopBouncingCount[loop]++;
											this.debug.log(5, "Loop", "Debouncing", "Debouncing loop trigger : " + this.mapping[i] + " started at " + VM.toString(this.lastTriggerTime[loop]));											
											this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.DEBOUNCING)); //sending debouncing loop signal
										} else {
											if (this.version == 1){
												// Example: PL rises at upMillis 10000 and reads high
												// again at 10520. Then diff is 520, which is at
												// least 500, so RISING fires with diff 520 and the
												// timer resets to -1.
												long diff = VM.upMillis() - this.lastTriggerTime[loop];
												if (diff >= this.debouncingValue[loop]){
													this.prevStatus[i] = this.debounceStatus[i];
													this.lastTriggerTime[loop] = -1;
													
													// While DSR cuts presence and the override is
													// active, accepted PL edges are dropped. prevStatus
													// is still updated, so the edge is not raised again
													// later.
													if (this.mapping[i] == IOBoardTriggerSource.PL 
														&& this.dsrCutPresence 
														&& !this.ackPulseMissed
														&& this.dsrPresenceOverride) {
														this.debug.log(2, "Loop", "Ignore", "Skipping loop trigger : " + this.mapping[i] + " cause DSR overrided");
													} else {															
														if (this.debounceStatus[i]){
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], 
																	this.mapping[i], IOBoardTriggerType.RISING,diff);
														} else {
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], 
																	this.mapping[i], IOBoardTriggerType.FALLING,diff);
														}
													}
												}
											}
										}										
									}
								} else { //no debouncing									
									this.prevStatus[i] = this.newStatus[i];
									this.debounceStatus[i] = this.newStatus[i];
									
									if (this.mapping[i] == IOBoardTriggerSource.PL 
											&& this.dsrCutPresence 
											&& !this.ackPulseMissed
											&& this.dsrPresenceOverride) {
										this.debug.log(2, "Loop", "Ignore", "Skipping loop trigger : " + this.mapping[i] + " cause DSR overrided");
									} else {										
										this.loopTriggeredCount[loop]++;
										if (this.newStatus[i]) {
											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
													this.mapping[i], IOBoardTriggerType.RISING,0L);
										} else {
											// In version 3, an AS falling edge also adds to the
											// bouncing counter shown in the loop analysis.
											if ((this.version == 3)&&(loop==1)){//AS loop falling edge is also counted as bouncing
												this.loopBouncingCount[1]++;												
											}

											edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i],
													this.mapping[i], IOBoardTriggerType.FALLING,0L);
										}
									}
								}
								
							} else {
								// The raw level went back to the accepted level before the
								// debounce time ran out. The pending change is discarded, the
								// timer is cleared and listeners get IGNORE.
								if (this.debounceStatus[i] != this.prevStatus[i]){
									
									//debouncing trigger brought back									
									this.debounceStatus[i] = this.prevStatus[i];
									if (this.lastTriggerTime[loop] != -1L){
										long diff = VM.upMillis() - this.lastTriggerTime[loop];
										this.lastTriggerTime[loop] = -1L;
										this.debug.log(5, "Loop", "Ignore", "Ignore bouncing loop trigger : " + this.mapping[i] + " (" + diff + "ms)");
									} else {
										this.debug.log(5, "Loop", "Ignore", "Ignore bouncing loop trigger : " + this.mapping[i]);
									}								
									this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.IGNORE));
								}
							}
						}
					} catch (Exception e){
						this.debug.log("Input", "Check", e);									
					}
					// Loop inputs are fully handled above and never reach the plain edge handling.
					continue;	
					
			}
				
			try {
				// Plain edge handling: the change fires at once. On the first pass, the current
				// level fires even when nothing changed.
				if ((this.prevStatus[i] != this.newStatus[i]) || !this.initEventSent) {
					this.debounceStatus[i] = this.newStatus[i];
					this.prevStatus[i] = this.newStatus[i];
					if (this.newStatus[i]) {
						edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
								IOBoardTriggerType.RISING);
					} else {
						edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], this.mapping[i],
								IOBoardTriggerType.FALLING);
					}

				}				
				
			} catch (Exception e){
				this.debug.log("Input", "Check", e);
			}
		}

		
		
		try {
			//Inform that receiving is restored
			if (!this.initEventSent){
				// READ_NORMAL is sent only once, before initEventSent is set, so it marks the
				// first scan after a restore.
				notifyException(IOBoardTriggerType.READ_NORMAL, new Exception("Receive Restored"));
			}
			
			this.initEventSent = true;
			
			//Update monitor
			if (null != this.monitor){
				this.monitor.valueChanged(this.newStatus);
			}
		} catch (Exception e){
			this.debug.log("Input", "Check", e);
		}
		
		//controllings check
		if (this.version == 1){			
			checkControl();
		}
		
		// Version 3 refreshes the lock flag on every scan.
		if (this.version == 3){
			this.locked = isBarrierLocked();
		}		
	}
	
	/**
	 * Periodic timers and LED upkeep that run after each input scan.
	 */
	private void checkControl(){
		
		//Loop debouncing timer (version 2 and later)
		if (this.version >= 2){
			for (int i=0; (i<this.newStatus.length)&&(i<this.mapping.length); i++){
				switch(this.mapping[i]){
					case AS:
					case PL:
					case AUX:
						
						try {
							
							int loop = 0;
							if (this.mapping[i] == IOBoardTriggerSource.PL){
								loop = 0;
							} else if (this.mapping[i] == IOBoardTriggerSource.AS){
								loop = 1;
							} else {
								loop = 2;
							}
							
							// A change is pending when the candidate level in debounceStatus
							// differs from the accepted level in prevStatus.
							if (this.prevStatus[i] != this.debounceStatus[i]){
								if (this.debouncingValue[loop] != 0){
									if (this.lastTriggerTime[loop] != -1L){										
										long diff = VM.upMillis() - this.lastTriggerTime[loop];
										if (diff >= this.debouncingValue[loop]){
											this.prevStatus[i] = this.debounceStatus[i];
											this.lastTriggerTime[loop] = -1;
											
											switch (this.version){
												case 2:
												case 3:
													if (this.mapping[i] == IOBoardTriggerSource.PL 
														&& this.dsrCutPresence
														&& !this.ackPulseMissed
														&& this.dsrPresenceOverride) {
														this.debug.log(2, "Loop", "Ignore", "Skipping loop trigger : " + this.mapping[i] + " cause DSR overrided");														
													} else {
														this.loopTriggeredCount[loop]++;
														if (this.debounceStatus[i]){
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], 
																	this.mapping[i], IOBoardTriggerType.RISING,diff);
														} else {
															if ((this.version == 3)&&(loop==1)){//AS loop falling edge is also counted as bouncing
																this.loopBouncingCount[1]++;
															}
															edgeTriggeredAction(IOBoardTriggerSource.getFilteredEnum()[i], 
																	this.mapping[i], IOBoardTriggerType.FALLING,diff);
														}
													}
													break;
												default:
													break;												
											}
										}								
									} else {
										// No timer is running yet for this pending change, so one
										// starts now and listeners get DEBOUNCING.
										this.lastTriggerTime[loop] = VM.upMillis();
										this.loopBouncingCount[loop]++;
										this.debug.log(5, "Loop", "Debouncing", "Debouncing loop trigger : " + this.mapping[i] + " started at " + VM.toString(this.lastTriggerTime[loop]));
										this.fireEvent(new IOBoardEvent(this.mapping[i],IOBoardTriggerType.DEBOUNCING));
									}
								}
							}						
						} catch (Exception e){
							this.debug.log("Input", "Check", e);
						}
						break;
					
				}
			}	
			
			if ((null != this.monitor)&&(this.version >= 3)){
				this.monitor.showLoopAnalysis(this.loopBouncingCount, this.loopTriggeredCount);
			}
		}
		
		//Arm UP too long
		try {
			if (this.armUpTime != -1L){
				long different = VM.upMillis() - this.armUpTime;
				// The setting is in seconds. The default 30 means HOLD fires once 30000 ms have
				// passed with the arm up.
				if (different >= (this.armUpTooLongTimer*1000)){
					this.debug.log(1, "ArmUpTooLong", "Alert", "Arm up too long ("+different+"ms)");
					this.fireEvent(new IOBoardEvent(IOBoardTriggerSource.EP, 
							IOBoardTriggerType.HOLD, different, null));
					stopCountArmUpTooLong("Event sent");
				} else if (different < 0){
					this.armUpTime = -1L;
					startCountArmUpTooLong("invalid value");
				}
			}
		} catch (Exception e){
			this.debug.log("ArmUpTooLong", "Check", e);
		}
		
		//Arm Up Retry
		try {
			
			// armUpRetryCount is checked and decremented under this lock so that a retry is not
			// issued twice.
			synchronized (this.armUpRetryChecking){
				if (this.armUpRetryCount >0){
					// Once the arm has left EndDown after a down command, retrying stops.
					if ((this.armDownTime != -1L)&&(!getIOState(IOBoardTriggerSource.ED))){
						this.stopArmUpRetry("Arm leaved EndDown");
					} else {
						if (getIOState(IOBoardTriggerSource.EP)){
							stopArmUpRetry("Arm reached EndUp");
						} else {
							// Waits armUpRetryEndDownFallingDelay seconds after the last arm-up
							// call before judging it. With the default of 2, that is 2000 ms.
							if ((this.barrierDriver.getArmUpSignalCalling()+(this.armUpRetryEndDownFallingDelay*1000)) <= VM.upMillis()){
								if (this.barrierDriver.isArmUpSuccess()){
									stopArmUpRetry("ArmUp success");
								} else {
									this.debug.log(2, "ArmUpRetry", "Active", "ArmUp not success , retrying " + this.armUpRetryCount + "/" + this.armUpRetry);									
									barrierUp(10, false);
									// Each retry uses up one of the remaining attempts, and
									// retrying stops when the count reaches 0.
									this.armUpRetryCount--;
								}							
							}
						}					
					}
				}
			}
			
		} catch (Exception e){
			this.debug.log("ArmUpRetry", "Check", e);			
		}

		//Button long press timer
		try {
			if (this.buttonTime != -1L){
				long different = VM.upMillis() - this.buttonTime;
				// The default of 3 seconds means a press held for 3000 ms or longer fires one
				// HOLD. buttonTime is cleared first, so HOLD is not repeated during the same
				// press.
				if (different >= (this.longPressTimer*1000)){
					this.buttonTime = -1L;
					this.debug.log(3, "Input", "Hold", "Button Long Press ("+different+"ms)");
					this.fireEvent(new IOBoardEvent(IOBoardTriggerSource.TB, IOBoardTriggerType.HOLD));
				} else if (different < 0L){
					this.buttonTime = VM.upMillis();
				}
			}
		} catch (Exception e){
			this.debug.log("Input", "Check", e);
		}

		
		//Check devices and LED lights
		try {
			// ledState holds the last known state of each LED: [0] button, [1] receipt, [2]
			// reader. Commands are sent only when the wanted state differs from it.
			boolean requireSendCmd;
			switch (this.version){
			case 1:				
				// With no card reader attached, the reader LED is kept off.
				if ((null == this.readingDevice)&&(this.ledState[2])){ //AutoHide LED if ticket reader is disabled
					sendCmd(IOControlCommand.READER_LED_OFF);
				}
			
				// LEDs are driven only while no reader task other than ALIVE_DETECT or NULL is
				// active. If the reader needs eject detection, S1 and S2 must also both be clear.
				if (
					((null == this.readingDevice) || ((null != this.readingDevice)&&(
							(this.readingDevice.getTaskType() == TaskType.ALIVE_DETECT) 
						 || (this.readingDevice.getTaskType() == TaskType.NULL))))
				&&((null == this.readingDevice) || (
						!((TicketReadingDevice)this.readingDevice.getDevice()).requireEjectDetect()
						||(
							((TicketReadingDevice)this.readingDevice.getDevice()).requireEjectDetect() 
						 && !(
							getIOState(IOBoardTriggerSource.S1) || getIOState(IOBoardTriggerSource.S2)
						 )
						 )))){					
					// When nothing is present on the PL loop, every lit LED is switched off.
					if (getIOState(IOBoardTriggerSource.PL)){
						if (this.enableTicketButton){
							// The button LED goes dark while the button is pressed and lights
							// again when it is released.
							if (getIOState(IOBoardTriggerSource.TB)){
								if (this.ledState[0]){										
									sendCmd(IOControlCommand.BUTTON_LED_OFF);
								}
							} else {
								if (!this.ledState[0]){
									sendCmd(IOControlCommand.BUTTON_LED_ON);
								}
							}
						} else {
							if (this.ledState[0]){
								sendCmd(IOControlCommand.BUTTON_LED_OFF);
							}
							if (getIOState(IOBoardTriggerSource.IR)){
								if (!this.ledState[1]){
									sendCmd(IOControlCommand.RECEIPT_LED_ON);
								}									
							} else {
								if (this.ledState[1]){
									sendCmd(IOControlCommand.RECEIPT_LED_OFF);
								}
							}
						}
					} else {
						if (this.ledState[0]){
							sendCmd(IOControlCommand.BUTTON_LED_OFF);
						}
						if (this.ledState[1]){
							sendCmd(IOControlCommand.RECEIPT_LED_OFF);
						}
						if (this.ledState[2]){
							sendCmd(IOControlCommand.READER_LED_OFF);
						}							
					}
				} 
				break;
			case 2:
				if (getIOState(IOBoardTriggerSource.PL)){
					if (this.enableTicketButton){
						if (getIOState(IOBoardTriggerSource.TB)){
							if (this.ledState[0]){										
								sendCmd(IOControlCommand.BUTTON_LED_OFF);
							}
						} else {
							if (!this.ledState[0]){
								sendCmd(IOControlCommand.BUTTON_LED_ON);
							}
						}
					} else {
						if (this.ledState[0]){
							sendCmd(IOControlCommand.BUTTON_LED_OFF);
						}
						if (getIOState(IOBoardTriggerSource.IR)){
							if (!this.ledState[1]){
								sendCmd(IOControlCommand.RECEIPT_LED_ON);
							}									
						} else {
							if (this.ledState[1]){
								sendCmd(IOControlCommand.RECEIPT_LED_OFF);
							}
						}
					}
				} else {
					if ((this.ledState[0])||(this.ledState[1])||(this.ledState[2])){
						sendCmd(IOControlCommand.LED_ALL_OFF);
					}					
				}
				break;
			case 3:
				 // Version 3 gathers the wanted LED modes in ledBuffer and sends them together as
				 // one LED_MODE command.
				 requireSendCmd = false;
				 
				if (getIOState(IOBoardTriggerSource.PL)){				
					if (this.enableTicketButton){
						if (getIOState(IOBoardTriggerSource.TB)){
							if (this.ledState[0]){
								this.ledBuffer[0] = IOBoardLedMode.OFF;
								requireSendCmd = true;
							} 
						} else {
							if (!this.ledState[0]){
								this.ledBuffer[0] = this.ticketButtonEffect;
								requireSendCmd = true;
							}
						}
					} else {
						if (this.ledState[0]){
							this.ledBuffer[0] = IOBoardLedMode.OFF;
							requireSendCmd = true;							
						}
					}
					
					if (getIOState(IOBoardTriggerSource.IR)){
						if (!this.ledState[1]){
							this.ledBuffer[1] = this.receiptSensorEffect;
							requireSendCmd = true;
						}
					} else {
						if (this.ledState[1]){
							this.ledBuffer[1] = IOBoardLedMode.OFF;
							requireSendCmd = true;
						}
					}										
				} else {					
					if ((this.ledState[0])||(this.ledState[1])){
						this.ledBuffer[0] = IOBoardLedMode.OFF;
						this.ledBuffer[1] = IOBoardLedMode.OFF;					
						requireSendCmd = true;
					} 
				}
				
				if (requireSendCmd){
					sendCmd(IOControlCommand.LED_MODE);
				}
			default:
				break;				
			}

		} catch (Exception e){
			this.debug.log("LED Ctrl", "Check", e);
		}
		
	}
	
	/**
	 * When the DSR override is switched on or off while PL is active, a matching PL edge is sent.
	 * Listeners then see presence go while the override holds and come back when it ends. The
	 * monitor is told whether PL is hidden from the upper level.
	 */
	private synchronized void fireDsrControlledPresentLoopEvent(){
		if (this.lastDsrPresenceOverride != this.dsrPresenceOverride){
			if (this.dsrPresenceOverride) {
				if (getIOState(IOBoardTriggerSource.PL)){
					edgeTriggeredAction(
							IOBoardTriggerSource.PL, IOBoardTriggerSource.PL,
							IOBoardTriggerType.FALLING
					);
				}
				if (null != this.monitor){
					this.monitor.skipPLToUpperLevel(true);
				}
			} else {
				if (getIOState(IOBoardTriggerSource.PL)){
					edgeTriggeredAction(
							IOBoardTriggerSource.PL, IOBoardTriggerSource.PL,
							IOBoardTriggerType.RISING
					);
				}
				if (null != this.monitor){
					this.monitor.skipPLToUpperLevel(false);
				}
			}			
		}
		// The previous value is stored so that each override change is handled once.
		this.lastDsrPresenceOverride = this.dsrPresenceOverride;		
	}

}
