package dksh.tariff;

/**
 * Where a condition or execution field is read or written: on the node (whole calculation), on the
 * path (the one step being transformed) or on the rate.
 */
public enum TariffFieldTarget {

	NONE
	, NODE
	, PATH
	, RATE
}
