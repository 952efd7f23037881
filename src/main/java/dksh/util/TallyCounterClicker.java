/*
 * Loads tally counters from a text file whose first line holds the count, whose second is a header
 * and whose remaining lines each hold one counter, and it notes where each line begins. click and
 * reset change a counter in memory and then, on a new thread, write its line back in place both in
 * the file and at the same offset in a .bak copy. Because both files share one layout, a line that
 * fails to parse while loading is restored from the copy and advanced once. createClickerFile
 * writes the two matching files that this constructor expects.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class TallyCounterClicker {

	private final ArrayList<TallyCounter> counters = new ArrayList<TallyCounter>();
	private final File clickerFile;
	
	public TallyCounterClicker(File clickerFile) throws Exception {
		if (!clickerFile.exists()) 
			throw new Exception("counter file not exists");
		
		this.clickerFile = clickerFile;

		String data;
		int length = 0;
		RandomAccessFile raf = new RandomAccessFile(clickerFile, "rw");
		data = raf.readLine();
		// An empty file gives a count of zero, so no counters are loaded.
		if (null != data) length = Integer.parseInt(data);
		data = raf.readLine();
		
		for (int i=0 ; i<length ; i++) {
			TallyCounter counter = null;
			// Offset taken before reading, so it marks the start of this counter's line.
			long pointer = raf.getFilePointer();
			data = raf.readLine();
			
			try { counter = new TallyCounter(pointer, data); }
			catch (Exception e0) {
				// Restore the broken line from the backup file, then advance the counter
				Debug.setLog(DebugItem.UTIL, e0);
				// The backup line at the same offset replaces the broken one; if it is broken too,
				// the exception ends the constructor.
				RandomAccessFile rafbak = new RandomAccessFile(new File(clickerFile+".bak"), "r");
				rafbak.seek(pointer);
				data = rafbak.readLine();
				rafbak.close();
				
				counter = new TallyCounter(pointer, data);
				// The rest of the file after the broken line is written back right behind the
				// restored line.
				long nextPointer = raf.getFilePointer();
				byte[] dataAfterNextPointer = new byte[(int)raf.length()-(int)nextPointer];
				raf.read(dataAfterNextPointer, 0, dataAfterNextPointer.length);
				data += "\r\n" + new String(dataAfterNextPointer);
				raf.seek(pointer);
				raf.writeBytes(data);
				raf.seek(pointer);
				data = raf.readLine();
				
				counter = new TallyCounter(pointer, data);
				// The restored counter is advanced one step, then saved to both files.
				counter.click();
				raf.seek(pointer);
				raf.writeBytes(counter.toString());
				rafbak = new RandomAccessFile(new File(clickerFile+".bak"), "rw");
				rafbak.seek(pointer);
				rafbak.writeBytes(counter.toString());
				rafbak.close();
				
				// Rereading the line leaves the file pointer at the next counter's line, where the
				// loop continues.
				raf.seek(pointer);
				data = raf.readLine();
			}
			
			if (null != counter) counters.add(counter);
		}
		raf.close();
	}


	/**
	 * Searches by exact index and uses the first match; the new value is returned before the
	 * background write finishes, and -1 means no such index.
	 */
	public int click(String index) {
		for (final TallyCounter counter : counters)
			if (index.equals(counter.index)) {
				int value = counter.click();
				new Thread() {
					public void run() {
						updateClickerFile(counter);
					}
				}.start();
				return value;
			}
		return -1;
	}
	
	public int preview(String index) {
		for (TallyCounter counter : counters)
			if (index.equals(counter.index)) return counter.preview();
		return -1;
	}
	
	public int reset(String index) {
		for (final TallyCounter counter : counters)
			if (index.equals(counter.index)) {
				int value = counter.reset();
				new Thread() {
					public void run() {
						updateClickerFile(counter);
					}
				}.start();
				return value;
			}
		return -1;
	}
	
	/**
	 * Synchronized so background writes for this clicker run one at a time; writes at fileindex
	 * rely on the line keeping its width.
	 */
	synchronized private void updateClickerFile(TallyCounter counter) {
		try {
			RandomAccessFile raf = new RandomAccessFile(this.clickerFile, "rw");
			raf.seek(counter.fileindex);
			raf.writeBytes(counter.toString());
			raf.close();

			RandomAccessFile rafbak = new RandomAccessFile(new File(clickerFile+".bak"), "rw");
			rafbak.seek(counter.fileindex);
			rafbak.writeBytes(counter.toString());
			rafbak.close();
		} catch (IOException ioe) {
			Debug.setLog(DebugItem.UTIL, 4, "Error occurs when writing - " + counter.toString());
			Debug.setLog(DebugItem.UTIL, ioe);
		}
	}

	/**
	 * Writes the same text to the file and its .bak copy, so line offsets agree between them.
	 */
	public static void createClickerFile(File clickerFile, ArrayList<TallyCounter> counters) throws IOException {
		// See format from TallyCounterClicker()
		String clkStr = counters.size() + "\r\n";
		clkStr += "index:start,end,inc,value\r\n";
		for (final TallyCounter counter : counters) clkStr += counter.toString() + "\r\n";
		FileOperation.writeFile(clickerFile, clkStr);
		FileOperation.writeFile(new File(clickerFile+".bak"), clkStr);
	}
	

	/**
	 * Loading the file repairs any broken lines from the backup, then the program exits.
	 */
	public static void main(String[] args) {
		try {
			new TallyCounterClicker(new File("db/serials.counter"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

}
