package dksh.fieldnet;

/**
 * Standardized {@link FieldNet} remote command class.<br>
 * Used to expedite parameter parsing and filter remote command by code.
 *
 * @see FieldNetMessage
 *
 */
public enum FieldNetCommand {

    /**
     * A short beep on clients.
     */
    SINGLE_BEEP("SBEEP", true, false, 0, 0),

    /**
     * Two beep on clients.
     */
    DOUBLE_BEEP("DBEEP", true, false, 0, 0),

    /**
     * Alert the client. Buffered while the member is offline.
     */

    ALERT("ALERT", true, true, 4, 0),

    /**
     * Like ALERT, this is buffered for offline members and takes four execute parameters.
     */
    EVENT("EVENT", true, true, 4, 0),

    /**
     * Turn the barrier to up position.
     */
    BARRIER_UP("BARUP", true, false, 0, 1),

    /**
     * Turn the barrier to down position.
     */
    BARRIER_DOWN("BARDN", true, false, 0, 1),

    /**
     * Lock the barrier.
     */
    BARRIER_LOCK("BARLK", true, false, 0, 1),

    /**
     * Unlock barrier to allow its usual operation.
     */
    BARRIER_UNLOCK("BARUL", true, false, 0, 1),

    /**
     * Requested Parameter List:<br>
     * | ON | OFF<br>
     */
    IO_BOARD_STATUS_CHANGED("IOBSC", true, false, 2, 0),

    /**
     * The last two arguments are the counts of execute parameters and result parameters. For
     * example, this query sends no parameters and expects seventeen back.
     */
    IO_BOARD_STATUS_QUERY("IOBSQ", true, false, 0, 17),

    PRINTER_STATUS_QUERY("PRTSQ", true, false, 0, 0),

    CARD_READER_STATUS_QUERY("CRSTQ", true, false, 0, 0),
    CARD_READER_AVAILABLE_TYPE_QUERY("CRATQ", true, false, 0, 1),
    CARD_READER_OCTOPUS_ID_QUERY("CROIQ", true, false, 0, 1),
    CARD_READER_OCTOPUS_ID_CHANGED("CROIC", true, false, 2, 0),

    /** Increment park space count by the designated amount. */
    SPACE_COUNTER_INCREMENT("SCINC", true, false, 3, 0),

    /** Decrement park space count by the designated amount. */
    SPACE_COUNTER_DECREMENT("SCDEC", true, false, 3, 0),

    /**
     * Synchronize park space counter with the given values. <br>
     * | Total Available Weighed | Normal Available Weighed | Reserved Available Weighed |
     */
    SPACE_COUNTER_SYNC("SCSYN", true, false, 3, 0),

    /**
     * Set park space counter and in-out parameter
     */
    SPACE_COUNTER_SET("SCSET", true, false, 5, 0),

    /**
     * Pull park space counter states
     */
    SPACE_COUNTER_GET("SCGET", true, false, 2, 5),

    /**
     * Simulate barrier toll gate key press with given signature values<br>
     * | Key Code |
     */
    LINK_MOVEMENT("LKMOV", true, false, 1, 0),

    /**
     * Query link unit executive program
     */
    LINK_OCTOPUS_PROGRAM_QUERY("LKOPQ", true, false, 0, 1),

    /**
     * Notify the link unit of a changed octopus card ID.<br>
     * <br>
     * Parameter list: <br>
     * | Octopus_ID | Location_Code | User Program |
     */
    LINK_OCTOPUS_ID_CHANGED("LKOIC", true, false, 3, 0),

    /**
     * Set gate unit in jam status.<br>
     * Parameter List: | IS_SET
     */
    LINK_JAM_SET("LKJAM", true, false, 1, 1),

    /**
     * Query if the gate unit in JAM status
     */
    LINK_JAM_QUERY("LKJAQ", true, false, 0, 1),

    /**
     * Instruct link units to update their local card parking cache.
     */
    LINK_CARD_FORCE_UPDATE("LKCFU", true, false, 0, 0),

    /** Instruct barrier to start/stop double entry bypass. */
    LINK_DOUBLE_ENTRY_BYPASS("LKDEB", true, false, 1, 0),

    /**
     * Buffer an SQL statement on the remote member.
     */
    SQL_BUFFER("SQLBF", false, false, 1, 0),

    /** Commit buffered SQL statements. */
    SQL_COMMIT("SQLCM", false, false, 0, 0),
    /** Clear any SQL statements buffered before commit */
    SQL_CLEAR("SQLCR", false, false, 0, 0),

    /* ----- Car Park Numbers Plate Recognition ----- */

    /**
     * Request upload folder of camera unit to upload file.
     */
    LICENSE_UPLOAD_PATH_QUERY("LPUPQ", true, false, 0, 1),

    /**
     * Forward this single file to the camera unit for recognition.<br>
     * <br>
     * Parameter List: <br>
     * | Local file path | Location Code | File name | Result in database (boolean)|
     */
    LICENSE_RECOGNIZE_SINGLE_FILE("LPRSF", true, false, 4, 1),

    /* ----- Park-Guide System ----- */
    /**
     * Instruct the carpark guidance system to capture a number plate. <br>
     * <br>
     * Parameter List:<br>
     * | MAC Address | Parking Slot Code | Number Keyed in |
     */
    PGS_CAPTURE("PGSCT", true, false, 3, 0),

    /**
     * Instruct the carpark guidance system to reserve a parking lot.<br>
     * <br>
     * Parameter List:<br>
     * | MAC Address | Parking Slot Code | Number Keyed in | Start Time |
     */
    PGS_RESERVE("PGSRS", true, false, 4, 0),

    /**
     * Set the default color of guidance panel.<br>
     * <br>
     * Parameter List:<br>
     * | MAC Address | Color Code |
     */
    PGS_SET_COLOR("PGSSC", true, false, 2, 0),

    /**
     * Apply car in event.<br>
     * <br>
     * Parameter List: | MAC Address |
     */
    PGS_OBJECT_IN("PGSOI", true, false, 1, 0),

    /**
     * Apply car out event.<br>
     * <br>
     * Parameter List: | MAC Address |
     */
    PGS_OBJECT_OUT("PGSOO", true, false, 1, 0),

    /**
     * Update a bay detector status.<br>
     * <br>
     * Parameter List:<br>
     * | Bay-code | Bay-panel Number | Status name | Updated-from mac | Last-Heard-from-time | RAW file path |
     */
    PGS_BAY_STATUS("PGSBS", true, false, 6, 0),

    /**
     * Request a refresh of the guidance system status.
     */
    PGS_STATUS_REFRESH("PGSSR", true, false, 0, 0),

    /**
     * Override the state of a guidance panel.<br>
     * <br>
     * Parameter List: | MAC Address | MAP state | Updated From Mac |
     */
    PGS_OVERRIDE_STATE("PGSOS", true, false, 3, 0),

    /**
     * Notify an authorized licence plate number.<br>
     * <br>
     * Parameter List:<br>
     * | Query Mac | Query Number |
     *
     * @see #PGS_UNAUTHORIZED_LPN
     */
    PGS_AUTHORIZED_LPN("PGSAL", true, false, 2, 0),

    /**
     * Notify an unauthorized licence plate number.
     *
     * @see #PGS_AUTHORIZED_LPN
     */
    PGS_UNAUTHORIZED_LPN("PGSBL", true, false, 1, 0),

    /**
     * Manually entered licence plate number.
     */
    PGS_LPN_MANUAL("PGSLM", true, false, 2, 0),

    PGS_LPN_NOTIFICATION("PGSLN", true, false, 4, 0),

    PGS_RECORD_NOTIFICATION("PGSRN", true, false, 8, 0),

    /**
     * Change guidance panels to be in <i>Test Mode</i>.
     */
    PGS_TEST_MODE("PGSTM", true, false, 1, 0),

    /**
     * Shut down the guidance system.
     */
    PGS_SHUT_DOWN("PGSSD", true, false, 0, 0),

    /**
     * Notify ALPR <i>camera management server</i> with Image Paths.
     */
    PGS_IMAGE_READY("PGSIR", true, false, 4, 0),

    /**
     * Query the camera bus.
     */
    PGS_CAMERA_BUS_QUERY("PGSBQ", true, false, 0, 0),

    /**
     * Request of camera hardware status.
     */
    PGS_CAMERA_STATUS_QUERY("PGSSQ", true, false, 3, 0),

    /* ----- EVSE ----- */

    EVSE_MODE_SET("EVMDS", true, false, 2, 4),

    EVSE_MODE_CHANGED("EVMDC", true, false, 4, 0),

    EVSE_STATION_ID_QUERY("EVSIQ", true, false, 0, 1),

    EVSE_CHARGE_INFO_UPDATE("EVCIU", true, false, 12, 0),

    EVSE_TARGET_VALUE_SET("EVTVS", true, false, 3, 3),

    EVSE_TARGET_VALUE_QUERY("EVTVQ", true, false, 0, 3);

    /**
     * The five-letter code identifies the command on the wire. getEnum matches it before the
     * constant name, so codes must stay unique and must not equal another constant's name.
     */
    private final String code;
    private final boolean quickResponseAck;
    /**
     * Only ALERT and EVENT set this flag.
     */
    private final boolean bufferMessageIfMemberFoundDisconnected;
    private final int executeParameterRequired;
    private final int resultParameterRequired;

    /**
     * Argument order: wire code, auto-ACK on receipt, buffer while offline, execute parameter
     * count, result parameter count.
     */
    FieldNetCommand(String code, boolean quickResponseAck, boolean bufferMessageIfMemberFoundDisconnected,
            int executeParameterRequired, int resultParameterRequired) {
        this.code = code;
        this.quickResponseAck = quickResponseAck;
        this.bufferMessageIfMemberFoundDisconnected = bufferMessageIfMemberFoundDisconnected;
        this.executeParameterRequired = executeParameterRequired;
        this.resultParameterRequired = resultParameterRequired;
    }

    /**
     * The 5-letter text code of this command.
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Whether receiver should automatically ACK the sender or force user to reply in later
     * consideration.
     *
     * @see FieldNetListener#commandArrived(FieldNetMember, FieldNetMessage, FieldNetCommand,
     *      String[])
     */
    public boolean isQuickAck() {
        return this.quickResponseAck;
    }

    public boolean bufferWhenOffline() {
        return this.bufferMessageIfMemberFoundDisconnected;
    }

    public int getExeParaLength() {
        return this.executeParameterRequired;
    }

    public int getResultParaLength() {
        return this.resultParameterRequired;
    }

    /**
     * Return enumerated member
     *
     * @param code
     *            The 5-letter text code or the constant name of the command.
     * @return <code>FieldNetCommand</code> whose code or name equals the given text.
     *         Return <code>null</code> if code have no relation with any <code>FieldNetCommand</code>.
     */
    public static FieldNetCommand getEnum(String code) {
        // A linear search over the constants; it returns null for unknown text or null input.
        for (int i = 0; i < FieldNetCommand.values().length; i++) {
            if (FieldNetCommand.values()[i].getCode().equals(code))
                return FieldNetCommand.values()[i];
            if (FieldNetCommand.values()[i].toString().equals(code))
                return FieldNetCommand.values()[i];
        }
        return null;
    }

}
