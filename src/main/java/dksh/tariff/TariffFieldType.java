package dksh.tariff;

/**
 * How the value of a condition or execution field is shown and entered: a plain number, an amount,
 * a time of day or a duration in seconds, or a day type (stored as its ordinal).
 */
public enum TariffFieldType {

	NONE("None")
	, INTEGER("Integer")
	, DOUBLE("Decimal")
	, TIME("Time of Day")
	, DURATION("Duration")
	, DAY_TYPE("Day Type")
	;

	private final String tag;

	TariffFieldType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
