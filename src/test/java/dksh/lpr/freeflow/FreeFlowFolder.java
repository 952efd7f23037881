package dksh.lpr.freeflow;

import dksh.fieldnet.FieldNetCommand;
import dksh.fieldnet.FieldNetMessage;
import dksh.lpr.LPRTask;
import dksh.lpr.adjust.HongKongLpnAdjust;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Runs FreeFlow (Hong Kong adjusting) on every image of a folder and prints
 * "file|plate|confidence|corners" per image. Run in its own JVM with java.library.path naming the
 * engine's native stand-ins; FreeFlowTest starts it.
 */
public class FreeFlowFolder {
	public static void main(String[] args) {
		File folder = new File(args[0]);
		FreeFlow engine = new FreeFlow(new HongKongLpnAdjust());
		String[] names = folder.list();
		// folder.list order is unspecified; sorting gives the file name order the caller checks by
		// position.
		Arrays.sort(names);
		for(String name : names) {
			HashMap<String, String> para = new HashMap<>();
			para.put("file", name);
			para.put("folder", null);
			// An optional second argument is the frame, passed as "area".
			para.put("area", args.length > 1 ? args[1] : null);
			para.put("priority", "0");
			LPRTask task = new LPRTask(null, new FieldNetMessage(FieldNetCommand.LICENSE_RECOGNIZE_SINGLE_FILE, para), folder);
			String lpn = engine.recognize(task);
			// The RESULT prefix lets the caller pick these lines out of other output; dropping the
			// class name prints points as [x=..,y=..].
			System.out.println("RESULT " + name + "|" + lpn + "|" + task.confidence + "|" + task.points.toString().replaceAll("java.awt.Point", ""));
		}
		System.exit(0);
	}
}
