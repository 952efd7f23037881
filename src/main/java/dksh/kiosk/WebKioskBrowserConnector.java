/*
 * Connects the kiosk to browser pages over a WebSocket server. The send and show methods turn
 * card, coupon, error and status data into "ACTION::name::value" text commands and push each one
 * to every connected WebKioskCardReaderService client. A client is dropped when a send to it
 * throws IOException. Incoming frames reach webSocketFrameReceived, which reads a
 * WebScreenClientAction prefix and hands CLOSE, SYNC and CTRL requests (poll, pay, stop, capture,
 * print) to the kiosk. Every request goes to service when it is non-null and to kiosk otherwise.
 * start must be called to init the server after construction.
 */
package dksh.kiosk;

import dksh.ServicesPortRegister;
import dksh.card.CardInfo;
import dksh.card.CardType;
import dksh.card.SNBCoupon;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.printer.PrintObject;
import dksh.util.StringTool;
import dksh.util.VM;
import dksh.web.HttpServer;
import dksh.web.HttpService;
import dksh.web.WebSocketFrame;
import dksh.web.WebSocketListener;
import dksh.webscreen.WebScreenAction;
import dksh.webscreen.WebScreenClientAction;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;

public class WebKioskBrowserConnector implements WebSocketListener{
	
	final WebKiosk kiosk;
	/**
	 * Final and set to null by the only constructor, so every "null != service" branch falls
	 * through to kiosk.
	 */
	final WebKiosk service;
	HttpServer webSocketServer;
	
	Debug debug = new Debug(DebugItem.GENERAL, "Browser Conn.");
	
	/**
	 * Uptime in milliseconds of the most recent incoming frame, including connection-open frames.
	 */
	long lastData = VM.upMillis();

	public WebKioskBrowserConnector(WebKiosk kiosk) throws Exception{
		this.kiosk = kiosk;
		this.service = null;
		// The registered WebKioskCardReaderService acts as the prototype whose serve creates one
		// instance per connection; the send loops pick clients out by that type.
		webSocketServer = new HttpServer(ServicesPortRegister.WEB_SOCKET.getPort());
		webSocketServer.setCharset("UTF-8");
		webSocketServer.registerServiceProvider(new WebKioskCardReaderService(webSocketServer));
		webSocketServer.addWebSocketListener(this);
	}
	
	public void start(){
		webSocketServer.init();
	}
	
	public void sendCard(CardType type, String card, String readerId){
		// Defaults remains to "-" and addInfo to "", then the longer overload defaults both
		// last-add fields to "-".
		sendCard(type, card, readerId, "-", "");
	}
	
	public void sendCard(CardType type, String card, String readerId, String remains, String addInfo){
		sendCard(type, card, readerId, remains, addInfo, "-", "-");
	}

	public void sendCard(CardType type, String card, String readerId, String remains, String addInfo, String lastAddType, String lastAddDate){
		// A null card is sent as an empty value rather than the text "null"; the other arguments
		// are not defaulted and would be concatenated as "null".
		if(null == card){
			card = "";
		}
		// Seven VALUE commands in a fixed order, the card type sent as its enum ordinal; e.g. card
		// "123" gives VALUE + "::card::123".
		String[] webScreenCommands = new String[]{
     		WebScreenAction.VALUE + "::" + "cardtype" + "::" + type.ordinal() ,
     		WebScreenAction.VALUE + "::" + "card" + "::" + card ,
     		WebScreenAction.VALUE + "::" + "remain" + "::" + remains ,
     		WebScreenAction.VALUE + "::" + "addinfo" + "::" + addInfo ,
     		WebScreenAction.VALUE + "::" + "readerid" + "::" + readerId ,
     		WebScreenAction.VALUE + "::" + "lastaddtype" + "::" + lastAddType ,
     		WebScreenAction.VALUE + "::" + "lastadddate" + "::" + lastAddDate ,
     	};
		
		debug.log(3, "SendCard : " + card + " (" + type.getTag() + ")");
      	
     	// Command-major order: every client gets the first command before any client gets the
     	// second. A client removed after a failed send is skipped by later passes.
     	for(String webScreenCommand : webScreenCommands){
	     	for(HttpService client  : webSocketServer.getClients()){
	     		if(client instanceof WebKioskCardReaderService){
	     			try {
						((WebKioskCardReaderService)client).send(1, webScreenCommand);
					} catch (IOException ioe) {
						webSocketServer.removeClient(client);
					}
	     		}
	     	}
     	}
	}
	

	public void sendSNBCoupon(SNBCoupon coupon){
		// The card type is always SNBCOUPON, and the used and expired flags are sent as "1" or
		// "0".
		String[] webScreenCommands = new String[]{
	     		WebScreenAction.VALUE + "::" + "cardtype" + "::" + CardType.SNBCOUPON.ordinal() ,
	     		WebScreenAction.VALUE + "::" + "card" + "::" + coupon.getTextID() ,
	     		WebScreenAction.VALUE + "::" + "cpvalue" + "::" + coupon.getCouponValue() ,
	     		WebScreenAction.VALUE + "::" + "cpused" + "::" + (coupon.isUsed() ? "1" : "0") ,
	     		WebScreenAction.VALUE + "::" + "cpexpired" + "::" + (coupon.isExpired() ? "1" : "0") ,
	     		WebScreenAction.VALUE + "::" + "cpfac" + "::" + coupon.getFac() ,
	     		WebScreenAction.VALUE + "::" + "cpfackey" + "::" + coupon.getFacKey() ,
	     	};
			
			debug.log(3, "SendSNBCoupon : " + coupon.getTextID() + " (" + CardType.SNBCOUPON.getTag() + ")");
	      	
	     	for(String webScreenCommand : webScreenCommands){
		     	for(HttpService client  : webSocketServer.getClients()){
		     		if(client instanceof WebKioskCardReaderService){
		     			try {
							((WebKioskCardReaderService)client).send(1, webScreenCommand);
						} catch (IOException ioe) {
							webSocketServer.removeClient(client);
						}
		     		}
		     	}
	     	}
		}
	
	public void sendCardError(CardType type, String error){
		if(null == error){
			error = "";
		}
		// The card type and the error go out in two separate passes over the clients, the type
		// first.
		String webScreenCommand1 = WebScreenAction.VALUE + "::" + "cardtype" + "::" + type.ordinal();
     	String webScreenCommand2 = WebScreenAction.VALUE + "::" + "error" + "::" + error;
     	
     	debug.log("SendError : " + error + " (" + type.getTag() + ")");
     	
     	for(HttpService client  : webSocketServer.getClients()){
     		if(client instanceof WebKioskCardReaderService){
     			try {
					((WebKioskCardReaderService)client).send(1, webScreenCommand1);
				} catch (IOException ioe) {
					webSocketServer.removeClient(client);
				}
     		}
     	}
     	
     	for(HttpService client  : webSocketServer.getClients()){
     		if(client instanceof WebKioskCardReaderService){
     			try {
					((WebKioskCardReaderService)client).send(1, webScreenCommand2);
				} catch (IOException ioe) {
					webSocketServer.removeClient(client);
				}
     		}
     	}
	}
	
	public void sendCardError(CardType type, String error, String card, String readerId, String remains, String addInfo){
		if(null == error){
			error = "";
		}
		// Unlike the three-argument form, card, remains and addInfo are not defaulted here, and
		// the last-add fields are not sent.
		String[] webScreenCommands = new String[]{
	     		WebScreenAction.VALUE + "::" + "cardtype" + "::" + type.ordinal() ,
	     		WebScreenAction.VALUE + "::" + "card" + "::" + card ,
	     		WebScreenAction.VALUE + "::" + "remain" + "::" + remains ,
	     		WebScreenAction.VALUE + "::" + "addinfo" + "::" + addInfo ,
	     		WebScreenAction.VALUE + "::" + "readerid" + "::" + readerId ,
	     		WebScreenAction.VALUE + "::" + "error" + "::" + error ,
	     	};
      	
		debug.log("SendError : " + error + " (" + type.getTag() + " , " + card + ")");
      	
      	for(String webScreenCommand : webScreenCommands){
	     	for(HttpService client  : webSocketServer.getClients()){
	     		if(client instanceof WebKioskCardReaderService){
	     			try {
						((WebKioskCardReaderService)client).send(1, webScreenCommand);
					} catch (IOException ioe) {
						webSocketServer.removeClient(client);
					}
	     		}
	     	}
      	}
	}
	
	public void sendClick(String item){
     	// A CLICK command has only the item after the action prefix, with no value part.
     	String webScreenCommand = WebScreenAction.CLICK + "::" + item;
     	
     	debug.log(3, "SendClick : " + item);
     	
     	for(HttpService client  : webSocketServer.getClients()){
     		if(client instanceof WebKioskCardReaderService){
     			try {
					((WebKioskCardReaderService)client).send(1, webScreenCommand);
				} catch (IOException ioe) {
					webSocketServer.removeClient(client);
				}
     		}
     	}
	}
	
	public void showOctopusMps(boolean exist){
		// Shows or hides the page element named OctopusUploadError.
		String webScreenCommand = (exist ? WebScreenAction.SHOW : WebScreenAction.HIDE) + "::" + "OctopusUploadError";
		
		debug.log(8, "showOctopusMps : " + exist);
		
		for(HttpService client : webSocketServer.getClients()){
     		if(client instanceof WebKioskCardReaderService){
     			try {
					((WebKioskCardReaderService)client).send(1, webScreenCommand);
				} catch (IOException ioe) {
					webSocketServer.removeClient(client);
				}
     		}
     	}
	} 
	
	public void showOctopusBlacklist(boolean outdated){
		// Shows or hides the page element named OctopusBlacklistError.
		String webScreenCommand = (outdated ? WebScreenAction.SHOW : WebScreenAction.HIDE) + "::" + "OctopusBlacklistError";
		
		debug.log(8, "showOctopusBlacklist : " + outdated);
		
		for(HttpService client : webSocketServer.getClients()){
     		if(client instanceof WebKioskCardReaderService){
     			try {
					((WebKioskCardReaderService)client).send(1, webScreenCommand);
				} catch (IOException ioe) {
					webSocketServer.removeClient(client);
				}
     		}
     	}
	}
	
	@Override
	public synchronized void webSocketFrameReceived(WebSocketFrame frame) {
		lastData = VM.upMillis();
		
		// Connection-open frames only refresh lastData and are not parsed as commands.
		if("Connection Open".equals(frame.getOpType())){
			return;
		}
		
		WebScreenClientAction action = null;
		String frameString = null;
		
		if(null != frame && null != (frameString = frame.getString())){
			// The first action whose text plus "::" starts the frame is chosen and the prefix is
			// cut off; e.g. "CTRL::startpoll?A&B" becomes "startpoll?A&B", if the action prints as
			// CTRL.
			for(WebScreenClientAction clientAction : WebScreenClientAction.values()){
				if(frameString.startsWith(clientAction + "::")){
					action = clientAction;
					frameString = frameString.substring(frameString.indexOf(clientAction + "::") + (clientAction + "::").length());
					break;
				}
			}
			debug.log(8, "Comm", "Rx", "Frame Action : " + action);
			debug.log(8, "Comm", "Rx", "Frame String : " + frameString);
			if(null == action){
				debug.log(8, "Comm", "Err", "Unknown action : " + frame.getString());
				return;
			}
			
			try{
				// Only CLOSE, SYNC and CTRL do anything; other recognised actions fall through.
				switch(action){
				case CLOSE:
					frame.getService().close();
					break;
				case SYNC:				
					// SYNC resends the stored MPS and blacklist flags, so a page that just
					// connected shows the current error banners.
					if(null != service){
						showOctopusMps(service.lastMps);
						showOctopusBlacklist(service.lastBlk);
						
					}else{
						
						showOctopusMps(kiosk.lastMps);
						showOctopusBlacklist(kiosk.lastBlk);
					
					}
					break;
				case CTRL:
					// Sub-commands are matched case-insensitively by prefix. Poll types come after
					// "?" and are split on "&", with unknown names and duplicates dropped. If no
					// type is recognised, no poll starts. Without "?", startPoll gets null.
					if (frameString.toLowerCase().startsWith("startpoll")) {
						debug.log(3, "StartPoll : frame = " + frameString);
						if (frameString.contains("?")) {
							String[] types = frameString.substring(frameString.indexOf("?") + 1).split("&");
							ArrayList<CardType> pollTypes = new ArrayList<CardType>();
							for (String t : types) {
								CardType type = CardType.getEnum(t);
								if (null != type && !pollTypes.contains(type)) {
									pollTypes.add(type);
								}
							}

							if (pollTypes.size() > 0) {
								if(null != service){
									service.startPoll(pollTypes);
								}else{
									kiosk.startPoll(pollTypes);
								}
							}

						} else {
							if(null != service){
								service.startPoll(null);
							}else{
								kiosk.startPoll(null);
							}
						}
					
					} else if(frameString.toLowerCase().startsWith("startpay")){
						debug.log(3, "StartPay : frame = " + frameString);
						if(frameString.contains("?")){
							CardInfo card = null;
							// The first query parameter is the amount, e.g. "startpay?12.50&X"
							// gives 12.50. A non-numeric amount throws, and the outer catch closes
							// the connection. Without "?", nothing is started.
							BigDecimal amount = new BigDecimal(frameString.substring(frameString.indexOf("?") + 1).split("&")[0]);
							String[] types = frameString.substring(frameString.indexOf("?") + 1).split("&");
							ArrayList<CardType> payTypes = new ArrayList<CardType>();
							// Starts at index 1 to skip the amount. Parameters containing "="
							// other than octai= are ignored.
							for(int i = 1;i < types.length; ++i){
								if(types[i].contains("=")){
									if(types[i].startsWith("octai=")){
										try{
											String receipt = types[i].substring("octai=".length());
											// The receipt text is fitted to four characters by
											// StringTool, and six '0' characters are appended
											// before being passed as Octopus service info. A
											// failure here is logged and leaves card null.
											String aiData = StringTool.adjustLength(receipt, 4, "head", "0");
											aiData += "000000";
											card = new CardInfo();
											card.setOctopusServiceInfo(aiData, "A");
										}catch(Exception e){
											debug.log(e);
										}
									}
								}else{
									CardType type = CardType.getEnum(types[i]);
									if(null != type && !payTypes.contains(type)){
										payTypes.add(type);
									}
								}
							}
							// An empty type list is passed on as null rather than as an empty
							// list.
							if(payTypes.size() > 0){
								if(null != service){
									service.startPay(payTypes, amount, card);
								}else{
									kiosk.startPay(payTypes, amount, card);
								}
							}else{
								if(null != service){
									service.startPay(null, amount, card);
								}else{
									kiosk.startPay(null, amount, card);
								}
							}
						}
					
					}else if (frameString.toLowerCase().startsWith("stoppoll")) {
						debug.log(3, "StopPoll : frame = " + frameString);
						if(null != service){
							service.stopPoll();
						}else{
							kiosk.stopPoll();
						}
					
					} else if (frameString.toLowerCase().startsWith("capture")) {
						debug.log(3, "Capture : frame = " + frameString);
						// If a coupon is held, two bytes of its first track are overwritten and
						// the track data is written back with 11. Otherwise the readers wait to
						// receive a card. couponWriteCompleted is cleared before the write begins.
						if(null != service){
							if(null != service.snbCoupon && null != service.snbCoupon.getSNBCoupon()){
								debug.log(3, "Write and Capture : frame = " + frameString);
								try{
									byte[][] data = service.snbCoupon.getSNBCoupon().getTrackData();
									data[0][31] = '1';
									data[0][34] = '3';
									service.couponWriteCompleted = false;
									// The service path checks getReaders for null, while the kiosk
									// path below calls kiosk.readers directly.
									if(null != service.getReaders()){
										service.getReaders().startWrite(service.snbCoupon, 11, data);
									}
								}catch(Exception e){
									Debug.setLog(DebugItem.GENERAL, e);
								}
	
							}else{
								debug.log(3, "Capture : frame = " + frameString);
								if(null != service.getReaders()){
									service.getReaders().waitReceiveCard();
								}
							}
						}else{
							if(null != kiosk.snbCoupon && null != kiosk.snbCoupon.getSNBCoupon()){
								debug.log(3, "Write and Capture : frame = " + frameString);
								
								try{
									byte[][] data = kiosk.snbCoupon.getSNBCoupon().getTrackData();
									data[0][31] = '1';
									data[0][34] = '3';
									kiosk.couponWriteCompleted = false;
									kiosk.readers.startWrite(kiosk.snbCoupon, 11, data);
								}catch(Exception e){
									Debug.setLog(DebugItem.GENERAL, e);
								}
								
							}else{
								debug.log(3, "Capture : frame = " + frameString);
								kiosk.readers.waitReceiveCard();
							}
						}
						
					} else if(frameString.toLowerCase().startsWith("print=")) {
						
						// Printing always uses kiosk.printer, even when service is set.
						if(null != kiosk.printer){
							debug.log(3, "Print : frame = " + frameString);
							try{
								// Frame form "print=NAME?[S]t=a&[V]n=1.5&[C]c=x": paras[0] carries
								// the print object name after '=', and each later part is one
								// typed variable.
								String[] paras = frameString.split("\\?|\\&");
								if(paras.length >= 1){
									PrintObject object = new PrintObject(paras[0].substring(paras[0].indexOf("=") + 1));
									debug.log("Print Object : " + paras[0].substring(paras[0].indexOf("=") + 1));
									
									for(int i = 1;i < paras.length;++i){
										// Parts without "[", "]" and "=" are skipped, as are type
										// letters other than S, V or C, which are matched
										// case-insensitively.
										if(paras[i].contains("[") && paras[i].contains("]") && paras[i].contains("=")){
											
											String type = paras[i].substring(paras[i].indexOf("[") + 1, paras[i].indexOf("]"));
											String title = paras[i].substring(paras[i].indexOf("]") + 1, paras[i].indexOf("="));
											// Only "%20" is decoded, to a space; other percent
											// escapes stay as they are.
											String content = paras[i].substring(paras[i].indexOf("=") + 1).replaceAll("%20", " ");
											if("S".equals(type.toUpperCase())){
												object.setStringVariable(title, content);
											}else if("V".equals(type.toUpperCase())){
												try{
													object.setValueVariable(title, Double.parseDouble(content));
												}catch(Exception e){
													debug.log(e);
													// A V value that does not parse as a double is
													// logged and set to -1.0 so the variable still
													// exists.
													object.setValueVariable(title, -1.0);
												}
											}else if("C".equals(type.toUpperCase())){
												object.setCodeVariable(title, content);
											}
											
										}
									}
									
									object.sendToPrinter(kiosk.printer);
								}
							}catch(Exception e){
								debug.log(e);
							}
						}else{
							debug.log(3, "Print (No pinter) : frame = " + frameString);
						}
					
					}
					
					break;
				}
				
			}catch(Exception ioe){
				frame.getService().close();
			}

		}else{
			// Reached when the frame carries no text payload.
			debug.log(8, "Comm", "Err", "Trash frame received");
		}

	}
}
