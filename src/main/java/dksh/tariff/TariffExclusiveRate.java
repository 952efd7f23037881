package dksh.tariff;

/**
 * Exclusive part of the Exclusive Time Slot
 */
public class TariffExclusiveRate extends TariffRegularRate {

    /**
     * Initialize the logic
     *
     * @param tariffType
     */
    TariffExclusiveRate(int tariffType) {
        super(tariffType);
    }
}
