/*
 * Holds one recognition request built from a field network message's parameters: file, an optional
 * folder, priority and area. The photo path is resolved under refFolder and rejected with
 * IllegalArgumentException if it normalizes to the folder itself or to a path outside it.
 * timeUsed, confidence and points start unset and are public for other code to fill.
 */
package dksh.lpr;

import dksh.fieldnet.FieldNetMember;
import dksh.fieldnet.FieldNetMessage;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;

public class LPRTask {
	public final FieldNetMember member;
	public final FieldNetMessage message;
	
	public final File photoFile;
	public final String recognizeArea;
	public final boolean highPriority;
	public int timeUsed = -1;
	public int confidence = 0;
	
	public final ArrayList<Point> points = new ArrayList<Point>();
	
	public LPRTask(FieldNetMember member, FieldNetMessage message, File refFolder) {
		this.member = member;
		this.message = message;
		
		HashMap<String, String> taskMap = message.getParameterMap();
			
		if (null == taskMap.get("folder")) {
			this.photoFile = insideFolder(refFolder, new File(refFolder,taskMap.get("file")));
		} else {
			this.photoFile = insideFolder(refFolder, new File(new File(refFolder,taskMap.get("folder")),taskMap.get("file")));
		}
		
		if (null == taskMap.get("priority")) {
			this.highPriority = false;
		} else {
			// Only the exact value "1" marks a task as high priority.
			this.highPriority = "1".equals(taskMap.get("priority"));
		}
		
		this.recognizeArea = taskMap.get("area");
	}
	
	public File getPhoto() {
		return photoFile;
	}
	
	/**
	 * Compares absolute, normalized paths, and a null base means the current directory. With base
	 * capture, capture/../x.jpg normalizes to a path beside capture and is rejected. The file is
	 * returned as given, not normalized.
	 */
	private static File insideFolder(File base, File file) {
		Path root = (null == base ? new File("") : base).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		if (!target.startsWith(root) || target.equals(root)) {
			throw new IllegalArgumentException("Photo path outside reference folder: " + file);
		}
		return file;
	}
	
	public void addPoints(Point point) {
		points.add(point);
	}
	
	public String getFrame() {
		return recognizeArea;
	}
}
