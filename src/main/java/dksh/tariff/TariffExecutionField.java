/*
 * Lists the fields a tariff execution can act on. Each field has a display tag, an optional
 * tooltip, a value type and the level it applies to (path, rate or node). getEnum resolves either
 * the display tag or the constant name. The filtered methods leave out the first filter constants
 * (NONE and the two deprecated entries), so the order of the constants decides what is hidden.
 */
package dksh.tariff;

/**
 * Enum definition for all tariff fields, including type and target
 */
public enum TariffExecutionField {

    /**
     * NONE is the only constant with a null tooltip.
     */
    NONE("None", 
         null,
         TariffFieldType.NONE,
         TariffFieldTarget.NONE),
    /**
     * This and the next constant fall inside the filtered-out prefix; a new constant placed before
     * STEP_AMOUNT would change which entries are hidden.
     */
    @Deprecated
    STEP_INCREMENT("Step Increment (Once)", "Step increment used in the step transform ( one time )",
         TariffFieldType.INTEGER,
         TariffFieldTarget.PATH),
    @Deprecated
    APPLY_COUNT("Apply Count", "Times for applying this step",
         TariffFieldType.INTEGER,
         TariffFieldTarget.RATE),
    STEP_AMOUNT("Step Amount (Once)", "Step amount used in the step transform ( one time )",
         TariffFieldType.DOUBLE,
         TariffFieldTarget.PATH),
    STEP_LENGTH("Step Length (Once)", "Step length used in the step transform ( one time )",
         TariffFieldType.DURATION,
         TariffFieldTarget.PATH),
    STEP_END("Step End (Once)", "Step end time in the step transform ( one time )",
        TariffFieldType.TIME,
        TariffFieldTarget.PATH),
    GLOBAL_STEP("Global Step", "Value of Global Step Counter",
        TariffFieldType.INTEGER,
        TariffFieldTarget.NODE),
    GLOBAL_STEP_INCREMENT("Global Step Increment (Once)", "Global Step increment used in the step transform ( one time )",
        TariffFieldType.INTEGER,
        TariffFieldTarget.PATH),
    LOCAL_STEP_INCREMENT("Local Step Increment (Once)", "Local Step increment used in the step transform ( one time )",
        TariffFieldType.INTEGER,
        TariffFieldTarget.PATH),

    REGISTER_A("Register A", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_B("Register B", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_C("Register C", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_D("Register D", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_E("Register E", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_F("Register F", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_G("Register G", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_H("Register H", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_I("Register I", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),
    REGISTER_J("Register J", "Customized value for advanced setting", TariffFieldType.INTEGER, TariffFieldTarget.NODE),

    ;
    private final String tag;
    private final TariffFieldType type;
    private final TariffFieldTarget target;
    /**
     * Not final, and each enum constant is a single shared instance, so setToolTipText changes the
     * text for every user of that constant for the rest of the run.
     */
    private String toolTipText;
    // Number of leading entries left out of the filtered lists
    private static int filter = 3;

    private TariffExecutionField(String tag, String tooltiptext, TariffFieldType type, TariffFieldTarget target) {
        this.tag = tag;
        this.type = type;
        this.target = target;
        this.toolTipText = tooltiptext;
    }

    public TariffFieldTarget getTarget() {
        return target;
    }

    public TariffFieldType getType() {
        return type;
    }

    public String getToolTopText() {
        // Returns the current tooltip text, including any value set through setToolTipText.
        return toolTipText;
    }

    public void setToolTipText(String toolTipText) {
        this.toolTipText = toolTipText;
    }

    /**
     * Get tag of this enum
     *
     * @return tag
     */
    public String getTag() {
        return tag;
    }

    public static String[] getTags() {
        // Keeps the order of values(), so index i of the result matches ordinal i.
        String[] tags = new String[values().length];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = values()[i].getTag();
        }
        return tags;
    }

    public static String[] getFilteredTags() {
        // With 19 constants and a filter of 3, this gives 16 tags starting at STEP_AMOUNT, and
        // index i maps to ordinal i + 3.
        String[] tags = new String[values().length - filter];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = values()[i + filter].getTag();
        }
        return tags;
    }

    public static TariffExecutionField getEnum(String tag) {
        // Each constant is checked by tag first, then by name, so "Register A" and "REGISTER_A"
        // both resolve to REGISTER_A. A null or unknown tag returns null.
        for (int i = 0; i < values().length; i++) {
            if (values()[i].getTag().equals(tag)) {
                return values()[i];
            }
            if (values()[i].toString().equals(tag)) {
                return values()[i];
            }
        }
        return null;
    }

    public static TariffExecutionField[] getFilteredEnum() {
        TariffExecutionField[] tags = new TariffExecutionField[values().length - filter];
        // Copies the same range as getFilteredTags, so the two arrays line up index by index.
        System.arraycopy(values(), filter, tags, 0, tags.length);
        return tags;
    }
}
