/*
 * Drives a serial barcode scanner as one card-reader device, optionally paired with a
 * ticket-driving motor. The constructor turns text parameters into settings, init opens the port
 * and starts a SubTask timer thread, and callers then steer that thread through changeTask:
 * ALIVE_DETECT probes the port, POLL reads and confirms barcodes, and CAPTURE, EJECT and NULL
 * idle. Results go out as CardEvents through the shared CardReader. The public fire* callbacks
 * update the insertion, taken, retry and error flags that the thread also reads. init must run
 * before close, startPoll or the other task-switching calls, since they use the task it creates.
 */
package dksh.card;

import dksh.dataport.DataPortException;
import dksh.debug.DebugItem;
import dksh.util.TimerThread;
import dksh.util.Watchable;

import java.util.ArrayList;

public class BarcodeReader implements CardDevice, CardReaderDevice,CardCaptureDevice,TicketReadingDevice,Watchable {
	/**
	 * Values for controlCodeSet, which choose the bytes the send methods write. aliveTask and
	 * noTask also compare controlDirection against NONE, so their probing branch runs when
	 * controlDirection is 0. That is the default, because the constructor leaves the field unset
	 * when no direction parameter is given.
	 */
	private static final int NONE = 0;
	private static final int METROSELECT = 1;
	private static final int Z5151 = 2;

	private final CardReader reader;
	private SubTask task;

	private int controlDirection;//-1 none, 0 normal, 1 invert, 2-4 kyt2xxx/kyt3xxx/kht2xxx
	private boolean acceptSecondBarcode = false;
	private boolean ejectDetect = false;
	private int controlCodeSet = METROSELECT;

	private TicketDrivingDevice motor;

	/**
	 * maxRetry bounds the retry count before checkRetryExceeded gives up. retried is set only by
	 * fireRetried during POLL, and is zeroed when a poll starts, a ticket is captured or ejected,
	 * or the thread idles.
	 */
	private int maxRetry = 3,retried = 0;
	/**
	 * Number of identical reads a barcode needs before it counts. Single-code mode accepts at
	 * count >= redundantCheck, but second-barcode mode needs count > redundantCheck. With the
	 * default 2, a code is accepted on its second read or counted on its third.
	 */
	private int redundantCheck = 2;
	private boolean readSomething = false,readFound = false;
	/**
	 * These start values mean no ticket is present, and the last ticket counts as failed until a
	 * read succeeds or a ticket is taken.
	 */
	private boolean ticketInserted = false;
	private boolean ticketTaken = true;
	private boolean lastTicketError = true;

	public BarcodeReader(CardReader reader,String[] parameters)
			throws CardReaderException {
		this.reader = reader;

		// Each parameter is either a prefix:value pair whose value must parse as an int (otherwise
		// NumberFormatException) or a bare keyword. Empty entries are skipped, and any other text
		// aborts construction with code 200004.
		for(String param :parameters){
			if("".equals(param))
				continue;
			else if(param.startsWith("alivecheck:"))
				reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(param,"alivecheck:")));
			else if(param.startsWith("paymentblock:"))
				reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(param,"paymentblock:")));
			else if(param.startsWith("maxretry:"))
				maxRetry = Integer.parseInt(CardReaderParameter.getParam(param,"maxretry:"));
			else if(param.startsWith("redundantcheck:"))
				redundantCheck = Integer.parseInt(CardReaderParameter.getParam(param,"redundantcheck:"));
			else if(param.startsWith("codeset:"))
				controlCodeSet = Integer.parseInt(CardReaderParameter.getParam(param,"codeset:"));
			else if("none".equals(param))
				controlDirection = -1;
			else if("normal".equals(param))
				controlDirection = 0;
			else if("invert".equals(param))
				controlDirection = 1;
			else if("kyt2xxx".equals(param))
				controlDirection = 2;
			else if("kyt3xxx".equals(param))
				controlDirection = 3;
			else if("kht2xxx".equals(param))
				controlDirection = 4;
			else if("absentdetect".equals(param))
				ejectDetect = true;
			else if("secondbarcode".equals(param))
				acceptSecondBarcode = true;
			else
				throw new CardReaderException(reader.id,reader.devType,CardType.BARCODE,200004);
		}
		reader.acceptTypes.add(CardType.BARCODE);
	}

	@Override
	public void init() throws CardReaderException {
		try{
			try{
				// Only a DataPortException fails init; the boolean returned by sendInitCode is
				// ignored.
				reader.port.openPort(reader.dataportString);
				sendInitCode();
			}catch(DataPortException dpe){
				reader.log(dpe);
				throw new CardReaderException(reader.id,reader.devType,
						CardType.BARCODE,100001);
			}
			reader.errorBefore = false;
		}catch(CardReaderException cre){
			reader.errorBefore = true;
			throw cre;
		}finally{
			// This runs on success and failure alike, so a reader whose port failed to open still
			// gets an ALIVE_DETECT thread. That thread keeps trying to reopen the port and fires
			// NORMAL once a send succeeds.
			task = new SubTask();
			task.changeTask(TaskType.ALIVE_DETECT, null);
			reader.timer.schedule(task, 500L);
		}
	}

	@Override
	public void close() {
		task.changeTask(TaskType.CLOSE, null);
	}

	@Override
	public void startPoll(CardInfo targetCard) {
		// The motor is told to poll before the thread switches to POLL. changeTask then resets the
		// read flags and sets ticketTaken.
		if(null != motor)
			motor.motorPoll();
		task.changeTask(TaskType.POLL, targetCard);
	}

	@Override
	public void stopPoll() {
		// A NULL task means a poll ended with a result or a failure, so with a motor the ticket is
		// ejected and the task becomes EJECT. Otherwise the thread returns to ALIVE_DETECT.
		if(null != motor && TaskType.NULL == getTaskType())
			eject();
		else
			task.changeTask(TaskType.ALIVE_DETECT, null);
	}

	@Override
	public boolean capture() {
		// The task switch happens before the motor call and stays even if the motor reports
		// failure. In that case the per-ticket flags are left as they were and false is returned.
		// Without a motor nothing changes.
		if(null != motor){
			task.changeTask(TaskType.CAPTURE, null);
			if(motor.capture()){
				readSomething = false;
				readFound = false;
				ticketInserted = false;
				retried = 0;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean eject() {
		if(null != motor){
			task.changeTask(TaskType.EJECT, null);
			if(motor.eject()){
				readSomething = false;
				readFound = false;
				ticketInserted = false;
				retried = 0;
				return true;
			}
		}
		return false;
	}

	@Override
	public void registerDrivingDevice(TicketDrivingDevice motor) {
		this.motor = motor;
		reader.log(6,"Barcode driving device registered");
	}
	
	@Override
	public TicketDrivingDevice getDrivingDevice() {
		return this.motor;
	}
	
	/**無券*/
	@Override
	public void fireNotAccept(){
		// Reports 100024, stops the motor into ALIVE_DETECT, marks the ticket as still present and
		// parks the thread in NULL, so a following stopPoll ejects it.
		reader.log(6,getTaskType(),"Barcode not found");
		lastTicketError = true;
		reader.fireCardActionEvent(
				new CardEvent(reader,getTaskType(),100024,CardType.BARCODE,null));

		if(null != motor)
			motor.motorStop(TaskType.ALIVE_DETECT);
		ticketTaken = false;
		task.changeTask(TaskType.NULL, null);
	}
	/**電控嘗試*/
	@Override
	public void fireRetried(int retryCount){
		// Retry counts that arrive outside POLL are ignored and leave retried unchanged.
		if(TaskType.POLL == getTaskType()){
			retried = retryCount;
			reader.log(3,getTaskType(),"Barcode retry : " + retryCount + " times");
		}
	}
	/**
	 * Gives up when retries reach maxRetry without an accepted read; second-barcode mode allows
	 * one more. For example, with maxRetry 3 it fails at retried 3 normally and at 4 with
	 * secondbarcode. Failure fires 100016 and parks the thread in NULL, as fireNotAccept does.
	 */
	private void checkRetryExceeded(){
		if((!acceptSecondBarcode && retried>=maxRetry && !readFound)
				|| (acceptSecondBarcode && retried>=maxRetry+1 && !readFound)){
			lastTicketError = true;
			reader.fireCardActionEvent(
					new CardEvent(reader,getTaskType(),
							100016,CardType.BARCODE,null));
			if(null != motor)
				motor.motorStop(TaskType.ALIVE_DETECT);
			ticketTaken = false;
			task.changeTask(TaskType.NULL, null);
		}
	}
	/**準備完成*/
	@Override
	public void firePolling(){
		// Fires POLLING only once per inserted ticket. ticketInserted stays latched until
		// changeTask, capture, eject or noTask clears it, and nothing fires after a code was
		// accepted.
		if(!ticketInserted && !readFound){
			ticketInserted = true;
			ticketTaken = false;
			reader.fireCardActionEvent(
					new CardEvent(reader,getTaskType(),CardEventType.POLLING,CardType.BARCODE,null));
		}
	}
	/**票券收走*/
	@Override
	public void fireTaken(){
		// Only the first report after a ticket was marked present counts. The flags change either
		// way, but the TAKEN event is sent only when absentdetect was configured.
		if(!ticketTaken){
			lastTicketError = false;
			ticketTaken = true;
			if(ejectDetect)
				reader.fireCardActionEvent(
						new CardEvent(reader,getTaskType(),CardEventType.TAKEN,CardType.BARCODE,null));
		}
	}
	@Override
	public boolean isLastTicketError(){ return lastTicketError; }
	/**已收到條碼*/
	@Override
	public boolean readSomething(){ return readSomething; }
	@Override
	public boolean readFound(){ return readFound; }
	@Override
	public void setTicketInserted(boolean insert){ this.ticketInserted = insert; }
	@Override
	public void setTicketTaken(boolean taken){ this.ticketTaken = taken; }
	@Override
	public boolean isTicketTaken(){ return ticketTaken; }
	@Override
	public boolean requireEjectDetect(){ return ejectDetect; }
	@Override
	public int getControlDirection(){ return controlDirection; }	
	@Override
	public int getMaxRetry(){ return maxRetry; }

	@Override
	public String getGroup(){ return "Card Reader"; }
	@Override
	public boolean isWatchEnded(){ return null == task || task.getState() == TimerThread.State.TERMINATED; }
	@Override
	public int replyRefreshRate(){ return 100; }

	@Override
	public TaskType getTaskType(){ 
		// Before init there is no thread, and the reader reports ALIVE_DETECT.
		if(null != task) return task.type;
		else return TaskType.ALIVE_DETECT;
	}
	/**
	 * Background loop that owns the port while running. buffer and count are parallel lists
	 * holding each distinct code read in the current poll and how often it was seen.
	 */
	private class SubTask extends TimerThread implements Watchable{
		private CardInfo targetCard;
		private BarcodeList targetBarcode = null;
		protected TaskType type = TaskType.NULL;

		private ArrayList<String> buffer = new ArrayList<String>();
		private ArrayList<Integer> count = new ArrayList<Integer>();

		SubTask(){
			super(reader.devType.getTag() + "SubTask",6);
		}

		/**
		 * Synchronized switch of the loop's mode, called both by outside methods and by the loop
		 * itself. A repeated ALIVE_DETECT is ignored, so it neither clears input nor interrupts
		 * the thread. Any other call drops the old target, loads the new card's barcode list,
		 * clears pending input and interrupts the thread.
		 */
		protected synchronized void changeTask(TaskType type,CardInfo targetCard){
			if(TaskType.ALIVE_DETECT == this.type && this.type == type)
				return;
			else if(type == TaskType.POLL)//機器狀態
				ticketTaken = true;
			targetBarcode = null;
			this.type = type;
			this.targetCard = targetCard;
			if(null!=targetCard && targetCard.contains(CardType.BARCODE))
				targetBarcode = targetCard.getBarcodeList();
			reader.port.clearRx();
			if(type == TaskType.POLL){
				readSomething = false;
				readFound = false;
				ticketInserted = false;
				retried = 0;
			}
			interrupt();
			// ticketInserted is cleared after every switch, POLL or not, so firePolling can report
			// the next ticket.
			ticketInserted = false;
		}
		@Override
		public String getGroup(){ return "Card Reader SubTask"; }
		@Override
		public boolean isWatchEnded(){return getState() == State.TERMINATED;}
		@Override
		public int replyRefreshRate(){ 
			return (type == TaskType.ALIVE_DETECT)?1000:100; 
		}

		/**
		 * Both branches send the stop-poll code as a probe and reopen the port when the send
		 * fails. reader.errorBefore tracks the state, so 100001 fires only on the change into
		 * error and NORMAL only on the change out of it.
		 */
		private boolean aliveTask(){
			reader.port.clearRx();
			if(buffer.size() != 0)buffer = new ArrayList<String>();
			if(count.size() != 0)count = new ArrayList<Integer>();

			// With controlDirection 0 the probe runs first and the wait follows. The wait is 1 s
			// while in error, otherwise aliveCheckInterval seconds; for example, 5 gives 5000 ms.
			if(NONE == controlDirection){
				if(sendStopPollCode()){
					if(reader.errorBefore){
						reader.errorBefore = false;
						reader.fireCardActionEvent(
								new CardEvent(reader,type,CardEventType.NORMAL,CardType.BARCODE,targetCard));
					}
				}else{
					reader.log(6,type,"Port Tx failed , re-open port now");
					try{
						reader.port.reOpenPort();
					}catch(DataPortException dpe){
						reader.log(4,type,"Port Error : "+dpe.getMessage());
						// When the reopen itself fails, the error flag and event are left as they
						// were and the probe repeats after 100 ms.
						return sleep(100L);
					}
					if(!reader.errorBefore){
						reader.errorBefore = true;
						reader.fireCardActionEvent(
								new CardEvent(reader,type,100001,CardType.BARCODE,targetCard));
					}
				}
				return (reader.errorBefore)? sleep(1000L): sleep(reader.aliveCheckInterval*1000);
			}else{		
				// Other directions wait first and skip the wait while in error. A false result
				// from sleep ends this pass without probing.
				if(!reader.errorBefore && !sleep(reader.aliveCheckInterval*1000)) return false;

				if(sendStopPollCode()){
					if(reader.errorBefore){
						reader.errorBefore = false;
						reader.fireCardActionEvent(
								new CardEvent(reader,type,CardEventType.NORMAL,CardType.BARCODE,targetCard));
					}
				}else{
					reader.log(6,type,"Port Tx failed , re-open port now");
					try{
						reader.port.reOpenPort();
					}catch(DataPortException dpe){
						reader.log(4,type,"Port Error : "+dpe.getMessage());
						return sleep(100L);
					}
					if(!reader.errorBefore){
						reader.errorBefore = true;
						reader.fireCardActionEvent(
								new CardEvent(reader,type,100001,CardType.BARCODE,targetCard));
					}
				}
				if(reader.errorBefore)
					return sleep(1000L);
				else
					return true;
			}
		}
		private boolean pollTask(){
			try{
				// While scanning is not allowed, the scanner is held stopped and all per-ticket
				// state is reset on each pass, so counting starts only once scanning begins.
				// Without a motor, this branch is taken on every pass unless the direction is
				// none.
				if(controlDirection != -1 && (null == motor || !motor.getBeamEnable())){//開始初始化
					readSomething = false;
					readFound = false;
					ticketInserted = false;
					lastTicketError = false;
					retried = 0;
					reader.port.clearRx();
					
					if(sendStopPollCode()){
						if(reader.errorBefore){
							reader.fireCardActionEvent(
									new CardEvent(reader,type,CardEventType.NORMAL,CardType.BARCODE,targetCard));
							reader.errorBefore = false;
						}

						checkRetryExceeded();
						return sleep(20L);
					}else{
						reader.log(6,type,"Port Tx failed , re-open port now");
						checkRetryExceeded();
						try{
							reader.port.reOpenPort();
						}catch(DataPortException dpe){
							reader.log(4,type,"Port Error : "+dpe.getMessage());
							return sleep(100L);
						}
						if(!reader.errorBefore){
							reader.errorBefore = true;
							ticketInserted = false;
							lastTicketError = true;
							reader.fireCardActionEvent(
									new CardEvent(reader,type,100001,CardType.BARCODE,targetCard));
						}
					}
				}else{
					// The start-poll code is re-sent on every pass before one line is taken, using
					// the port's line or CR detection. Line breaks are stripped before comparison.
					if(sendStartPollCode()){
						String receData = null;
						if(reader.port.lineready()){
							receData = reader.port.rxString(true);
						}else if(reader.port.crready()){
							receData = reader.port.rxStringCR();
						}
						if(null != receData){
							receData = receData.replaceAll("\r", "");
							receData = receData.replaceAll("\n", "");
							reader.log(9,"Rx", receData);
						}
						if(null == receData || "".equals(receData)){//沒讀到條碼

							checkRetryExceeded();
							return sleep(20L);
						}else{//有讀到條碼
							readSomething = true;
							int nosOfScanned = 0;
							int newCount;
							// Tallies the read. For example, reads A, A, B leave buffer [A, B] and
							// count [2, 1].
							if(buffer.contains(receData)){
								int index = buffer.indexOf(receData);
								newCount = count.get(index)+1;
								count.set(index, newCount);
							}else{
								buffer.add(receData);
								int index = buffer.size()-1;
								count.add(1);
								newCount = 1;
							}
							reader.log(8,type,receData + " ("+newCount+" time)");
							// Second-barcode mode looks for two codes each seen more than
							// redundantCheck times. Once retries reach maxRetry it decides with
							// whatever was read, so secondCode is null if only one distinct code
							// was seen.
							if((controlDirection != -1) && acceptSecondBarcode){//支援第二張條碼
								if(retried>=maxRetry){
									nosOfScanned = 2;
								}else{
									for(int i = 0; i < count.size(); i++)
										if(count.get(i)>redundantCheck)
											nosOfScanned++;
								}
								if(nosOfScanned >= 2){
									// Picks the most counted code, keeping the earliest on ties
									// because the test is strict, removes it, then picks the most
									// counted of the rest. For example, buffer [A, B, C] with
									// count [3, 4, 3] gives first B and second A.
									int max = count.get(0);
									String firstCode = buffer.get(0),secondCode = null;
									int firstIndex = 0;
									for(int i = 0; i < count.size(); i++)
										if(count.get(i)>max){
											max = count.get(i);
											firstCode = buffer.get(i);
											firstIndex = i;
										}
									buffer.remove(firstIndex);count.remove(firstIndex);
									if(count.size()>=1){
										max = count.get(0);
										secondCode = buffer.get(0);
										for(int i = 0; i < count.size(); i++)
											if(count.get(i)>max){
												max = count.get(i);
												secondCode = buffer.get(i);
											}
									}
									// No target means a fresh scan, so a new multi-barcode card is
									// built and reported with POLLED.
									if(null == targetBarcode){//抓第一張條碼
										reader.log(7,type,"New Barcode 1 : "+firstCode);
										reader.log(7,type,"New Barcode 2 : "+secondCode);
										if(null == targetCard)
											targetCard = new CardInfo();
										targetCard.setAcceptMultiBarcode(true);
										targetCard.addCard(new BarcodeList(firstCode));
										if(null != secondCode)
											targetCard.getBarcodeList().addCode(secondCode);

										sendBeepCode();
										readFound = true;
										if(null != motor)
											motor.motorStop(TaskType.NULL);
										// The event is built before changeTask because
										// changeTask(NULL, null) clears targetCard. It is fired
										// afterwards, so listeners already see task type NULL.
										CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.BARCODE,targetCard);
										changeTask(TaskType.NULL, null);
										reader.fireCardActionEvent(event);
										return true;
									}else{//已有讀取的條碼
										// A target matches if either scanned code equals its
										// textID or appears in its history. Only when neither
										// matches is the card extended, if it accepts several
										// barcodes, or the read rejected with 100017.
										boolean firstFound = targetBarcode.getTextID().equals(firstCode);
										boolean secondFound = targetBarcode.getTextID().equals(secondCode);
										if(!firstFound || !secondFound){
											for(String bar : targetBarcode.getHistory()){
												if(!firstFound && bar.equals(firstCode))
													firstFound = true;
												if(!secondFound && bar.equals(secondCode))
													secondFound = true;
												if(firstFound && secondFound)
													break;
											}
										}
										
										if(!firstFound && !secondFound){
											if(targetCard.isAcceptMultiBarcode()){
												if(!firstFound){
													reader.log(7,type,"Add Barcode to list : "+firstCode);
													targetCard.getBarcodeList().addCode(firstCode);
												}
												if(!secondFound && null != secondCode){
													reader.log(7,type,"Add Barcode to list : "+secondCode);
													targetCard.getBarcodeList().addCode(secondCode);
												}
												sendBeepCode();
												readFound = true;
												if(null != motor)
													motor.motorStop(TaskType.NULL);
												CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.BARCODE,targetCard);
												changeTask(TaskType.NULL, null);
												reader.fireCardActionEvent(event);
												return true;
											}else{
												reader.log(6,type,"Target Barcode not found. (Scanned : "+firstCode+","+secondCode+")");
												CardEvent event = new CardEvent(reader,type,100017,CardType.BARCODE,targetCard);
												changeTask(TaskType.NULL, null);
												reader.fireCardActionEvent(event);
												lastTicketError = true;
												return true;
											}
										}else{
											reader.log(6,type,"Barcode found : "
													+(firstFound?firstCode:"")+(secondFound?secondCode:""));
											sendBeepCode();
											readFound = true;
											if(null != motor)
												motor.motorStop(TaskType.NULL);
											CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.BARCODE,targetCard);
											changeTask(TaskType.NULL, null);
											reader.fireCardActionEvent(event);
											return true;
										}
									}
								}
							}else if(newCount>=redundantCheck){
								if(null == targetBarcode){//抓第一張條碼
									reader.log(7,type,"New Barcode : "+receData);
									if(null == targetCard)
										targetCard = new CardInfo();
									targetCard.addCard(new BarcodeList(receData));
									sendBeepCode();
									readFound = true;

									if(null != motor)
										motor.motorStop(TaskType.NULL);
									CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.BARCODE,targetCard);
									changeTask(TaskType.NULL, null);
									reader.fireCardActionEvent(event);
									return true;
								}else{//已有讀取的條碼
									if(targetBarcode.getTextID().equals(receData)){
										reader.log(6,type,"Barcode found : "+receData);
										sendBeepCode();
										readFound = true;
										if(null != motor)
											motor.motorStop(TaskType.NULL);
										CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.BARCODE,targetCard);
										changeTask(TaskType.NULL, null);
										reader.fireCardActionEvent(event);
										return true;
									}else if(targetCard.isAcceptMultiBarcode()){
										reader.log(7,type,"Add Barcode to list : "+receData);
										targetCard.getBarcodeList().addCode(receData);
										sendBeepCode();
										readFound = true;

										if(null != motor)
											motor.motorStop(TaskType.NULL);
										CardEvent event = new CardEvent(reader,type,CardEventType.POLLED,CardType.BARCODE,targetCard);
										changeTask(TaskType.NULL, null);
										reader.fireCardActionEvent(event);
										return true;
									}else{
										reader.log(6,type,"Target Barcode not found. (Scanned : "+receData+")");												
										CardEvent event = new CardEvent(reader,type,100017,CardType.BARCODE,targetCard);
										changeTask(TaskType.NULL, null);
										reader.fireCardActionEvent(event);
										lastTicketError = true;
										return true;
									}
								}
							}
							// Not yet confirmed, so this returns false without sleeping and the
							// next pass sends and reads again at once.
							checkRetryExceeded();
							return false;
						}
					}else{
						reader.log(6,type,"Port Tx failed , re-open port now");
						// A DataPortException from this reopen lands in the catch below, which
						// marks the ticket as failed.
						reader.port.reOpenPort();
					}
				}
			}catch(DataPortException dpe){
				reader.log(4, type,"Port Error : "+dpe.getMessage());
				lastTicketError = true;
			}catch(Exception e){
				reader.log(e);
			}
			// Failure paths end here: the retry limit is checked and the loop waits 100 ms.
			checkRetryExceeded();
			return sleep(100L);
		}

		/**
		 * Idle step for NULL, CAPTURE, EJECT and any other type. Per-poll counters are reset on
		 * each pass but readFound is kept, so readFound() still reports an accepted read while the
		 * ticket is handled. Only with controlDirection 0 is the port probed; both paths wait 500
		 * ms.
		 */
		private boolean noTask(){
			reader.port.clearRx();
			if(buffer.size() != 0)buffer = new ArrayList<String>();
			if(count.size() != 0)count = new ArrayList<Integer>();
			readSomething = false;
			ticketInserted = false;
			retried = 0;

			if(NONE == controlDirection){
				try{
					if(!sendStopPollCode()){
						reader.log(6,type,"Port Tx failed , re-open port now");
						reader.port.reOpenPort();
					}
				}catch(DataPortException dpe){
					reader.log(4, type,"Port Error : "+dpe.getMessage());
					return sleep(100L);
				}
				return sleep(500L);
			}else{
				return sleep(500L);
			}
		}

		@Override
		public void runTask(){
			// Starts from INIT so the first pass always logs the initial mode.
			TaskType lastType = TaskType.INIT;
			while(State.EXECUTING.equals(getState())){
				if(lastType != type){
					reader.log(5, lastType,"Task Type "+lastType+" -> "+type);
					lastType = type;
				}
				switch(type){
					case ALIVE_DETECT:
						aliveTask();break;
					case POLL:
						pollTask();
						break;
					// CAPTURE marks the ticket as taken and then falls through to the idle step.
					case CAPTURE:
						ticketTaken = true;
					case EJECT:
					default:
						noTask();break;
					// CLOSE returns from runTask, which ends the thread.
					case CLOSE:
						return;
				}
			}
		}
	}
	
	/**
	 * Each send method writes the bytes of the configured code set and flushes only if writing
	 * succeeded. An unknown code set sends nothing and returns false, which callers treat as a
	 * transmit failure and answer by reopening the port.
	 */
	private boolean sendInitCode(){
		boolean result = false;
		switch(controlCodeSet){
			case NONE:
				result = reader.port.txData(0) && reader.port.flush();
				break;
			case METROSELECT:
				// For this code set the init bytes are sent only when CARD debug accepts level 6;
				// otherwise nothing is sent and false is returned.
				if(DebugItem.CARD.accept(6))//beep on
					result = reader.port.txHexString("07") && reader.port.flush();
				break;
			case Z5151:
				result = reader.port.txHexString("05") && reader.port.flush();
				break;
			default:
				break;
		}
		return result;
	}
	
	private boolean sendBeepCode(){
		boolean result = false;
		switch(controlCodeSet){
			case NONE:
				result = reader.port.txData(0) && reader.port.flush();
				break;
			case METROSELECT:
				result = reader.port.txHexString("07") && reader.port.flush();
				break;
			case Z5151:
				result = reader.port.txHexString("07") && reader.port.flush();
				break;
			default:
				break;
		}
		return result;
	}

	private boolean sendStartPollCode(){
		boolean result = false;
		switch(controlCodeSet){
			case NONE:
				result = reader.port.txData(0) && reader.port.flush();
				break;
			case METROSELECT:
				result = reader.port.txString("EM") && reader.port.txHexString("12") && reader.port.flush();
				break;
			case Z5151:
				result = reader.port.txHexString("0E") && reader.port.flush();
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * For METROSELECT, stop and start send the same bytes. For Z5151 the byte depends on
	 * controlDirection: direction 0 sends the same byte as sendStartPollCode.
	 */
	private boolean sendStopPollCode(){
		boolean result = false;
		switch(controlCodeSet){
			case NONE:
				result = reader.port.txData(0) && reader.port.flush();
				break;
			case METROSELECT:
				result = reader.port.txString("EM") && reader.port.txHexString("12") && reader.port.flush();
				break;
			case Z5151:
				if(controlDirection == 0)//calpoll
					result = reader.port.txHexString("0E") && reader.port.flush();
				else//stop sending poll code
					result = reader.port.txHexString("0F") && reader.port.flush();
				break;
			default:
				break;
		}
		return result;
	}
}
