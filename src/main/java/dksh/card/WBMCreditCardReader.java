/*
 * Wraps a CardReader for a credit-card device. The constructor turns configuration strings into
 * settings on that reader and checks that the data files exist for each card scheme it accepts.
 * comm sends one packet over the reader's port and waits, in two phases, for an acknowledgement
 * and then a reply frame. The inner timer thread SubTask loops over a task type that changeTask
 * switches, clearing per-task state and sleeping between passes; its alive-detect pass also clears
 * the shared lastcard field.
 */
package dksh.card;

import dksh.dataport.ASCII;
import dksh.util.TimerThread;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * 信用卡排卡機
 * 
 */

public class WBMCreditCardReader implements CardReaderDevice {

	private final CardReader reader;
	private SubTask task;
	
	private int initEjectDirection = 0;//走卡初始化指令
	
	private boolean checkByDat = false;
	
	private CreditCard lastcard = null;
	
	//Packets
	private static final byte[] PACKET_INIT_EJECT_FORWARD = {2, 'C', '0', '0', 3, '@'};
	private static final byte[] PACKET_INIT_EJECT_BACKWARD = {2, 'C', '0', '1', 3, 'A'};
	private static final byte[] PACKET_INIT_EJECT_KEEP = {2, 'C', '0', '2', 3, 'B'};
	
	/**
	 * Parameters are matched in order and empty strings are skipped; any unknown parameter aborts
	 * construction with code 200004. Numeric values go through Integer.parseInt, so
	 * "alivecheck:abc" throws NumberFormatException rather than a CardReaderException.
	 */
	public WBMCreditCardReader(CardReader reader, String[] parameters) throws CardReaderException {
		this.reader = reader;
		for (String p : parameters) {
			if ("".equals(p)) {
				continue;
			}
			else if (p.startsWith("alivecheck:")) {
				reader.setAliveCheckInterval(Integer.parseInt(CardReaderParameter.getParam(p, "alivecheck:")));
			}
			else if (p.startsWith("paymentblock:")) {
				reader.setPaymentBlockingPeriod(Integer.parseInt(CardReaderParameter.getParam(p, "paymentblock:")));
			}
			//刷卡限制
			else if ("visa".equals(p)) {
				reader.acceptTypes.add(CardType.VISA_CREDITCARD);
			}
			else if ("master".equals(p)) {
				reader.acceptTypes.add(CardType.MASTER_CREDITCARD);
			}
			else if ("union".equals(p)) {
				reader.acceptTypes.add(CardType.UNION_CREDITCARD);
			}
			//accepted but has no effect
			else if ("usedatfile".equals(p)) {
			}
			else {
				throw new CardReaderException(reader.id, reader.devType, CardType.CREDITCARD, 200004);
			}
		}
		// These checks run after every parameter is read, so "visa" anywhere in the list requires
		// CreditCard.checkVisaFiles to pass or construction fails with 200005; "union" has no file
		// check.
		if (reader.acceptTypes.contains(CardType.VISA_CREDITCARD) && !CreditCard.checkVisaFiles()) {
			throw new CardReaderException(reader.id, reader.devType, CardType.VISA_CREDITCARD, 200005);
		}
		if (reader.acceptTypes.contains(CardType.MASTER_CREDITCARD) && !CreditCard.checkMasterFiles()) {
			throw new CardReaderException(reader.id, reader.devType, CardType.MASTER_CREDITCARD, 200005);
		}
	}
	
	//////////////////////
	
	@Override
	public void startPoll(CardInfo card) {
	}

	@Override
	public void stopPoll() {
	}

	@Override
	public void init() throws CardReaderException {
	}

	@Override
	public void close() throws CardReaderException {
	}
	
	@Override
	public TaskType getTaskType() {
		// Falls back to ALIVE_DETECT whenever no SubTask is attached.
		if (null != this.task) {
			return this.task.type;
		}
		else {
			return TaskType.ALIVE_DETECT;
		}
	}
	
	/**
	 * Polls the port every 50 ms and allows up to 10 empty polls, about 500 ms, for an ACK byte
	 * (6). Other bytes are discarded without counting. It then sends ENQ and discards bytes until
	 * the buffer head reads "02" (STX) with at least expectedLength bytes buffered. Returns false
	 * on either timeout, and an interrupted sleep is rethrown as IOException.
	 */
	private boolean comm(byte[] packet, int expectedLength) throws IOException {
		this.reader.port.txData(packet);
		int retry = 1;
		//check ACK
		while (retry <= 10) {
			if (!this.reader.port.ready()) {
				try {Thread.sleep(50);}
				catch (Exception e) {throw new IOException("interrupted");}
				retry++;
				continue;
			}
			int data = this.reader.port.rxData();
			if (data != 6) {
				continue;
			}
			//send ENQ
			this.reader.port.txData(ASCII.ENQ);
			// Reset so the STX phase gets its own 10 empty polls.
			retry = 1;
			break;
		}
		if (retry > 10) {	//timeout
			return false;
		}
		//check STX
		while (retry <= 10) {
			if (!this.reader.port.ready()) {
				try {Thread.sleep(50);}
				catch (Exception e) {throw new IOException("interrupted");}
				retry++;
				continue;
			}
			if (!"02".equals(this.reader.port.previewHex(1))) {
				this.reader.port.rxData();
				continue;
			}
			if (this.reader.port.length() >= expectedLength) {
				break;
			}
		}
		if (retry > 10) {	//timeout
			return false;
		}
		//received completed
		return true;
	}
	
	//Threads
	
	private class SubTask extends TimerThread {
		
		private CardInfo targetCard;
		//payment variable
		private CreditCard targetCreditCard = null;
		
		//sub tasks
		protected TaskType type = TaskType.NULL;
		
		//receive variables
		private String[] receivedData = new String[] {"", "", ""};
		
		//others
		private BigDecimal amount;
		
		SubTask() {
			super(WBMCreditCardReader.this.reader.devType.getTag() + "SubTask", 6);
		}
		
		/**
		 * targetCreditCard is cleared first, so a card without the CREDITCARD type never keeps the
		 * previous card. type is written last, just before interrupt(), so the loop reads the new
		 * type once the thread is interrupted.
		 */
		protected void changeTask(TaskType type, CardInfo targetCard, BigDecimal amount) {
			this.targetCreditCard = null;
			this.targetCard = targetCard;
			this.amount = amount;
			if (null != targetCard && targetCard.contains(CardType.CREDITCARD)) {
				this.targetCreditCard = targetCard.getCreditCard();
			}
			this.type = type;
			this.interrupt();
		}
		
		private boolean pollTask() {
			this.clearVariables();
			return sleep(100);
		}
		
		private boolean payTask() {
			this.clearVariables();
			return sleep(100);
		}
		
		private boolean aliveTask() {
			WBMCreditCardReader.this.lastcard = null;
			
			// aliveCheckInterval is in seconds, so a setting of 30 gives a 30000 ms sleep.
			return !this.sleep(WBMCreditCardReader.this.reader.aliveCheckInterval * 1000);
		}
		
		private boolean noTask() {
			this.clearVariables();
			return this.sleep(500);
		}
		
		private void clearVariables() {
			this.receivedData = new String[] {"", "", ""};
		}
		
		//Main Loop
		@Override
		public void runTask() {
			// Starting from INIT makes the first pass log a switch to the initial type, which is
			// NULL unless changeTask ran first. Each pass runs one handler that sleeps, and the
			// loop then re-checks the thread state and type.
			TaskType lastType = TaskType.INIT;
			
			while (State.EXECUTING.equals(this.getState())) {
				if (lastType != this.type) {
					WBMCreditCardReader.this.reader.log(5, lastType, "Task Type " + lastType + " -> " + this.type);
					lastType = this.type;
				}
				switch (this.type) {
				case ALIVE_DETECT:
					this.aliveTask();
					break;
				case POLL:
					this.pollTask();
					break;
				case PAYMENT:
					this.payTask();
					break;
				default:
					this.noTask();
					break;
				}
			}
			
		}
		
	}

}
