/*
 * Represents a span within a day as a start second and a duration in seconds, read from <Start>
 * and <Duration> XML tags or given directly. The end is start plus duration and is not capped at
 * 86400. Every formatting method locks one shared static Calendar, clears it, sets SECOND to an
 * offset and formats it with a TariffConstants format. isStartIn and isEndIn test where this
 * period's edges fall inside another period.
 */
package dksh.tariff;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TariffPeriod {
	
	/**
	 * Shared by all instances. The synchronized blocks keep each clear, set and format sequence
	 * from interleaving across threads. A lenient Calendar rolls large seconds over, so 3661
	 * formats as 01:01:01.
	 */
	private static final Calendar temp = Calendar.getInstance();
	int startSecondInDay,periodDurationInSecond;
	
	/**
	 * A whole day: start 0, duration 86400.
	 */
	public static TariffPeriod getInstance() {
		return new TariffPeriod(0,86400);
	}
	
	/**
	 * A missing tag throws. A non-numeric value throws NumberFormatException from parseInt.
	 */
	public TariffPeriod(String inputString) throws Exception {
		TariffCalculator.debug.log(9,"      Period Data : "+inputString);
		
		String data = dksh.util.Xml.get(inputString,"Start");
		if (null == data) throw new Exception("<Start> tag not found.");
		this.startSecondInDay = Integer.parseInt(data);
		
		data = dksh.util.Xml.get(inputString,"Duration");
		if (null == data) throw new Exception("<Duration> tag not found.");
		this.periodDurationInSecond = Integer.parseInt(data);
	}
	
	public TariffPeriod(int start,int duration) {
		this.startSecondInDay = start;
		this.periodDurationInSecond = duration;
	}
	
	public void setStart(int start) {
		this.startSecondInDay = start;
	}
	
	public void setDuration(int duration) {
		this.periodDurationInSecond = duration;
	}
	
	/**
	 * Duration is taken from the current start, so set the start first. Start 3600 with end 7200
	 * gives duration 3600.
	 */
	public void setEnd(int end) {
		this.periodDurationInSecond = end - this.startSecondInDay;
	}
	
	public int getStart() {
		return this.startSecondInDay;
	}
	
	public int getDuration() {
		return this.periodDurationInSecond;
	}
	
	public int getEnd() {
		return (this.startSecondInDay + this.periodDurationInSecond);
	}
	
	public String toStartString() {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,this.startSecondInDay);
			return TariffConstants.PERIOD_FORMAT.format(temp.getTime());
		}
	}
	
	public String toEndString() {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,this.startSecondInDay + this.periodDurationInSecond);
			return TariffConstants.PERIOD_FORMAT.format(temp.getTime());
		}
	}
	
	public static String toString(int second) {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,second);
			return TariffConstants.PERIOD_FORMAT.format(temp.getTime());
		}
	}
	
	public static String toString(int second,SimpleDateFormat format) {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,second);
			return format.format(temp.getTime());
		}
	}
	
	/**
	 * The end is the start plus the duration on the calendar, so an end past midnight falls on the
	 * next day. Each side is prefixed with "D".
	 */
	public String toLongString() {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,this.startSecondInDay);
			String start = TariffConstants.PERIOD_LONG_FORMAT.format(temp.getTime());
			temp.add(Calendar.SECOND,this.periodDurationInSecond);
			String end = TariffConstants.PERIOD_LONG_FORMAT.format(temp.getTime());
			return "D"+start + " - D" + end;
		}
	}
	
	public String toShortString() {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,this.startSecondInDay);
			String start = TariffConstants.PERIOD_SHORT_FORMAT.format(temp.getTime());
			temp.add(Calendar.SECOND,this.periodDurationInSecond);
			String end = TariffConstants.PERIOD_SHORT_FORMAT.format(temp.getTime());
			return start + " - " + end;
		}
	}
	
	public String toString() {
		synchronized (temp) {
			temp.clear();
			temp.set(Calendar.SECOND,this.startSecondInDay);
			String start = TariffConstants.PERIOD_FORMAT.format(temp.getTime());
			temp.add(Calendar.SECOND,this.periodDurationInSecond);
			String end = TariffConstants.PERIOD_FORMAT.format(temp.getTime());
			return start + " - " + end;
		}
	}
	
	/**
	 * True when this period's end lies in the half-open span (start, end] of comparePeriod.
	 * Against 0–3600, a period ending at 3600 counts.
	 */
	boolean isEndIn(TariffPeriod comparePeriod) {
		return (
			comparePeriod.getStart() < this.getEnd() &&
			comparePeriod.getEnd() >= this.getEnd()
		);
	}
	
	/**
	 * True when this period's start lies in [start, end) of comparePeriod. Against 0–3600, a
	 * period starting at 3600 does not count.
	 */
	boolean isStartIn(TariffPeriod comparePeriod) {
		return (
			comparePeriod.getStart() <= this.getStart() &&
			comparePeriod.getEnd() > this.getStart());
	}
	
}
