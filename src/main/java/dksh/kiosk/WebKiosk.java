/*
 * Runs a card-reading kiosk that passes card reader events to a browser page and keeps Octopus
 * data files in step with a server. WebKiosk listens to a CardReaderManager and turns each
 * CardEvent into connector calls that send card details and then a named click event; startPoll,
 * stopPoll and startPay drive the readers from the other side. After start, a background thread
 * uploads pending MPS files and refreshes blacklist data files, either by REST calls to the
 * auto-sync address or by running a local batch file. ApiResult turns every HTTP reply into a
 * status and a message. main parses the arguments, sets the auto-sync address before start, then
 * launches a batch file.
 */
package dksh.kiosk;

import dksh.DeviceType;
import dksh.card.CardEvent;
import dksh.card.CardInfo;
import dksh.card.CardReader;
import dksh.card.CardReaderListener;
import dksh.card.CardReaderManager;
import dksh.card.CardReaderPath;
import dksh.card.CardType;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.LookAndFeel;
import dksh.printer.Printer;
import dksh.sound.OctopusSound;
import dksh.util.FileOperation;
import dksh.util.SysTray;
import dksh.util.TaskScheduler;
import dksh.util.UtilConstants;
import dksh.util.VM;
import dksh.util.Version;
import dksh.util.Watchable;
import dksh.util.Watches;
import dksh.util.json.JSONArray;
import dksh.util.json.JSONCheck;
import dksh.util.json.JSONObject;
import dksh.web.HttpServer;
import dksh.web.RestCall;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class WebKiosk implements CardReaderListener, Watchable
{
	/**
	 * Process started from batch\WebKiosk.bat by main; the tray Exit action destroys it if it was
	 * started.
	 */
	static Process p;

	/**
	 * Batch file used for MPS upload and download refresh only when no auto-sync address is set.
	 */
	private static final File ftp_upload = new File("c:\\rwl", "SFTP_UPLOAD.bat");
	/**
	 * Value of VM.upMillis() at the last download refresh; -1 means no refresh has run yet, so the
	 * first pass always refreshes.
	 */
	private long lastFtpExchange = -1;
	CardReaderManager readers;
	Printer printer;
	CardInfo snbCoupon = null;
	boolean couponWriteCompleted = false;
	WebKioskBrowserConnector connector;
	/**
	 * Upper-cased by the constructor; the MIFARE branch of cardActionPerformed compares it with
	 * "PMS3000", "S&B" and "SNB".
	 */
	String sysType = "PMS3000";  // "S&B"
	/**
	 * Stays true until start has waited for every reader, so NORMAL events during reader setup do
	 * not restart polling.
	 */
	boolean initing = true;
	boolean polling = false;
	boolean lastMps = false;
	boolean lastBlk = false;
	Debug debug;
	String autoSyncDBApi = "";

	/**
	 * An argument of "snb" becomes "SNB" here. A printer that fails to build is logged and left
	 * null, so the kiosk still runs without printing.
	 */
	public WebKiosk(String sysType, DeviceType printetType) throws Exception
	{
		debug = new Debug(DebugItem.GENERAL, "WebKiosk");
		this.sysType = sysType.toUpperCase();
		Debug.setLog("Version : " + Version.getVersion("dksh/kiosk"));
		Debug.setLog("System Type : " + this.sysType);

		// create card reader manager
		readers = new CardReaderManager();
		// Registers this kiosk so that every reader event reaches cardActionPerformed.
		readers.addCardReaderListener(this);

		// create connector
		connector = new WebKioskBrowserConnector(this);

		// create printer
		if (null != printetType)
		{
			try
			{
				printer = new Printer(printetType);
				Watches.addWatch(printer);
			}
			catch (Exception ex)
			{
				debug.log(ex);
			}
		}
	}

	public CardReaderManager getReaders()
	{
		return readers;
	}

	public WebKioskBrowserConnector getConnector()
	{
		return connector;
	}
	
	public void setAutoSyncDB(String ipAndPort)
	{
		autoSyncDBApi = "http://" + ipAndPort;
	}

	/**
	 * The connector starts before the readers finish initialising; initing is cleared only after
	 * waitInitAll returns. The file thread is created only when an Octopus reader is present.
	 */
	public void start()
	{
		SysTray.setTitle("WebKiosk (" + Version.getVersion("dksh/kiosk") + ")");
		connector.start();
		readers.waitInitAll();
		initing = false;

		// auto update Octopus files checking thread
		if (readers.contains(DeviceType.OCTOPUS_READER))
		{
			new Thread("Octopus Files Checking Thread")
			{
				// The first check runs after 1 second; later passes wait 60 seconds when the
				// upload directory exists and 30 seconds when it does not.
				int sleepTime = 1000;

				public void run()
				{
					while (true)
					{
						try
						{
							sleep(sleepTime);

							// look for pending MPS files in the upload directory
							if (CardReaderPath.OCTOPUS_UPLOAD.exists())
							{
								boolean mpsFound = false;
								File[] files = CardReaderPath.OCTOPUS_UPLOAD.listFiles();
								// Only the first MPS file found is handled on each pass, because
								// of the break below; other files wait for later passes, one per
								// 60-second cycle.
								for (File file : files)
								{
									if (file.isDirectory()) continue;

									if (file.getName().startsWith("MPS."))
									{
										mpsFound = true;

										// With an auto-sync address the file is posted directly;
										// otherwise the batch file is run and its exit is not
										// awaited.
										if (!"".equals(autoSyncDBApi))
											uploadMPS(file);
										else if (ftp_upload.exists())
										{
											try
											{
												Runtime.getRuntime().exec("\"" + ftp_upload.getAbsolutePath() + "\"");
											}
											catch (Exception ex)
											{
											}
										}

										break;
									}
								}

								sleepTime = 60000;
								lastMps = mpsFound;
								// Tells the browser page whether an MPS file was pending on this
								// pass.
								connector.showOctopusMps(lastMps);
							}
							else
							{
								// no upload directory: report MPS as present
								lastMps = true;
								connector.showOctopusMps(lastMps);
								sleepTime = 30000;
							}

							// refresh the download directory at most once an hour
							if (CardReaderPath.OCTOPUS_DOWNLOAD.exists())
							{
								if (!"".equals(autoSyncDBApi))
								{
									// Refreshes at most once per 3600000 ms (one hour): with
									// lastFtpExchange at 1000, the next refresh runs once
									// VM.upMillis() reaches 3601000.
									if (lastFtpExchange == -1 || lastFtpExchange + 3600000L <= VM.upMillis())
									{
										downloadBL();
										lastFtpExchange = VM.upMillis();
									}
								}
								else if (ftp_upload.exists())
								{
									if (lastFtpExchange == -1 || lastFtpExchange + 3600000L <= VM.upMillis())
									{
										try
										{
											Runtime.getRuntime().exec("\"" + ftp_upload.getAbsolutePath() + "\"");
										}
										catch (Exception ex)
										{
										}

										lastFtpExchange = VM.upMillis();
									}
								}
							}
						}
						catch (Exception ex)
						{
						}
					}
				}
			}.start();
		}

		// Registers this kiosk with Watches, which uses getGroup and replyRefreshRate below.
		Watches.addWatch(this);
	}
	
	/**
	 * Posts the file as multipart field "octxfile" with a 30-second timeout. The file is moved to
	 * backup only when the reply JSON has "result" equal to "success"; otherwise it stays in the
	 * upload directory and is posted again on a later pass.
	 */
	public void uploadMPS(File mpsFile)
	{
		Debug.setLog(DebugItem.CARD, 1, "Octopus MPS found : " + mpsFile.getName());
		
		ApiResult result = apiPostMultiPart(autoSyncDBApi + "/api/file/FileSubmit", "octxfile", mpsFile, 30);
		Debug.setLog(DebugItem.CARD, 1, "MPS submit result : " + result.getResponse());
		if (result.isOK())
		{
			JSONObject object = result.getJson();
			if (object.keySet().contains("result") &&
						object.get("result") instanceof String &&
						"success".equals(object.getString("result")))
			{
				Debug.setLog(DebugItem.CARD, 1, "MPS submit success, move to backup");
			
				// copy the file to backup folder
				File dest = new File(CardReaderPath.OCTOPUS_UPLOAD_BACKUP, mpsFile.getName());
				// Picks a backup name not yet used: if MPS.001 exists, MPS.001_1 is tried, then
				// MPS.001_2, and so on.
				int num = 1;
				while (dest.exists())
					dest = new File(CardReaderPath.OCTOPUS_UPLOAD_BACKUP , mpsFile.getName() + "_" + num++);
				try
				{
					FileOperation.copyFile(mpsFile, dest);
					// The source is deleted only after the copy exists, so a failed copy never
					// loses the file.
					if (dest.exists()) mpsFile.delete();
				}
				catch (Throwable ioe)
				{
					Debug.setLog(DebugItem.CARD, "Octopus backup error : " + ioe.getMessage());
				}
			}
		}
	}
	
	/**
	 * Syncs the download directory with the server's "datafile" list in two passes: local files
	 * not on the list are deleted, then each listed file is fetched again when its local timestamp
	 * or length differs from the server's version or size.
	 */
	public void downloadBL()
	{
		ApiResult apiResult = apiCall(autoSyncDBApi + "/api/octopus/Blacklist", "GET", null);
		if (apiResult.isOK())
		{
			JSONObject blfileData = apiResult.getJson();
			if (JSONCheck.isArray(blfileData, "datafile"))
			{
				JSONArray datafiles = blfileData.getJSONArray("datafile");
				
				// check extra datafile
				for (File file : CardReaderPath.OCTOPUS_DOWNLOAD.listFiles())
				{
					if (file.isDirectory()) continue;
					
					boolean toDelete = true;
					for (int i=0; i<datafiles.length(); i++)
					{
						JSONObject profile = datafiles.getJSONObject(i);
						if (JSONCheck.isStringEqual(profile, "datafile", file.getName()))
						{
							toDelete = false;
							break;
						}
					}
					
					if (toDelete)
					{
						Debug.setLog(DebugItem.CARD, 1, "delete extra datafile " + file.getName());
						FileOperation.delFile(file);
					}
				}
				
				for (int i=0; i<datafiles.length(); i++)
				{
					JSONObject datafile = datafiles.getJSONObject(i);
					// Entries are skipped unless "datafile" is a string and "version" and "size"
					// are numbers, so getLong below cannot fail on a wrong type.
					if (!JSONCheck.isString(datafile, "datafile") ||
							null == datafile.get("version") || !(datafile.get("version") instanceof Number) ||
							null == datafile.get("size") || !(datafile.get("size") instanceof Number))
					{
						Debug.setLog(DebugItem.CARD, 1, "json object type error");
						continue;
					}
					
					String name = datafile.getString("datafile");
					Long serverVer = datafile.getLong("version");
					Long serverSize = datafile.getLong("size");
					
					File blDataFile = new File(CardReaderPath.OCTOPUS_DOWNLOAD, name);
					// Names such as "../x" resolve outside the download directory and are skipped,
					// so a server entry cannot write elsewhere.
					if (!isInsideDir(CardReaderPath.OCTOPUS_DOWNLOAD, blDataFile))
					{
						Debug.setLog(DebugItem.CARD, 1, "datafile name not in download directory : " + name);
						continue;
					}
					boolean requireUpdateDatafile = false;
					if (blDataFile.exists())
					{
						// The server version is used as the file's modification time, set by
						// setLastModified after each download, so an unchanged file compares equal
						// on the next hourly pass.
						if (blDataFile.lastModified() == serverVer && blDataFile.length() == serverSize)
						{
							Debug.setLog(DebugItem.CARD, 1, "datafile " + name + " up to date : " +
									"server ver=" + serverVer + " local ver=" + blDataFile.lastModified() + " server size=" + serverSize + " local size="
									+ blDataFile.length());
						}
						else
						{
							requireUpdateDatafile = true;
							Debug.setLog(DebugItem.CARD, 1, "datafile " + name + " outdated : " +
									"server ver=" + serverVer + " local ver=" + blDataFile.lastModified() + " server size=" + serverSize + " local size="
									+ blDataFile.length());
						}
					}
					else
					{
						Debug.setLog(DebugItem.CARD, 1, name + " not exists");
						requireUpdateDatafile = true;
					}
					
					if (requireUpdateDatafile)
					{
						// Only spaces are escaped in the query; the response body is the whole
						// file as hexadecimal text.
						ApiResult blDatafileData = apiCall(autoSyncDBApi + "/api/octopus/BlacklistSync?datafile=" + name.replace(" ", "%20"), "GET", null);
						if (blDatafileData.isOK())
						{
							try
							{
								// Writes to a temporary file first, so the real data file is
								// replaced only after the whole response has been written.
								File temp = new File(CardReaderPath.OCTOPUS_DOWNLOAD, name + ".temp");
								File real = new File(CardReaderPath.OCTOPUS_DOWNLOAD, name);
								temp.createNewFile();
								try (RandomAccessFile raf = new RandomAccessFile(temp, "rw"))
								{
									String datafileData = blDatafileData.getResponse();
									// Every two hex characters become one byte: "0A" gives 10 and
									// "FF" gives 255. A string of odd length makes substring
									// throw, and the catch below logs it.
									for (int d=0; d<datafileData.length(); d+=2)
										raf.write(0xFF & Integer.parseInt(datafileData.substring(d, d+2), 16));
								}
								FileOperation.copyFile(temp, real);
								// Stamps the copy with the server version so the next compare
								// finds it up to date.
								real.setLastModified(serverVer);
								FileOperation.delFile(temp);
								Debug.setLog(DebugItem.CARD, 1, "datafile " + name + " updated : " + real.lastModified());
							}
							catch (Exception ex)
							{
								Debug.setLog(DebugItem.CARD, ex);
							}
						}
						else
						{
							Debug.setLog(DebugItem.CARD, 1, "status = " + blDatafileData.getStatus());
						}
					}
				}
			}
			else
			{
				Debug.setLog(DebugItem.CARD, 1, "json object type error : datafile not array");
			}
		}
	}
	
	/**
	 * Normalises both absolute paths so "." and ".." parts are resolved, then requires the file to
	 * lie under dir and not be dir itself; any path error counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			Path base = dir.getAbsoluteFile().toPath().normalize();
			Path target = file.getAbsoluteFile().toPath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Builds a new client for each call with all three timeouts in milliseconds (30 s gives 30000)
	 * and closes it in finally. The header LastModified carries the file's timestamp.
	 */
	public ApiResult apiPostMultiPart(String url, String filetype, File file, int timeoutInSec)
	{
		//request config params
		RequestConfig requestConfig = RequestConfig
				.custom()
				.setConnectionRequestTimeout(timeoutInSec * 1000)
				.setConnectTimeout(timeoutInSec * 1000)
				.setSocketTimeout(timeoutInSec * 1000)
				.build();

		//http client
		CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();

		try
		{
			HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody(
					filetype, file,
					ContentType.create("application/octet-stream"),
					file.getName()).build();

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(entity);
			httpPost.addHeader("Connection", "close");
			httpPost.addHeader("LastModified", "" + file.lastModified());

			HttpResponse response = httpClient.execute(httpPost);

			if (null != response)
				return new ApiResult(EntityUtils.toString(response.getEntity(), "UTF-8"));
			return new ApiResult("" + response.getStatusLine().getStatusCode());
		}
		catch (Exception ex)
		{
			// The "-1:" prefix makes ApiResult map the failure to status 408 with the exception
			// message.
			return new ApiResult("-1:" + ex.getMessage());
		}
		finally
		{
			try{ httpClient.close(); } catch (Exception ex) {}
		}
	}
	
	public ApiResult apiCall(String url, String method, JSONObject jsonContent)
	{
		return apiCall(url, method, jsonContent, 5);
	}
	
	/**
	 * Method names are case-insensitive. POST and PUT send "{}" when there is no body, GET sends a
	 * body only when one is given, and any other method gives status 405. An exception message
	 * becomes the reply as it is.
	 */
	public ApiResult apiCall(String url, String method, JSONObject jsonContent, int timeoutInSec)
	{
		String urlShort = url;
		
		if (urlShort.endsWith("/"))
			urlShort = urlShort.substring(0, urlShort.length() - 1);
		if (urlShort.contains("/"))
		{
			String last = urlShort.substring(urlShort.lastIndexOf("/") + 1);
			urlShort = urlShort.substring(0, urlShort.lastIndexOf("/"));
			if (urlShort.contains("/"))
				last = urlShort.substring(urlShort.lastIndexOf("/") + 1) + "/" + last;
			urlShort = last;
		}
		String result = null;
		try
		{
			if ("post".equals(method.toLowerCase()))
			{
				if (null == jsonContent) jsonContent = new JSONObject();
				result = RestCall.post(url, jsonContent.toString());
			}
			else if ("put".equals(method.toLowerCase()))
			{
				if (null == jsonContent) jsonContent = new JSONObject();
				result = RestCall.put(url, jsonContent.toString());
			}
			else if ("get".equals(method.toLowerCase()))
			{
				if (null == jsonContent)
					result = RestCall.get(url, timeoutInSec);
				else
					result = RestCall.get(url, jsonContent.toString(), timeoutInSec);
			}
			else
				result = "405:Method Not Allowed";
		}
		catch (Exception ex)
		{
			result = ex.getMessage();
		}
		
		return new ApiResult(result);
	}
	
	/**
	 * Parses a reply of the form "code:message" into a status and a message; a reply with no such
	 * prefix keeps status 200.
	 */
	public class ApiResult
	{
		String message;
		int status = 200;
		
		ApiResult(String reply)
		{
			try
			{
				// The colon must sit within the first four characters, so "404:Not Found" gives
				// status 404, while a JSON body such as {"result":"success"} has its first colon
				// later and keeps 200. A prefix that is not a number leaves 200.
				if (reply.contains(":") && reply.indexOf(":") < 4)
				{
					String errorCode = reply.substring(0, reply.indexOf(":"));
					try
					{
						status = Integer.parseInt(errorCode);
					}
					catch (Exception ex){}
				}
				
				switch (status)
				{
					// Status -1, from the exception path of apiPostMultiPart, is reported as 408.
					case -1: status = 408; // Request Timeout
										break;
					// A 200 reply keeps the whole text, including any colon prefix.
					case 200:
										message = reply;
										return;
				}
				
				// For non-200 codes only the text after the first colon is kept: "405:Method Not
				// Allowed" gives "Method Not Allowed".
				message = reply.substring(reply.indexOf(":")+1);
			}
			catch (Exception ex)
			{
				message = reply;
			}
		}
		
		public boolean isOK()
		{
			return status == 200;
		}
		
		public int getStatus()
		{
			return status;
		}
		
		public String getResponse()
		{
			return message;
		}
		
		/**
		 * Never throws on a message that is not JSON: it wraps the text as {"msg": text} when OK
		 * or {"error": text} otherwise, so callers can always look up keys.
		 */
		public JSONObject getJson()
		{
			try
			{
				return new JSONObject(this.message);
			}
			catch (Exception ex)
			{
				JSONObject message = new JSONObject();
				message.put(isOK() ? "msg" : "error", this.message);
				return message;
			}
		}
	}

	/**
	 * The polling flag makes NORMAL events restart the entry-record poll. A null list polls entry
	 * records only; a list also polls coupons of those types.
	 */
	public void startPoll(ArrayList<CardType> types)
	{
		polling = true;
		if (null == types)
			readers.pollEntryRecord();
		else
			readers.pollEntryRecordAndCoupon(types);
	}

	public void stopPoll()
	{
		polling = false;
		readers.stopPoll();
	}

	/**
	 * A null type list uses the reader manager's default payment; otherwise only the listed card
	 * types are offered, with false as the last argument.
	 */
	public void startPay(ArrayList<CardType> types, BigDecimal amount, CardInfo card)
	{
		if (null == types)
			// normal as no parameter passed
			readers.startPay(card, amount);
		else
			readers.startPay(types, amount, card, false);
	}

	/**
	 * Maps each reader event to connector calls. Card data is always sent before the click event
	 * ("carderror", "cardpolling", "cardpolled", "cardpaid", "cardnormal"), with a 10 ms pause
	 * between them. A factory ID that is null or empty is sent as "-".
	 */
	public void cardActionPerformed(CardEvent ce)
	{
		switch (ce.eventType)
		{
			case ERROR:
				switch (ce.cardType)
				{
					case OCTOPUS:
							switch (ce.errorCode)
							{
								// Error 100022 with card data reports the card's ID and remaining
								// value; without card data it falls through to the 100088 case and
								// only shows the blacklist indicator, with no click event.
								case 100022:
									if (null != ce.card)
									{
										connector.sendCardError(ce.cardType, "" + ce.errorCode,
										ce.card.getOctopusCard().getTextID(),
										(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
										ce.card.getOctopusCard().getRVString(),
										"reader:" + ce.reader.getFactoryID()
										+ ";rv:" + ce.card.getOctopusCard().getRVString());
										try
										{
											Thread.sleep(10);
										}
										catch (Exception ex)
										{
											debug.log(ex);
										}
										connector.sendClick("carderror");
										break;
									}
									// without card data, handled like 100088
								case 100088:
									lastBlk = true;
									connector.showOctopusBlacklist(true);
									break;
								default:
									connector.sendCardError(ce.cardType, "" + ce.errorCode);
									try
									{
										Thread.sleep(10);
									}
									catch (Exception ex)
									{
										debug.log(ex);
									}
									connector.sendClick("carderror");
									break;
							}
							// The failure sound plays after every Octopus error, whichever branch
							// ran.
							OctopusSound.failure();
							break;
					default:
							connector.sendCardError(ce.cardType, "" + ce.errorCode);
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("carderror");
							break;
				}
				break;

			case POLLING:
				connector.sendClick("cardpolling");
				break;

			case POLLED:
				// Polling stops after each read and any earlier coupon is dropped, so snbCoupon
				// holds a card only when this read was an S&B coupon.
				polling = false;
				snbCoupon = null;
				switch (ce.cardType)
				{
					case OCTOPUS:
							// When the card has last add-value data, its tag and date are sent as
							// two extra fields. An old card ID is appended after a comma, and a
							// Smart Octopus sends "-" as its value field.
							if (ce.card.getOctopusCard().anyLastAddValueInfo())
							{
								connector.sendCard(ce.cardType,
																	 ce.card.getOctopusCard().getTextID() + (null == ce.card.getOctopusCard().getOldCardId() ? "" : "," + ce.card.getOctopusCard().getOldCardId()),
																	 (null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
																	 ce.card.getOctopusCard().isSmartOctopus() ? "-" : ce.card.getOctopusCard().getRVString(),
																	 "reader:" + ce.reader.getFactoryID()
																	 + ";rv:" + ce.card.getOctopusCard().getRVString(),
																	 ce.card.getOctopusCard().getLastAddValueType().getTag(),
																	 UtilConstants.STANDARD_DATE_FORMAT.format(ce.card.getOctopusCard().getLastAddValueDate()));
							}
							else
							{
								connector.sendCard(ce.cardType,
																	 ce.card.getOctopusCard().getTextID() + (null == ce.card.getOctopusCard().getOldCardId() ? "" : "," + ce.card.getOctopusCard().getOldCardId()),
																	 (null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
																	 ce.card.getOctopusCard().isSmartOctopus() ? "-" : ce.card.getOctopusCard().getRVString(),
																	 "reader:" + ce.reader.getFactoryID()
																	 + ";rv:" + ce.card.getOctopusCard().getRVString());
							}
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpolled");
							break;

					case CREDITCARD:
					case VISA_CREDITCARD:
					case MASTER_CREDITCARD:
							connector.sendCard(ce.cardType, ce.card.getTextID(ce.cardType),
							(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
							"-", "exp:" + new SimpleDateFormat("MMyy").format(ce.card.getCreditCard().getExpiryDate().getTime()));
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpolled");
							break;
					case MIFARE:
							// Any other system type sends nothing for a MIFARE card and no
							// "cardpolled" click.
							if ("PMS3000".equals(sysType))
							{
								connector.sendCard(ce.cardType, ce.card.getTextID(ce.cardType),
								(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()));
								try
								{
									Thread.sleep(10);
								}
								catch (Exception ex)
								{
									debug.log(ex);
								}
								connector.sendClick("cardpolled");
							}
							else if ("S&B".equals(sysType) || "SNB".equals(sysType))
							{
								connector.sendCard(ce.cardType, ce.card.getMifareCard().getSNBTextID(),
								(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()));
								try
								{
									Thread.sleep(10);
								}
								catch (Exception ex)
								{
									debug.log(ex);
								}
								connector.sendClick("cardpolled");
							}
							break;
					case SNBCOUPON:
							connector.sendSNBCoupon(ce.card.getSNBCoupon());
							// Kept so a later coupon write can refer to the card just read.
							snbCoupon = ce.card;
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpolled");
							break;
					default:
							connector.sendCard(ce.cardType, ce.card.getTextID(ce.cardType),
							(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()));
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpolled");
							break;
				}
				break;

			case PAID:
				switch (ce.cardType)
				{
					case OCTOPUS:
							if (ce.card.getOctopusCard().anyLastAddValueInfo())
							{
								connector.sendCard(ce.cardType,
																	 ce.card.getOctopusCard().getTextID() + (null == ce.card.getOctopusCard().getOldCardId() ? "" : "," + ce.card.getOctopusCard().getOldCardId()),
																	 (null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
																	 ce.card.getOctopusCard().isSmartOctopus() ? "-" : ce.card.getOctopusCard().getRVString(),
																	 "reader:" + ce.reader.getFactoryID()
																	 + ";rv:" + ce.card.getOctopusCard().getRVString(),
																	 ce.card.getOctopusCard().getLastAddValueType().getTag(),
																	 UtilConstants.STANDARD_DATE_FORMAT.format(ce.card.getOctopusCard().getLastAddValueDate()));
							}
							else
							{
								connector.sendCard(ce.cardType,
																	 ce.card.getOctopusCard().getTextID() + (null == ce.card.getOctopusCard().getOldCardId() ? "" : "," + ce.card.getOctopusCard().getOldCardId()),
																	 (null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
																	 ce.card.getOctopusCard().isSmartOctopus() ? "-" : ce.card.getOctopusCard().getRVString(),
																	 "reader:" + ce.reader.getFactoryID()
																	 + ";rv:" + ce.card.getOctopusCard().getRVString());
							}
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpaid");
							// Only Octopus payments play the success sound.
							OctopusSound.success();
							break;

					case CREDITCARD:
					case VISA_CREDITCARD:
					case MASTER_CREDITCARD:
							connector.sendCard(ce.cardType,
							ce.card.getTextID(ce.cardType),
							(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()),
							"-",
							"exp:" + new SimpleDateFormat("MMyy").format(ce.card.getCreditCard().getExpiryDate().getTime()));
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpaid");
							break;
					default:
							connector.sendCard(ce.cardType,
							ce.card.getTextID(ce.cardType),
							(null == ce.reader.getFactoryID() || "".equals(ce.reader.getFactoryID()) ? "-" : ce.reader.getFactoryID()));
							try
							{
								Thread.sleep(10);
							}
							catch (Exception ex)
							{
								debug.log(ex);
							}
							connector.sendClick("cardpaid");
							break;
				}
				break;

			case NORMAL:
				// Re-arms the entry-record poll when polling is still active and reader setup is
				// over; the blacklist indicator is cleared on every NORMAL event.
				if (!initing && polling)
					readers.pollEntryRecord();
				lastBlk = false;
				connector.showOctopusBlacklist(false);
				connector.sendClick("cardnormal");
				break;
		}
	}

	public String getGroup()
	{
		return "Kiosk";
	}

	public boolean isWatchEnded()
	{
		// Always false, so the watch stays active for the life of the process.
		return false;
	}

	public int replyRefreshRate()
	{
		// Watches refreshes this kiosk's state every 1000 ms.
		return 1000; // 1 second
	}

	/* start the web service and hook it with the card readers */
	public static void main(String[] args)
	{
		try
		{
			// set default look and feel
			LookAndFeel.setDefault();

			// load system start up time
			VM.upMillis();

			DebugItem.loadLevel();
			Debug.setFile("kiosk");

			// get kiosk parameters
			String sysType = "PMS3000";
			int localWebServer = -1;
			DeviceType printerType = null;
			String autosyncdb = "";
			// Supported arguments are -type:X, -web (port 80), -web:N, -printer:X and
			// -autosyncdb:host:port. A bad -web: number keeps the earlier value, and an unknown
			// printer leaves no printer.
			for (String arg : args)
			{
				if (arg.startsWith("-type:"))
					sysType = arg.substring("-type:".length());
				else if (arg.equals("-web"))
					localWebServer = 80;
				else if (arg.startsWith("-web:"))
				{
					try
					{
						localWebServer = Integer.parseInt(arg.substring("-web:".length()));
					}
					catch (Exception ex) {}
				}
				else if (arg.startsWith("-printer:"))
				{
					try
					{
						printerType = DeviceType.getEnum(arg.substring("-printer:".length()));
					}
					catch (Exception ex)
					{
						printerType = null;
					}
				}
				else if (arg.startsWith("-autosyncdb:"))
				{
					autosyncdb = arg.substring("-autosyncdb:".length());
				}
			}

			WebKiosk kiosk = new WebKiosk(sysType, printerType);

			// turn on local web service
			HttpServer webServer = null;
			if (localWebServer > 0)
			{
				webServer = new HttpServer(localWebServer);
				webServer.setCharset("UTF-8");
			}

			// add exit to system tray
			CardReader.enableTrayIcon();
			SysTray.addSeparator();
			SysTray.addSystemTray();
			SysTray.addSeparator();
			// Exit cancels the common scheduler, flushes the log, removes the tray icon, stops the
			// launched batch process if any, then ends the JVM.
			SysTray.addExit(new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						TaskScheduler.commonScheduler().cancel();
					}
					catch (Exception ex)
					{

					}
					Debug.flush();
					SysTray.removeTray();
					if (null != p)
						p.destroy();
					System.exit(0);
				}
			});
			
			// Set before kiosk.start so the file thread uses REST from its first pass.
			if (!"".equals(autosyncdb))
				kiosk.setAutoSyncDB(autosyncdb);

			if (null != webServer)
				webServer.init();

			// start hooking up readers
			kiosk.start();

			try
			{
				// A short pause after start before launching the batch file.
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
			}

			// run the kiosk batch file
			if ((new File("batch", "WebKiosk.bat").exists()))
			{
				try
				{
					p = Runtime.getRuntime().exec("\"" + new File("batch", "WebKiosk.bat").getAbsolutePath() + "\"");
				}
				catch (Exception ex)
				{
				}
			}
			else
				JOptionPane.showMessageDialog(null, new File("batch", "WebKiosk.bat").getAbsoluteFile() + " not found.", "WebKiosk", JOptionPane.WARNING_MESSAGE);
		}
		catch (Exception ex)
		{
			// Any failure during startup prints the stack trace and exits with status 1.
			ex.printStackTrace();
			System.exit(1);
		}
	}
}
