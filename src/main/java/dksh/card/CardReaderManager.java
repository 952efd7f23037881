package dksh.card;

import dksh.DeviceType;
import dksh.dataport.DataPortException;
import dksh.dataport.PortSetting;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.devmon.DeviceMonitor;
import dksh.devmon.Monitorable;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.guitool.LookAndFeel;
import dksh.io.IOBoard;
import dksh.util.ThreadTracer;
import dksh.util.Watches;
import dksh.util.Xml;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Control basic functions of card readers.
 * 
 * For multiple card reader handling.
 * 
 * The readers in use are read from the encoded reader config file, their ports from the port config file.
 */
public class CardReaderManager implements CardReaderListener, FieldNetListener{
	public final static File ENCODED_CONFIG = new File("config/device_cardreader.cfg");
	private final static Debug debug = new Debug(DebugItem.CARD, "Manager");
	
	private final ArrayList<CardReader> readers = new ArrayList<CardReader>();
	/**
	 * Notify this process once a card action performed.
	 */
	private CardReaderListener notifyProcess;
	/**
	 * Last card information of a card action.
	 */
	private CardInfo lastCard;
	/**
	 * Last action card reader.
	 */
	private CardReader lastCardReader;
	
	private boolean[] initResult;
	
	private boolean initError = false;
	private final ArrayList<RemoteCardReader> remoteReaders = new ArrayList<RemoteCardReader>();
	/**
	 * Key for reading the encoded reader config file.
	 */
	private final byte decodeKey = (byte)0xcd;
	
	/**
	 * Generate card reader manager and add all card readers found in the config files.
	 * 
	 * Please init them after card reader manager generated.
	 */
	public CardReaderManager() throws Exception{
		this(null);
	}

	/**
	 * Generate card reader manager and add all card readers found in the config files.
	 * 
	 * @param iob IOBoard with same IO could enable the barcode reader to drive them.
	 * Please init them after card reader manager generated.
	 */
	public CardReaderManager(IOBoard iob) throws Exception{
		this(null, iob);
	}
	
	/**
	 * Generate card reader manager and add all card readers found in the config files.
	 * 
	 * @param portSettingFile The port setting file.
	 * @param iob IOBoard with same IO could enable the barcode reader to drive them.
	 * Please init them after card reader manager generated.
	 */
	public CardReaderManager(String portSettingFile, IOBoard iob) throws Exception{
		this(portSettingFile, iob, true);
	}
	
	/**
	 * Generate card reader manager and add all card readers found in the config files.
	 * 
	 * @param portSettingFile The port setting file.
	 * @param iob IOBoard with same IO could enable the barcode reader to drive them.
	 * Please init them after card reader manager generated.
	 */
	public CardReaderManager(String portSettingFile, IOBoard iob, boolean showErrorDialog) throws Exception{
		PortSetting port = new PortSetting(portSettingFile);
		port.loadOnce();
		String data = "";
		// When the encoded file is absent, data stays empty and the manager refuses to start.
		if(ENCODED_CONFIG.exists()) 
			data = Xml.readEncoded(ENCODED_CONFIG, decodeKey);
		if(null == data || "".equals(data)){
			throw new Exception("Card Reader Manager config file not found");
		}
		data = Xml.get(data, "CardReaderManager");
		if(null == data || "".equals(data)){
			throw new Exception("Card Reader Manager config file tag not match");
		}
		// -1 asks Xml.get for every Reader element; readers are added in file order, which decides
		// their indexes.
		ArrayList<String> readerConfig = Xml.get(data, "Reader", -1);
		CardReader barcodeReader = null;
		CardReader recycleMifareReader = null;
		for(String config: readerConfig){
			DeviceType type = DeviceType.getEnum(Xml.get(config, "Type"));
			if(null == type) continue;
			// Only an explicit "false" disables a reader; a missing Use tag means the reader is
			// used.
			if(null != Xml.get(config, "Use") && "false".equals(Xml.get(config, "Use"))) continue; //not use
			
			// A linked Mifare reader shares the port of the Mifare reader writer, so that device's
			// port must exist; virtual and keytype credit card readers need no port at all.
			if(DeviceType.LINK_MIFARE_READER == type){
				if(!port.containsDevice(DeviceType.MIFARE_READER_WRITER)){
					// A missing port only marks initError and skips the reader, so construction
					// still succeeds with the remaining readers.
					initError = true;
					if(showErrorDialog)JOptionPane.showMessageDialog(
							LookAndFeel.MAINUI, 
							DeviceType.MIFARE_READER_WRITER.getTag() + " port cannot found in port config file", 
							"Card Reader Manager", 
							JOptionPane.WARNING_MESSAGE);
					continue;
				}
			}else if(DeviceType.VIRTUAL_READER != type && DeviceType.KEYTYPE_CREDIT_CARD_READER != type){
				if(!port.containsDevice(type)){
					initError = true;
					if(showErrorDialog)JOptionPane.showMessageDialog(
							LookAndFeel.MAINUI, 
							type.getTag() + " port cannot found in port config file", 
							"Card Reader Manager", 
							JOptionPane.WARNING_MESSAGE);
					continue;
				}
			}
			
			try{
				String dataportString = "";
				// Port lookup mirrors the checks above; readers without a port keep the empty
				// string.
				if(DeviceType.LINK_MIFARE_READER == type){
					dataportString = port.getDeviceDataPortString(DeviceType.MIFARE_READER_WRITER);
				}else if(DeviceType.VIRTUAL_READER != type && DeviceType.KEYTYPE_CREDIT_CARD_READER != type){
					dataportString = port.getDeviceDataPortString(type);
				}
				
				String param = Xml.get(config, "Parameter");
				// A reader with no Parameter tag is skipped without setting initError.
				if(null == param) continue;
				try{
					CardReader cr = addReader(type, dataportString, param);
					if(null != iob) cr.addCardReaderListener(iob);
					
					if(DeviceType.BARCODE_READER == type){
						barcodeReader = cr;
						// A barcode reader is handed to its driving device by control direction: 0
						// or 1 to the IOBoard, 3 to an already added KYT3XXX reader, 4 to an
						// already added KHT22XX dispenser. Once handed over, barcodeReader is
						// cleared so it is not attached twice.
						switch(((TicketReadingDevice)barcodeReader.getDevice()).getControlDirection()){
						case 0:
						case 1:
							if(null != iob){
								try{
									iob.setTicketReader(barcodeReader);
									barcodeReader = null;
								}catch(Exception e){
									initError = true;
									debug.log(e);
								}
							}
							break;
						case 3:
							// Only readers added before this one are searched here; if the driving
							// device comes later in the config, the barcode reader stays pending
							// and is attached by the checks further down when that device is
							// added.
							for(CardReader reader: readers){
								if(reader.getDevice() instanceof KYT3XXXReader){
									try{
										((KYT3XXXReader)reader.getDevice()).setTicketReader(barcodeReader);
										barcodeReader = null;
									}catch(Exception e){
										initError = true;
										debug.log(e);
									}
								}
							}
							break;
						case 4:
							for(CardReader reader: readers){
								if(reader.getDevice() instanceof KHT22XXDispenser){
									try{
										((KHT22XXDispenser)reader.getDevice()).setTicketReader(barcodeReader);
										barcodeReader = null;
									}catch(Exception e){
										initError = true;
										debug.log(e);
									}
								}
							}
							break;
						}
					}
					
					// Same hand-over rules as for the barcode reader, applied to the recycle
					// Mifare reader.
					if(DeviceType.RECYCLE_MIFARE_READER == type){
						recycleMifareReader = cr;
						switch(((TicketReadingDevice)recycleMifareReader.getDevice()).getControlDirection()){
						case 0:
						case 1:
							if(null != iob){
								try{
									iob.setTicketReader(recycleMifareReader);
									recycleMifareReader = null;
								}catch(Exception e){
									initError = true;
									debug.log(e);
								}
							}
							break;
						case 3:
							for(CardReader reader: readers){
								if(reader.getDevice() instanceof KYT3XXXReader){
									try{
										((KYT3XXXReader)reader.getDevice()).setTicketReader(recycleMifareReader);
										recycleMifareReader = null;
									}catch(Exception e){
										initError = true;
										debug.log(e);
									}
								}
							}
							break;
						case 4:
							for(CardReader reader: readers){
								if(reader.getDevice() instanceof KHT22XXDispenser){
									try{
										((KHT22XXDispenser)reader.getDevice()).setTicketReader(recycleMifareReader);
										recycleMifareReader = null;
									}catch(Exception e){
										initError = true;
										debug.log(e);
									}
								}
							}
							break;
						}
					}
					
					// Second half of the pairing: a KYT3XXX or KHT2XXX device added after a
					// pending barcode or recycle Mifare reader picks it up if the direction
					// matches. Only the first matching branch runs for each device, so a device
					// never takes both pending readers in one pass.
					if(DeviceType.KYT3XXX == type && null != barcodeReader && ((TicketReadingDevice)barcodeReader.getDevice()).getControlDirection() == 3){
						try{
							((KYT3XXXReader)cr.getDevice()).setTicketReader(barcodeReader);
							barcodeReader = null;
						}catch(Exception e){
							initError = true;
							debug.log(e);
						}
					}
					else if(DeviceType.KHT2XXX_DISPENSER == type && null != barcodeReader && ((TicketReadingDevice)barcodeReader.getDevice()).getControlDirection() == 4){
						try{
							((KHT22XXDispenser)cr.getDevice()).setTicketReader(barcodeReader);
							barcodeReader = null;
						}catch(Exception e){
							initError = true;
							debug.log(e);
						}
					}else if(DeviceType.KYT3XXX == type && null != recycleMifareReader && ((TicketReadingDevice)recycleMifareReader.getDevice()).getControlDirection() == 3){
						try{
							((KYT3XXXReader)cr.getDevice()).setTicketReader(recycleMifareReader);
							recycleMifareReader = null;
						}catch(Exception e){
							initError = true;
							debug.log(e);
						}
					}
					else if(DeviceType.KHT2XXX_DISPENSER == type && null != recycleMifareReader && ((TicketReadingDevice)recycleMifareReader.getDevice()).getControlDirection() == 4){
						try{
							((KHT22XXDispenser)cr.getDevice()).setTicketReader(recycleMifareReader);
							recycleMifareReader = null;
						}catch(Exception e){
							initError = true;
							debug.log(e);
						}
					}
				}catch(CardReaderException cre){
					initError = true;
					debug.log(cre);
				}
			}catch(DataPortException dpe){
				initError = true;
				debug.log(dpe);
			}
		}
	}
	
	public boolean isInitError(){
		return initError;
	}
	
	public CardReader addReader(DeviceType type, String dataportString, String param) throws CardReaderException{
		// The new reader's id is its index in readers, so readers must only grow by append;
		// initResult and waitInitAll rely on index i matching readers.get(i).
		CardReader reader = new CardReader(readers.size(), type, dataportString, param);
		readers.add(reader);
		reader.addCardReaderListener(this);
		Watches.addWatch(reader);
		return reader;
	}
		
	public CardReader getReader(DeviceType type){
		for(CardReader reader: readers){
			if(reader.devType == type){
				return reader;
			}
		}
		return null;
	}
	
	public ArrayList<CardReader> getReaders(){
		return readers;
	}
	
	public void addMonitor(){
		for(CardReader reader: readers){
			if(reader instanceof Monitorable){
				DeviceMonitor.addMonitor(reader);
			}
		}
	}
	
	public void initAll(){
		initAll(true);
	}
	
	public void initAll(final boolean showErrorMessage){
		// initResult is sized once per call; readers added after this point have no slot and would
		// break the index lookups below.
		initResult = new boolean[readers.size()];
		for(final CardReader reader: readers){
			// Each reader initialises in its own thread so a hanging device does not block the
			// others. A failed init leaves its slot false.
			new Thread("Reader Init Thread"){//each thread for each reader object => avoid hang
				public void run(){
					try{
						reader.init();
						initResult[readers.indexOf(reader)] = true;
					}catch(CardReaderException cre){
						debug.log(cre);
						if(showErrorMessage)JOptionPane.showMessageDialog(
								LookAndFeel.MAINUI, 
								"Failed to init " + reader.getDeviceType() + ".\nException : " + CardError.getMessage(cre.getErrorCode()), 
								"CardReaderManager", 
								JOptionPane.ERROR_MESSAGE);
					}
					if(initResult[readers.indexOf(reader)]){
						CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.INIT, CardEventType.NORMAL, null, null));
					}else{
						// 100001 is passed as the event type for a failed init, alongside NORMAL
						// for success.
						CardReader.fireCardActionEvent(new CardEvent(reader, TaskType.INIT, 100001, null, null));
					}
				}
			}.start();
		}
	}
	
	public boolean waitInitAll(){
		return waitInitAll(5000, true);
	}
	
	/**
	 * Runs initAll itself, so calling initAll before this starts a second round of init threads.
	 */
	public boolean waitInitAll(final long notifyDelay, boolean showErrorMessage){
		initAll(showErrorMessage);
		for(CardReader reader: readers){
			// Busy-waits in 100 ms steps until every reader reports initJobDone; a reader that
			// never sets it blocks this call forever.
			while(!reader.initJobDone){
				debug.log(8, "Waiting init for : " + reader.devType.getTag());
				try{Thread.sleep(100);}catch(Exception e){}
			}
		}
		
		// The init results are fired again after notifyDelay, by default 5000 ms, so listeners
		// registered after init still see each reader's state.
		new Thread("Reader Init Thread"){//fire the init results again after the delay
			public void run(){
				try{
					sleep(notifyDelay);
				}catch(Exception e){}
				for(int i = 0; i < initResult.length; i++){
					CardReader cr = readers.get(i);
					if(initResult[i]){
						CardReader.fireCardActionEvent(new CardEvent(cr, TaskType.INIT, CardEventType.NORMAL, null, null));
					}else{
						CardReader.fireCardActionEvent(new CardEvent(cr, TaskType.INIT, 100001, null, null));
					}
				}
			}
		}.start();
		
		// Returns true only if every reader initialised; with no readers it returns true.
		for(int i = 0; i < initResult.length; i++){
			if(!initResult[i]) return false;
		}
		
		return true;
	}
	
	public void closeAll(){
		for(CardReader reader: readers){
			try{
				reader.close();
			}catch(CardReaderException cre){
				debug.log(cre);
			}
		}
	}
	
	/**
	 * Add card reader listener.
	 * DO NOT USE, we now have the standard Java addCardReaderListener(...) 
	 */
	@Deprecated
	public void addListener(CardReaderListener listener){
		addCardReaderListener(listener);
	}
	/**
	 * Add card reader listener.
	 */
	public void addCardReaderListener(CardReaderListener listener){
		for(CardReader reader: readers){
			reader.addCardReaderListener(listener);
		}
	}
	
	/**
	 * Remove card reader listener.
	 */
	public void removeListener(CardReaderListener listener){
		for(CardReader reader: readers){
			reader.removeCardReaderListener(listener);
		}
	}
	
	/**
	 * Let this process be notified of card actions.
	 */
	public void notifyProcess(CardReaderListener process){
		notifyProcess = process;
	}
	
	/**
	 * Get last card action information performed.
	 */
	public CardInfo getLastCard(){
		return lastCard;
	}
	
	/**
	 * Check if a device type of card reader was in setting file or not.
	 * 
	 * @param readerType The device type to find.
	 * @return If it was not found, return false.
	 */
	public boolean contains(DeviceType readerType){
		for(CardReader reader: readers){
			if(reader.devType == readerType)
				return true;
		}
		return false;
	}
	

    /**
     * Get availible payment card types of the readers without error.
     * 
     * @return The available types.
     */
	public ArrayList<CardType> getAvailablePaymentTypes(){
		ArrayList<CardType> types = new ArrayList<CardType>();
		ArrayList<CardType> cardPayable = CardType.getSupportedTypes(CardSupportedAction.PAYABLE);
		for(CardReader reader: readers){
			for(CardType readerAcceptType: reader.acceptTypes){
				// A type is listed once, and only from readers whose errorBefore is false; a type
				// accepted by several readers appears if any of them is free of errors.
				if(cardPayable.contains(readerAcceptType))//1st - inside pay action list
					if(!types.contains(readerAcceptType))//2nd - not = checked
						if(!reader.errorBefore) //3rd - no error && no = detected
							types.add(readerAcceptType);
			}
		}
		return types;
	}

    /**
     * Get availible card types of the readers without error.
     * 
     * @return The available types.
     */
	public ArrayList<CardType> getAvailableTypes(){
		ArrayList<CardType> types = new ArrayList<CardType>();
		for(CardReader reader: readers){
			for(CardType readerAcceptType: reader.acceptTypes){
				if(!types.contains(readerAcceptType))
					if(!reader.errorBefore) //3rd - no error && no = detected
						types.add(readerAcceptType);
			}
		}
		return types;
	}
	
	/**
	 * No errorBefore filter
	 */
	public ArrayList<CardType> getAllAcceptTypes(){
		ArrayList<CardType> types = new ArrayList<CardType>();
		for(CardReader reader: readers){
			for(CardType readerAcceptType: reader.acceptTypes){
				if(!types.contains(readerAcceptType))//2nd - not = checked
							types.add(readerAcceptType);
			}
		}
		return types;
	}
	
	public ArrayList<CardType> getPollingTypes(){
		ArrayList<CardType> types = new ArrayList<CardType>();
		for(CardReader reader: readers){
			if(reader.getTaskType() == TaskType.POLL)
				for(CardType readerPollingType: reader.pollTheseType){
					if(!types.contains(readerPollingType))//2nd - not = checked
					{
						if(!reader.errorBefore) //3rd - no error && no = detected
							types.add(readerPollingType);
					}
				}
		}
		return types;
	}
	
	public ArrayList<CardType> getPayingTypes(){
		ArrayList<CardType> types = new ArrayList<CardType>();
		for(CardReader reader: readers){
			if(reader.getTaskType() == TaskType.PAYMENT)
				for(CardType readerPayingType: reader.pollTheseType){
					if(!types.contains(readerPayingType))//2nd - not = checked
					{
						if(!reader.errorBefore) //3rd - no error && no = detected
							types.add(readerPayingType);
					}
				}
		}
		return types;
	}
	
	/**
	 * Only remote members currently connected contribute types; the list keeps first-seen order
	 * without duplicates.
	 */
	public ArrayList<CardType> getRemoteAvailableTypes(){
		ArrayList<CardType> types = new ArrayList<CardType>();
		for(RemoteCardReader remote: remoteReaders){
			if(remote.member.isConnected()){
				for(CardType type: remote.acceptTypes){
					if(!types.contains(type)) 
						types.add(type);
				}
			}
		}
		return types;
	}
	
	public String getOctopusReaderID(){
		for(CardReader reader: readers){
			if(DeviceType.OCTOPUS_READER == reader.getDeviceType()){
				return reader.factID;
			}
		}
		return null;
	}
	
	/**
	 * Start Entry Medium task to poll card reader.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void pollEntryMedium(){
		for(CardReader reader: readers){
			if(!reader.errorBefore){
				try{
					reader.startPoll(
							CardType.getSupportedTypes(CardSupportedAction.ENTRY_MEDIUM),
							null);
				}catch(Exception e){
					debug.log(e);
				}
			}
		}
	}
	
	/**
	 * Start Entry Medium task to poll card reader, only for the given types supporting entry medium.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void pollEntryMedium(ArrayList<CardType> polltypes){
		// Works on a copy so the caller's list is not changed; entries are removed from the end so
		// indexes of unchecked entries stay valid.
		ArrayList<CardType> types = new ArrayList<CardType>(polltypes);
		for(int i = types.size() - 1; i >= 0; i--){
			if(!CardType.getSupportedTypes(CardSupportedAction.ENTRY_MEDIUM).contains(types.get(i))){
				types.remove(i);
			}
		}
		types.trimToSize();
		for(CardReader reader: readers){
			if(!reader.errorBefore){
				try{
					reader.startPoll(
							types,
							null);
				}catch(Exception e){
					debug.log(e);
				}
			}
		}
	}
	
	/**
	 * Start member record task to poll card reader.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void pollMemberRecord(){
		for(CardReader reader: readers){
			if(!reader.errorBefore){
				try{
					reader.startPoll(
							CardType.getSupportedTypes(CardSupportedAction.MEMBERSHIP_ACCESSIBLE),
							null);
				}catch(Exception e){
					debug.log(e);
				}
			}
		}
	}
	
	/**
	 * Start entry record and coupon task to poll card reader, only for the given types supporting them.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void pollEntryRecordAndCoupon(ArrayList<CardType> polltypes){
		ArrayList<CardType> types = new ArrayList<CardType>(polltypes);
		// The generic CREDITCARD type is replaced by the three card brand types so readers that
		// only know the brands still poll for it.
		if(types.contains(CardType.CREDITCARD)){
			types.remove(CardType.CREDITCARD);
			types.add(CardType.VISA_CREDITCARD);
			types.add(CardType.MASTER_CREDITCARD);
			types.add(CardType.UNION_CREDITCARD);
		}
		// A type is kept if it supports either entry record or coupon.
		for(int i = types.size() - 1; i >= 0; i--){
			if((!CardType.getSupportedTypes(CardSupportedAction.ENTRY_RECORD).contains(types.get(i)))
					&& (!CardType.getSupportedTypes(CardSupportedAction.COUPONABLE).contains(types.get(i)))){
				types.remove(i);
			}
		}
		types.trimToSize();
		for(CardReader reader: readers){
			if(!reader.errorBefore){
				try{
					reader.startPoll(
							types,
							null);
				}catch(Exception e){
					debug.log(e);
				}
			}
		}
	}
	
	/**
	 * Start entry record task to poll card reader.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void pollEntryRecord(){
		// Unlike the entry medium polls, this one also starts readers whose errorBefore is set.
		for(CardReader reader: readers){
			try{
				reader.startPoll(
						CardType.getSupportedTypes(CardSupportedAction.ENTRY_RECORD),
						null);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Start Entry Record task to poll card reader.
	 * If the card has records, poll its card types only.
	 */
	public void pollEntryRecord(CardInfo card){
		// With a card that already holds records, only those card types are polled; otherwise all
		// entry record types are polled.
		if(null != card  && card.cards.size() != 0){
			for(CardReader reader: readers){
				try{
					reader.startPoll(
							card.getCardTypes(),
							card);
				}catch(Exception e){
					debug.log(e);
				}
			}
		}else{
			for(CardReader reader: readers){
				try{
					reader.startPoll(
							CardType.getSupportedTypes(CardSupportedAction.ENTRY_RECORD),
							card);
				}catch(Exception e){
					debug.log(e);
				}
			}
		}
	}
	
	/**
	 * Start polling only for coupon.
	 */
	public void pollCoupon(){
		pollCoupon(null);
	}
	
	/**
	 * Start polling only for coupon.
	 * 
	 * If card record not null, it is set to accept multiple barcodes.
	 */
	public void pollCoupon(CardInfo card){
		if(null != card) card.setAcceptMultiBarcode(true);
		for(CardReader reader: readers){
			try{
				reader.startPoll(
						CardType.getSupportedTypes(CardSupportedAction.COUPONABLE),
						card);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Start deducting the amount from this card object.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(CardInfo card, BigDecimal amount){
		startPay(card, amount, false);
	}
	
	/**
	 * Start deducting the amount from this card object.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(CardInfo card, BigDecimal amount, boolean acceptCoupon){
		// The list returned by getCardTypes is extended in place, so coupon and payable types may
		// be added to the card's own list if it is not a copy.
		ArrayList<CardType> types = card.getCardTypes();
		if(types.size() == 0) types.addAll(CardType.getSupportedTypes(CardSupportedAction.PAYABLE));
		if(acceptCoupon) types.addAll(CardType.getSupportedTypes(CardSupportedAction.COUPONABLE));
		for(CardReader reader: readers){
			try{
				reader.startPay(types, card, amount);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Start taking the amount from a card of this type.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(CardType type, BigDecimal amount){
		startPay(type, amount, null, false);
	}
	
	/**
	 * Start taking the amount from a card of this type.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(CardType type, CardInfo card, BigDecimal amount){
		startPay(type, amount, card, false);
	}
	
	/**
	 * Start taking the amount from a card of this type.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(CardType type, BigDecimal amount, CardInfo card, boolean acceptCoupon){
		ArrayList<CardType> types = new ArrayList<CardType>();
		types.add(type);
		startPay(types, amount, card, acceptCoupon);
	}
	
	/**
	 * Start taking the amount from a card of these types.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(ArrayList<CardType> polltypes, BigDecimal amount, CardInfo card, boolean acceptCoupon){
		ArrayList<CardType> types = new ArrayList<CardType>(polltypes);
		// CREDITCARD is kept and its brand types are added once each, so readers matching either
		// form take the payment.
		for(CardType type: polltypes){
			if(type == CardType.CREDITCARD){
				if(!types.contains(CardType.VISA_CREDITCARD))   types.add(CardType.VISA_CREDITCARD);
				if(!types.contains(CardType.MASTER_CREDITCARD)) types.add(CardType.MASTER_CREDITCARD);
				if(!types.contains(CardType.UNION_CREDITCARD))  types.add(CardType.UNION_CREDITCARD);
			}
		}
		if(acceptCoupon) types.addAll(CardType.getSupportedTypes(CardSupportedAction.COUPONABLE));
		for(CardReader reader: readers){
			try{
				reader.startPay(types, card, amount);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
		
	/**
	 * Start deducting ANY payable card object.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(BigDecimal amount){
		startPay(amount, false);
	}
	
	/**
	 * Start deducting ANY payable card object.
	 * @see CardReaderListener.cardActionPerformed method
	 */
	public void startPay(BigDecimal amount, boolean acceptCoupon){
		// Types are appended to the list returned by getSupportedTypes; if that list is shared,
		// repeated calls with acceptCoupon grow it.
		ArrayList<CardType> types = CardType.getSupportedTypes(CardSupportedAction.PAYABLE);
		if(acceptCoupon) types.addAll(CardType.getSupportedTypes(CardSupportedAction.COUPONABLE));
		for(CardReader reader: readers){
			try{
				reader.startPay(types, null, amount);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Start Write task for card object.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void startWrite(CardInfo card, int mode, byte[][] data){
		for(CardReader reader: readers){
			try{
				reader.startWrite(card, mode, data);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Start Write task for card object, same as startWrite.
	 */
	public void waitWrote(CardInfo card, int mode, byte[][] data){
		for(CardReader reader: readers){
			try{
				reader.startWrite(card, mode, data);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Start Dispense task for card object.
	 * See more from this CardReaderListener.cardActionPerformed.
	 */
	public void startDispense(CardInfo card){
		for(CardReader reader: readers){
			try{
				reader.startDispense(card);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}

	/**
	 * Stop all polling task performing by all card readers.
	 */
	public void stopPoll(){
		for(CardReader reader: readers){
			// Readers in alive detect have no task to stop and are left running.
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			try{
				reader.stopPoll();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Stop all polling task performing by all card readers and wait them stop.
	 */
	public void waitStopPoll(){
		for(CardReader reader: readers){
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			try{
				// stopPoll runs on a separate thread per reader so one slow reader does not delay
				// stopping the rest.
				new Thread("Reader Stop Thread"){
					public void run(){
						reader.stopPoll();
					}
				}.start();
			}catch(Exception e){
				debug.log(e);
			}
		}
		
		// Waits until every reader is back in alive detect, repeating stopPoll every 50 ms; a
		// reader that never returns there blocks this call forever.
		for(CardReader reader: readers){
			while(reader.getTaskType() != TaskType.ALIVE_DETECT)
			try{
				Thread.sleep(50);
				if(reader.getTaskType() != TaskType.ALIVE_DETECT)
					reader.stopPoll();
			}catch(Exception e){}
		}
	}

	/**
	 * Stop all polling task performing by this card reader.
	 */
	public void stopPoll(CardReader reader){
		try{
			reader.stopPoll();
		}catch(Exception e){
			debug.log(e);
		}
	}
	
	/**
	 * Stop all polling task performing by all card readers, but except one card reader.
	 */
	public void stopPollExcept(CardReader exReader){
		for(CardReader reader: readers){
			if(reader.equals(exReader)) continue;
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			// The device paired with exReader through ticket driving or reading keeps its task,
			// since both serve the same transaction.
			if(exReader.getDevice() instanceof TicketDrivingDevice && reader.equals(((TicketDrivingDevice)exReader.getDevice()).getTicketReader())) continue;
			if(exReader.getDevice() instanceof TicketReadingDevice && reader.getDevice().equals(((TicketReadingDevice)exReader.getDevice()).getDrivingDevice())) continue;
			// An idle barcode reader, with task NULL, is not sent a stop.
			if(reader.getDeviceType() == DeviceType.BARCODE_READER){
				if(reader.getTaskType() == TaskType.NULL){
					continue;
				}
			}
			
			try{
				reader.stopPoll();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Stop all paying task performing by all card readers.
	 */
	public void stopPay(){
		for(CardReader reader: readers){
			try{
				reader.stopPay();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	
	/**
	 * Stop all paying task performing by all card readers. And wait all pay stop
	 */
	public void waitStopPay(){
		for(CardReader reader: readers){
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			try{
				reader.stopPay();
			}catch(Exception e){
				debug.log(e);
			}
		}
		
		// Same wait as waitStopPoll, but stopPay is resent every 50 ms until the reader returns to
		// alive detect.
		for(CardReader reader: readers){
			while(reader.getTaskType() != TaskType.ALIVE_DETECT)
			try{
				Thread.sleep(50);
				if(reader.getTaskType() != TaskType.ALIVE_DETECT)
					reader.stopPay();
			}catch(Exception e){}
		}
	}

	/**
	 * Stop all paying task performing by this card reader.
	 */
	public void stopPay(CardReader reader){
		try{
			reader.stopPay();
		}catch(Exception e){
			debug.log(e);
		}
	}
	
	/**
	 * Stop all paying task performing by all card readers, but except one card reader.
	 */
	public void stopPayExcept(CardReader exReader){
		for(CardReader reader: readers){
			if(reader.equals(exReader)) continue;
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			if(exReader.getDevice() instanceof TicketDrivingDevice && reader.equals(((TicketDrivingDevice)exReader.getDevice()).getTicketReader())) continue;
			if(exReader.getDevice() instanceof TicketReadingDevice && reader.getDevice().equals(((TicketReadingDevice)exReader.getDevice()).getDrivingDevice())) continue;
			if(reader.getDeviceType() == DeviceType.BARCODE_READER){
				if(reader.getTaskType() == TaskType.NULL){
					continue;
				}
			}
			
			try{
				reader.stopPay();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Stop all adding task performing by all card readers.
	 */
	public void stopAdd(){
		for(CardReader reader: readers){
			try{
				reader.stopAdd();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
		
	/**
	 * Stop all adding task performing by all card readers, but except one card reader.
	 */
	public void stopAddExcept(CardReader exReader){
		for(CardReader reader: readers){
			if(reader.equals(exReader)) continue;
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			if(exReader.getDevice() instanceof TicketDrivingDevice && reader.equals(((TicketDrivingDevice)exReader.getDevice()).getTicketReader())) continue;
			if(exReader.getDevice() instanceof TicketReadingDevice && reader.getDevice().equals(((TicketReadingDevice)exReader.getDevice()).getDrivingDevice())) continue;
			if(reader.getDeviceType() == DeviceType.BARCODE_READER){
				if(reader.getTaskType() == TaskType.NULL){
					continue;
				}
			}
			
			try{
				reader.stopAdd();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}

	/**
	 * Stop all dispense task performing by all card readers.
	 */
	public void stopDispense(){
		for(CardReader reader: readers){
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			try{
				reader.stopDispense();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Stop all dispense task performing by all card readers and wait them stop.
	 */
	public void waitStopDispense(){
		for(CardReader reader: readers){
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			try{
				new Thread("Reader Stop Thread"){
					public void run(){
						reader.stopDispense();
					}
				}.start();
			}catch(Exception e){
				debug.log(e);
			}
		}
		
		for(CardReader reader: readers){
			while(reader.getTaskType() != TaskType.ALIVE_DETECT)
			try{
				Thread.sleep(50);
				if(reader.getTaskType() != TaskType.ALIVE_DETECT)
					reader.stopDispense();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Stop all dispense task performing by this card reader.
	 */
	public void stopDispense(CardReader reader){
		try{
			reader.stopDispense();
		}catch(Exception e){
			debug.log(e);
		}
	}
	
	/**
	 * Stop all dispense task performing by all card readers, but except one card reader.
	 */
	public void stopDispenseExcept(CardReader exReader){
		for(CardReader reader: readers){
			if(reader.equals(exReader)) continue;
			if(reader.getTaskType() == TaskType.ALIVE_DETECT) continue;
			if(exReader.getDevice() instanceof TicketDrivingDevice && reader.equals(((TicketDrivingDevice)exReader.getDevice()).getTicketReader())) continue;
			if(exReader.getDevice() instanceof TicketReadingDevice && reader.getDevice().equals(((TicketReadingDevice)exReader.getDevice()).getDrivingDevice())) continue;
			if(reader.getDeviceType() == DeviceType.BARCODE_READER){
				if(reader.getTaskType() == TaskType.NULL){
					continue;
				}
			}
			
			try{
				reader.stopDispense();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Run the day end job of each payment / value add reader in its own thread.
	 */
	public void dayEndJob(){
		for(CardReader reader: readers){	
			// Only readers whose device is a payment or value add device run the day end job; the
			// rest are skipped.
			if(!(reader.getDevice() instanceof CardPaymentDevice) && !(reader.getDevice() instanceof CardValueAddDevice)) continue;
			try{
				new Thread("Reader DayEnd Thread"){
					public void run(){
						reader.dayEndJob();
					}
				}.start();
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Run the day end job of each payment / value add reader in its own thread,
	 * then wait each of them up to the timeout.
	 */
	public void waitDayEndJob(long timeout){
		ArrayList<Thread> threads = new ArrayList<Thread>();
		for(CardReader reader: readers){
			if(!(reader.getDevice() instanceof CardPaymentDevice) && !(reader.getDevice() instanceof CardValueAddDevice)) continue;
			
			try{
				Thread thread = new Thread("Reader DayEnd Thread"){
					public void run(){
						reader.dayEndJob();
					}
				};
				threads.add(thread);
				thread.start();
			}catch(Exception e){
				debug.log(e);
			}
		}
		
		// Each thread is joined for up to timeout in turn, so the total wait can reach timeout
		// times the number of threads; threads still running afterwards keep running.
		for(Thread thread: threads){
			try{
				thread.join(timeout);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	/**
	 * Eject barcode of this reader. 
	 */
	@Deprecated
	public void ejectBarcode(CardReader bcReader){
		for(CardReader reader: readers){
			if(!reader.equals(bcReader)) continue;
			try{
				reader.eject();
			}catch(Exception e){
				debug.log(e);
				continue;
			}
			break;
		}
	}
	
	/**
	 * Eject card of this reader. 
	 */
	public void ejectCard(CardReader bcReader){
		// Only a reader held in this manager is ejected; if eject throws, the search goes on,
		// though no later reader can equal the same one.
		for(CardReader reader: readers){
			if(!reader.equals(bcReader)) continue;
			try{
				reader.eject();
			}catch(Exception e){
				debug.log(e);
				continue;
			}
			break;
		}
	}
	
	/**
	 * Capture barcode of this reader.
	 */
	@Deprecated
	public void receiveBarcode(CardReader bcReader){
		for(CardReader reader: readers){
			if(!reader.equals(bcReader)) continue;
			try{
				reader.capture();
			}catch(Exception e){
				debug.log(e);
				continue;
			}
			break;
		}
	}
	
	/**
	 * The universal card receiver in this Manager <p>
	 * Capture barcode/card of this reader.
	 */
	public void receiveCard(CardReader crReader){
		for(CardReader reader: readers){
			if(!reader.equals(crReader)) continue;
			try{
				reader.capture();
			}catch(Exception e){
				debug.log(e);
				continue;
			}
			break;
		}
	}

	/**
	 * The universal card receiver in this Manager <p>
	 * Capture barcode/card of this reader, stopping the readers before it until they are back to alive detect.
	 */
	public void waitReceiveCard(CardReader crReader){
		// Readers before crReader in the list are stopped and waited on until they reach alive
		// detect; the capture itself returns at once. If capture fails, that reader is also waited
		// on.
		for(CardReader reader: readers){
			if(reader.equals(crReader)){
				try{
					reader.capture();
					return;
				}catch(Exception e){
					debug.log(e);
				}
			}

			// Blocks until the reader reaches alive detect, so a stuck reader hangs this call.
			while(reader.getTaskType() != TaskType.ALIVE_DETECT)
			try{
				Thread.sleep(50);
				if(reader.getTaskType() != TaskType.ALIVE_DETECT)
					reader.stopPoll();
			}catch(Exception e){}
		}
	}
	
	/**
	 * Capture barcode of the last action reader.
	 */
	@Deprecated
	public void receiveBarcode(){
		if(null != lastCardReader)
			receiveCard(lastCardReader);
	}
	
    /**
     * The universal card receiver in this Manager <p>
	 * Capture barcode/card of the last action reader.
     */
	public void receiveCard(){
		if(null != lastCardReader)
			receiveCard(lastCardReader);
	}

	/**
	 * The universal card receiver in this Manager <p>
	 * Capture barcode/card of the last action reader and wait.
	 */
	public void waitReceiveCard(){
		if(null != lastCardReader)
			waitReceiveCard(lastCardReader);
	}
	
	@Override
	public void cardActionPerformed(CardEvent ce) {
		// lastCard keeps the last non-null card, while lastCardReader follows every event, even
		// ones without a card.
		if(null != ce.card){
			lastCard = ce.card;
		}
		lastCardReader = ce.reader;	

		switch(ce.eventType){
			// One reader is enough for a transaction, so once a reader starts polling, polls, pays
			// or adds, the same task is stopped on the other readers.
			case POLLING://1 transaction 1 reader is enough
				stopPollExcept(ce.reader);
				break;
			case POLLED:
				stopPollExcept(ce.reader);
				break;
			case PAID://1 transaction 1 reader is enough
				stopPayExcept(ce.reader);
				break;
			case ADDED://1 transaction 1 reader is enough
				stopAddExcept(ce.reader);
				break;
		}
		
		// Errors from the notified process are logged so they do not reach the reader that fired
		// the event.
		if(null != notifyProcess){
			try{
				notifyProcess.cardActionPerformed(ce);
			}catch(Exception e){
				debug.log(e);
			}
		}
	}
	
	@Override
	public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
		switch(cmd){
		case CARD_READER_AVAILABLE_TYPE_QUERY:
		case CARD_READER_OCTOPUS_ID_QUERY:
		case CARD_READER_OCTOPUS_ID_CHANGED:
			return true;
		}
		return false;
	}

	@Override
	public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		String result = "";
		switch(cmd){
		case CARD_READER_AVAILABLE_TYPE_QUERY:
			ArrayList<CardType> acceptTypes = getAvailableTypes();
			for(int i = 0; i < acceptTypes.size(); i++){
				if( i != 0 ) result += FieldNetMessage.FIELD_SEPARATOR;
				// Card types are sent as their enum ordinals, so both ends must share the same
				// CardType order.
				result += "" + acceptTypes.get(i).ordinal();
			}
			fromMember.replyResult(message, result);
			break;
		case CARD_READER_OCTOPUS_ID_QUERY:
			String id = getOctopusReaderID();
			// An empty reply means no Octopus reader is present.
			if(null == id){
				fromMember.replyResult(message, "");
			}else{
				fromMember.replyResult(message, id);
			}
			break;
		case CARD_READER_OCTOPUS_ID_CHANGED:
			RemoteCardReader remoteChoosen = null;
			// A remote reader entry is created the first time a member reports, and reused for
			// later messages from that member.
			for(RemoteCardReader remote: remoteReaders){
				if(remote.member.equals(fromMember)){
					remoteChoosen = remote;
					break;
				}
			}
			if(null == remoteChoosen){
				remoteChoosen = new RemoteCardReader(fromMember);
				remoteReaders.add(remoteChoosen);
			}
			// cmdPara[0] must be present; an empty parameter array throws here.
			remoteChoosen.setOctopusId(cmdPara[0]);
			break;
		}
		
	}

	public boolean acceptResult(FieldNetMember fromMember, FieldNetCommand cmd) {
		switch(cmd){
		case CARD_READER_AVAILABLE_TYPE_QUERY:
		case CARD_READER_OCTOPUS_ID_QUERY:
			return true;
		}
		return false;
	}

	@Override
	public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		RemoteCardReader remoteChoosen = null;
		for(RemoteCardReader remote: remoteReaders){
			if(remote.member.equals(fromMember)){
				remoteChoosen = remote;
				break;
			}
		}
		if(null == remoteChoosen){
			remoteChoosen = new RemoteCardReader(fromMember);
			remoteReaders.add(remoteChoosen);
		}
		
		switch(cmd){
		case CARD_READER_AVAILABLE_TYPE_QUERY:
			remoteChoosen.setAcceptTypes(cmdPara[0]);
			// A remote offering Octopus with no known reader id is asked for it after a 500 ms
			// pause; the pause runs on the thread delivering the result.
			if(remoteChoosen.acceptTypes.contains(CardType.OCTOPUS) && null == remoteChoosen.octopusReaderId){
				try{Thread.sleep(500);}catch(Exception e){}
				fromMember.sendCommand(FieldNetCommand.CARD_READER_OCTOPUS_ID_QUERY);
			}
			break;
		case CARD_READER_OCTOPUS_ID_QUERY:
			remoteChoosen.setOctopusId(cmdPara[0]);
			break;
		}
	}

	public static void main(String[] args){
		try{
			LookAndFeel.setDefault();
			DebugItem.CARD.setLevel(9);
			DebugItem.CARD.setLogLevel(9);
			Debug.setLogFile("card");
			CardReader.enableTrayIcon();
			IOBoard iob = null;
			final CardReaderManager crm = new CardReaderManager(iob);
			DeviceMonitor.enableTrayIcon();
			Watches watch = Watches.commonWatches();
			watch.enableTrayIcon();
			ThreadTracer.enableTrayIcon();
			crm.notifyProcess(new CardReaderListener(){
				public void cardActionPerformed(CardEvent ce) {//processor
					System.out.println(ce.eventType);
					switch(ce.eventType){
						case POLLING:
							break;
						case POLLED:
							// Test run: stops polling as soon as a card is polled, and after a
							// payment restarts the entry record poll three seconds later.
							ce.reader.stopPoll();
							break;
						case PAID:
						case TAKEN:
							try{
								Thread.sleep(3000);
							}catch(Exception e){}
							crm.pollEntryRecord();
							break;
						case DISPENSED:
							// Only a successful capture starts the next dispense, one second
							// later.
							if(ce.reader.capture()){
								try{
									Thread.sleep(1000);
								}catch(Exception e){}
								crm.startDispense(null);
							}
							break;
					}
				}
			});
			crm.addMonitor();
			crm.waitInitAll();//init all card readers
			
			try{Thread.sleep(5000);}catch(Exception e){}

			crm.pollEntryRecord();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
