/*
 * Keeps named print entries in four parallel lists, where position i in index, layout, maxNumber
 * and printCounter describes one entry. Every lookup uses indexOf, so when a name is added twice
 * the first entry wins. getPrintObject builds a new PrintObject from the entry's layout name and
 * counts the use. isMaxNumberReached only reports the limit, so callers must check it before
 * calling getPrintObject.
 */
package dksh.printer;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

import java.io.IOException;
import java.util.ArrayList;

/**使用PrintObject，對其指定名字，設定最大打印次數，方便在整個運行環境中取用
 */

public class PrintObjectStore {
	// 所有storePrintObject的列表
	private final ArrayList<String> index = new ArrayList<String>();
	// 所有對應layout name的列表
	private final ArrayList<String> layout = new ArrayList<String>();
	// 列印最大次數
	private final ArrayList<Integer> maxNumber = new ArrayList<Integer>();
	// 已經列印次數
	private final ArrayList<Integer> printCounter = new ArrayList<Integer>();
	// 最後的PrintObject紀錄
	private PrintObject lastPrintObject = null;

	/*
	 * storePrintObject名字(index), 在這個storePrintObject背後指定的layout name, 最大列印次數
	 */
	public void add(String indexName, String layoutName, int maxPrintNumber) {
		// All four lists are appended together so that one position keeps naming the same entry.
		index.add(indexName);
		layout.add(layoutName);
		maxNumber.add(maxPrintNumber);
		printCounter.add(0);
	}

	/*
	 * 取得storePrintObject的最大列印次數
	 */
	public int getMaxNumber(String indexName) {
		int i = index.indexOf(indexName);
		if (i == -1) {
			return -1;
		}
		return maxNumber.get(i);
	}

	/*
	 * 重設所有已經列印次數
	 */
	public void resetPrintCounter() {
		for (int i = 0; i < printCounter.size(); i++) {
			printCounter.set(i, 0);
		}
	}

	/*
	 * 重設特定storePrintObject的已經列印次數
	 */
	public void resetPrintCounter(String indexName) {
		int i = index.indexOf(indexName);
		if (i == -1) {
			return;
		}
		printCounter.set(i, 0);
	}

	/*
	 * 檢查storePrintObject是否已到可以列印的最大次數
	 */
	public boolean isMaxNumberReached(String indexName) {
		int i = index.indexOf(indexName);
		if (i == -1) {
			return false;
		}
		// With maxNumber 2, two successful getPrintObject calls raise the counter to 2, so this
		// returns true.
		return (printCounter.get(i) >= maxNumber.get(i));
	}

	/*
	 * 取出特定storePrintObject的PrintObject, 並且列印次數加一
	 */
	public PrintObject getPrintObject(String indexName) {
		try {
			int i = index.indexOf(indexName);
			if (i == -1) {
				return null;
			}
			lastPrintObject = new PrintObject(layout.get(i));
			// The counter is raised only when the constructor returns, so an IOException leaves
			// both the counter and lastPrintObject unchanged.
			printCounter.set(i, printCounter.get(i) + 1);
			return lastPrintObject;
		} catch (IOException e) {
			Debug.setLog(DebugItem.PRINTER, e);
			return null;
		}
	}

	/*
	 * 取得最後使用的PrintObject
	 */
	public PrintObject getLastPrintObject() {
		return lastPrintObject;
	}
}
