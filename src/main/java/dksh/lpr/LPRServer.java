/*
 * Runs a queued license plate recognition service fed by field network commands. The constructor
 * reads an encoded config to choose the adjuster, the engine, the image folder, its daily cleanup
 * and the history size. commandArrived builds an LPRTask under the tasks lock, queues it with
 * high-priority tasks ahead of normal ones, and starts or wakes a single RecognizeThread. That
 * thread takes the first task whose photo still exists, recognizes and adjusts the plate, and
 * replies to the sender. It then records the result on the panel if one is set and passes the
 * photo's folder to keepLatestFile.
 */
package dksh.lpr;

import dksh.boxgui.panels.LPRServerPanel;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetListener;
import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;
import dksh.lpr.adjust.HongKongLpnAdjust;
import dksh.lpr.adjust.MacauLpnAdjust;
import dksh.lpr.freeflow.FreeFlow;
import dksh.lpr.gx.CPDConsole;
import dksh.util.FileOperation;
import dksh.util.TaskScheduler;
import dksh.util.TimerThread;
import dksh.util.Watchable;
import dksh.util.Xml;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;

public class LPRServer extends Thread implements FieldNetListener, Watchable {
	public static final File ENCODED_CONFIG = new File("config/device_lpr.cfg");
	/**
	 * Key passed to Xml.readEncoded when reading ENCODED_CONFIG.
	 */
	public static final byte decodeKey = -20;
	
	public File refFolder = new File("capture");
	
	/**
	 * Set by the recognize thread before it idles and cleared when an interrupt wakes it;
	 * commandArrived reads it to decide whether to interrupt.
	 */
	private boolean threadSleeping = false;
	private Thread recognizeThread;
	/**
	 * Pending work, guarded by its own monitor; commandArrived holds it to at most 20 entries.
	 */
	private final ArrayList<LPRTask> tasks = new ArrayList<LPRTask>();
	private final LPREngine engine;
	private final LPRAdjust lpnadjust;
	private LPRServerPanel panel = null;
	private int historyKeep = 10;
	
	public LPRServer() throws Exception {
		String data = "";
		data = Xml.readEncoded(ENCODED_CONFIG, decodeKey);
		if (null==data || "".equals(data)) 
			throw new Exception("LPR setting file not found");
		data = Xml.get(data, "LPR");
		if (null==data || "".equals(data)) 
			throw new Exception("LPR setting file tag not match");
		
		// A missing or unknown AdjustType leaves lpnadjust null, so plates are returned without
		// adjustment.
		if ("hk".equals(Xml.get(data, "AdjustType"))) {
			lpnadjust = new HongKongLpnAdjust();
		}else if ("mo".equals(Xml.get(data, "AdjustType"))) {
			lpnadjust = new MacauLpnAdjust();
		}else {
			lpnadjust = null;
		}
		
		if ("gx".equals(Xml.get(data, "EngineType"))) {
			engine = new CPDConsole();
		} else if ("freeflow".equals(Xml.get(data, "EngineType"))) {
			// FreeFlowTypes falls back to 2 when missing or not an integer; the adjuster is also
			// handed to FreeFlow.
			int useTypes = 2;
			try{
				useTypes = Integer.parseInt(Xml.get(data, "FreeFlowTypes"));
			}catch(Exception e) {
				useTypes = 2;
			}
			engine = new FreeFlow(useTypes, lpnadjust);
		}else {
			engine = null;
		}
		setReferenceFolder(new File(Xml.get(data, "ImageFolder")));
		// A missing or non-numeric ImageKeepDays schedules no cleanup at all.
		try {
			setReferenceFolderHouseKeeping(Integer.parseInt(Xml.get(data, "ImageKeepDays")));
		}catch(Exception e) {
		}
		
		// History falls back to 30 when missing or not an integer, replacing the field's initial
		// 10.
		try{
			historyKeep = Integer.parseInt(Xml.get(data, "History"));
		}catch(Exception ignore){
			historyKeep = 30;
		}
	}
	
	public void setHistoryKeep(int historyKeep) {
		this.historyKeep = historyKeep;
	}
	
	public void setReferenceFolder(File folder) {
		refFolder = folder;
	}
	
	/**
	 * Schedules a daily job that deletes plain files in refFolder whose age in whole days reaches
	 * the limit. refFolder is read when the job runs, so later setReferenceFolder calls apply.
	 * Days are epoch milliseconds divided by one day, so with a limit of 2 a file last modified on
	 * day 100 is deleted once today is day 102. A limit of zero or less makes the job do nothing.
	 */
	public void setReferenceFolderHouseKeeping(int fileModifyDateLongerThan) {
		TaskScheduler.commonScheduler().scheduleDailyJob(
		new TimerThread("Image Folder Clearance", 1) {
			public void runTask() {
				if (null == refFolder || fileModifyDateLongerThan <= 0) {
					return;
				}
				
				File[] logFiles = refFolder.listFiles(new FileFilter() {
					public boolean accept(File pathname) {
						if (pathname.isDirectory()) {
							return false;
						}
						return true;
					}					
				});
				// listFiles returns null when the folder is missing or cannot be read.
				if (null == logFiles) {
					return;
				}
				
				long today = System.currentTimeMillis() / (1000L * 60 * 60 * 24);
				
				for (File file : logFiles) {
					long fileDay = file.lastModified()/ (1000L * 60 * 60 * 24);
					if (today - fileDay >= fileModifyDateLongerThan) {
						file.delete();
					}
					sleep(10L);
				}
			}
		}, 3, 30);
	}
	
	public void setChannelPanel(LPRServerPanel panel) {
		this.panel = panel;
	}

	public LPREngine getEngine() {
		return engine;
	}
	
	@Override
	public boolean acceptCommand(FieldNetMember fromMember, FieldNetCommand cmd) {
		switch(cmd) {
		case LICENSE_RECOGNIZE_SINGLE_FILE:
		case LICENSE_UPLOAD_PATH_QUERY:
			return true;
		default: return false;
		}
	}

	@Override
	public void commandArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
		switch(cmd) {
		case LICENSE_RECOGNIZE_SINGLE_FILE:
			synchronized (tasks) {				
				try {
					LPRTask task = new LPRTask(fromMember, message, refFolder);
					// With 20 tasks already queued, the request is answered at once with a null
					// lpn instead of being queued.
					if (tasks.size() >= 20) {
						Debug.setLog(DebugItem.UTIL, 8, "LPR", "Queue too long , skipping file = "+ task.getPhoto());
						
						final HashMap<String, String> lpnResult = new HashMap<String, String>();
						lpnResult.put("lpn", null);
						task.member.replyResult(task.message, lpnResult);
					} else {
						boolean added = false;
						// A high-priority task goes in front of the first normal task, which keeps
						// high-priority tasks in arrival order: [H1, N1, N2] plus H2 becomes [H1,
						// H2, N1, N2]. If no normal task is found, it is appended.
						if (task.highPriority && tasks.size() > 0) {
							for (int i=0; i<tasks.size(); i++) {
								if (tasks.get(i).highPriority == false) {
									tasks.add(i, task);
									added = true;
									break;
								}
							}
						}
						if (!added) {
							tasks.add(task);
						}
						Debug.setLog(DebugItem.UTIL, 8, "LPR", "New task queued , file = "+ task.getPhoto());
						
						// The recognize thread is created on the first queued task; later tasks
						// only interrupt its idle sleep so it picks them up without waiting out
						// the 200 ms.
						if (null == recognizeThread) {
							recognizeThread = new RecognizeThread();
							recognizeThread.start();
						} else if (threadSleeping) {
							recognizeThread.interrupt();
						}
					}
				} catch (Exception e) {
					// This includes LPRTask rejecting a photo path outside refFolder; that sender
					// gets no reply.
					Debug.setLog(DebugItem.UTIL, "LPR", e);
				}
			}
			break;
		case LICENSE_UPLOAD_PATH_QUERY:
			final HashMap<String, String> result = new HashMap<String, String>();
			// Only the folder's own name is returned, not its full path.
			result.put("path", refFolder.getName());
			fromMember.replyResult(message, result);
			break;
		}
	}

	@Override
	public void resultArrived(FieldNetMember fromMember, FieldNetMessage message, FieldNetCommand cmd, String[] cmdPara) {
	}
	
	private class RecognizeThread extends Thread {
		public RecognizeThread() {
			super("LPN Recognize Thread");
		}
		public void run() {
			LPRTask task = null;
			while (true) {
				try {
					task = null;
					synchronized (tasks) {
						// Tasks whose photo no longer exists are dropped without a reply; walking
						// backwards keeps the remaining indexes valid while removing.
						for (int i = tasks.size()-1; i>=0 ; i--) {
							if (!tasks.get(i).getPhoto().exists()) {
								tasks.remove(i);
							}
						}
						for (int i = 0; i < tasks.size(); i++) {
							if (tasks.get(i).getPhoto().exists()) {
								task = tasks.remove(i);
								break;
							}
						}
					}
					setName("LPN Recognize Thread - "+tasks.size());
					if (null != task) {
						String lpn = engine.recognize(task);
						if (null != lpnadjust) {
							lpn = lpnadjust.adjust(lpn);
						}
						HashMap<String, String> lpnResult = new HashMap<String, String>();
						lpnResult.put("lpn", lpn);
						task.member.replyResult(task.message, lpnResult);
						
						if (null != panel) {
							panel.addHistory(task, lpn);
						}
						
						// Passes historyKeep to keepLatestFile for the folder that holds this
						// photo.
						FileOperation.keepLatestFile(task.getPhoto().getParentFile(), historyKeep);
					} else {
						// Idle: check the queue again after 200 ms unless commandArrived
						// interrupts the sleep.
						threadSleeping = true;
						this.sleep(200);
					}
				} catch (InterruptedException ie) {
					threadSleeping = false;
				} catch (Exception e) {
					// Any other failure is logged and the loop goes on; the task was already
					// removed from the queue, so it gets no reply.
					Debug.setLog(DebugItem.UTIL, "LPR", e);
				}
			}
		}
	}
	
	@Override
	public String getGroup() {
		return "LPR";
	}

	@Override
	public boolean isWatchEnded() {
		return false;
	}

	@Override
	public int replyRefreshRate() {
		return 1000;
	}
}
