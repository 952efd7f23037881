package dksh.tariff;

/**
 * How the value of a condition or execution field is shown and entered: a plain number, an amount,
 * a time of day or a duration in seconds, or a day type (stored as its ordinal).
 */
public enum TariffFieldType {

	/**
	 * TIME values are seconds of the day, e.g. 07:30 is 27000.
	 */
	NONE
	, INTEGER
	, DOUBLE
	, TIME
	, DURATION
	, DAY_TYPE
}
