package dksh;

/**
 * Kind of unit of a car park that joins the FieldNet network.
 */
public enum CarParkUnitType {
	BARRIER_EXIT_UNIT("Exit Unit");

	/**
	 * Display text of the unit kind, as given to the constant.
	 */
	private final String tag;

	CarParkUnitType(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
