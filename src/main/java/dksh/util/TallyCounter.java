/*
 * Counter that steps by a fixed increment and wraps back to its start once it passes its end. It
 * reads and writes one text line of the form index:start,end,inc,value, and fileindex remembers
 * where that line sits in the counter file, so TallyCounterClicker can rewrite just that line.
 */
package dksh.util;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

public class TallyCounter {

	/**
	 * Byte offset of this counter's line in the file; zero for counters made with the public
	 * constructor.
	 */
	protected final long fileindex;
	protected final String index;
	protected final int max;
	protected final int reset;
	protected final int increment;
	protected int value;
	
	public TallyCounter(String index, int rangeStart, int rangeEnd, int increment, int initValue) {
		this.index = index;
		this.reset = rangeStart;
		this.max = rangeEnd;
		this.increment = increment;
		this.value = initValue;
		fileindex = 0;
	}
	
	protected TallyCounter(long filepos, String fromClicker) throws Exception {
		// 00:1011,9999,0001,0000
		if (null == fromClicker) 
			throw new Exception("null parameter");
		if (!(fromClicker.contains(":") && fromClicker.contains(","))) 
			throw new Exception("not enough parameter");
		
		// Splitting on colon or comma must give exactly five fields, so the index itself can
		// contain neither.
		String[] param = fromClicker.split(":|,");
		if (param.length != 5) 
			throw new Exception("parameter length not match");
		// All numeric fields must have the width of the start field; for 00:1011,9999,0001,0000
		// every field has four digits.
		if (param[2].length() != param[1].length()
				|| param[3].length() != param[1].length()
				|| param[4].length() != param[1].length()
				)
			throw new Exception("value length not match");
		
		this.index = param[0];
		this.reset = Integer.parseInt(param[1]);
		this.max = Integer.parseInt(param[2]);
		this.increment = Integer.parseInt(param[3]);
		this.value = Integer.parseInt(param[4]);
		this.fileindex = filepos;
	}
	

	/**
	 * To click the counter and get next new value
	 * @return the new value
	 */
	protected int click() {
		Debug.setLog(DebugItem.UTIL, 6, index + " : Original value : " + value);
		// Wraps to the start rather than carrying the excess: with value 9999, increment 1 and end
		// 9999, the sum 10000 exceeds the end, so value becomes 1011.
		value += increment;
		if (value > max) value = reset;
		Debug.setLog(DebugItem.UTIL, 3, index + " : Click value : " + value);
		return value;
	}
	
	/**
	 * To get the next value without updating the counter
	 * @return the new value
	 */
	protected int preview() {
		int preview = value + increment;
		if (preview > max) preview = reset;
		return preview;
	}
	
	/**
	 * To reset the value of a counter to its starting value
	 * @return the reset value
	 */
	protected int reset() {
		Debug.setLog(DebugItem.UTIL, 6, index + " : Original value : " + value);
		value = reset;
		Debug.setLog(DebugItem.UTIL, 3, index + " : Reset value : " + value);
		return value;
	}
	
	/**
	 * Pads every number with leading zeros to the digit count of the end value, so with end 9999 a
	 * start of 1 prints as 0001 and the line keeps its width.
	 */
	public String toString() {
		int length = Integer.toString(this.max).length(); 
		
		String str = index + ":" ;
		str += StringTool.adjustLength("" + reset, length, "head", "0") + ",";
		str += StringTool.adjustLength("" + max, length, "head", "0") + ",";
		str += StringTool.adjustLength("" + increment, length, "head", "0") + ",";
		str += StringTool.adjustLength("" + value, length, "head", "0");
			
		return str;
	}

}
