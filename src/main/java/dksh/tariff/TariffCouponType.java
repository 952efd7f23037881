package dksh.tariff;

/**
 * Coupon kinds a tariff parameter can carry. ANY is only used for matching (TariffCoupon.isType) and
 * is left out of the filtered lists.
 */
public enum TariffCouponType {

	ANY("Any Coupon")
	, TIME_COUPON("Time Coupon")
	, DAILY_TIME_COUPON("Daily Time Coupon")
	, CASH_COUPON("Cash Coupon")
	;

	private final String tag;

	TariffCouponType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * Number of leading constants (ANY) left out of the filtered lists.
	 */
	private static int filter = 1;

	public static String[] getFilteredTags() {
		// For example, four constants minus 1 give three tags, Time Coupon to Cash Coupon.
		String[] tags = new String[values().length - filter];
		for (int i = 0; i < tags.length; i++) tags[i] = values()[i + filter].getTag();
		return tags;
	}

	/**
	 * The constant of the tag; null when none matches.
	 */
	public static TariffCouponType getEnum(String tag) {
		// Only tags match here, so a constant name such as CASH_COUPON gives null.
		for (TariffCouponType type : values()) {
			if (type.getTag().equals(tag)) return type;
		}
		return null;
	}
}
