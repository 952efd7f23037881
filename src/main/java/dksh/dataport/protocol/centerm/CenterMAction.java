package dksh.dataport.protocol.centerm;

/**
 * CENTERM Action Command Container
 */
public enum CenterMAction
{
	/** Split the screen to some windows */
	WINDOW_DIVISION(0x01),
	/** Display a temporary string to a selected window */
	TEXT_TO_WINDOW(0x02),
	/** Display a temporary image to a selected window */
	IMAGE_TO_WINDOW(0x03),
	/** Display a static string to a selected window */
	STATIC_TEXT_TO_WINDOW(0x04),
	/** Set clock to a selected window */
	CLOCK_TO_WINDOW(0x05),
	/** Display a window */
	PLAY_PROGRAM(0x06),
	/** Clear a specified window's data */
	SAVE_OR_CLEAR_DATA(0x07),
	/** Display a stored window at present */
	PLAY_STORED_PROGRAM_1_BYTE(0x08),
	/** Display a stored window at present */
	PLAY_STORED_PROGRAM_2_BYTES(0x09),
	/** Set a variable serial number */
	SET_VARIABLE(0x0A),
	/** Display a stored window at present with a search variable serial number */
	PLAY_STORED_PROGRAM_WITH_SET_VARIABLE(0x0B),
	/** Set an independent window (1-byte command) */
	SET_GLOBAL_WINDOW(0x0C),
	/** Push variable */
	PUSH_VARIABLE(0x0D),
	/** Timer function */
	SET_TIMER(0x0E),
	/** Set an independent window with a variable serial number */
	SET_GLOBAL_WINDOW_WITH_SET_VARIABLE(0x0F),
	/** Pure text to a selected window */
	PURE_TEXT_TO_WINDOW(0x12),
	/** set program template */
	SET_PROGRAM_TEMPLATE(0x81),
	/** program template mode */
	PROGRAM_TEMPLATE_MODE(0x82),
	/** query template */
	QUERY_TEMPLATE(0x83),
	/** delete program */
	DELETE_PROGRAM(0x84),
	/** send text to a window */
	SEND_TEXT_TO_WINDOW(0x85),
	/** send picture to a window */
	SEND_PICTURE_TO_WINDOW(0x86),
	/** clock to a window with a variable serial number */
	CLOCK_TO_WINDOWS(0x87),
	/** send a stored program to a window with a variable serial number */
	SEND_ALONE_PROGRAM(0x88),
	/** set program property */
	SET_PROGRAM_PROPERTY(0x8A),
	/** set play plan */
	SET_PLAY_PLAN(0x8B),
	/** delete play plan */
	DELETE_PLAY_PLAN(0x8C),
	/** query play plan */
	QUERY_PLAY_PLAN(0x8D);
	
	/**
	 * The command code sent on the wire; codes from 0x80 up become negative once cast to a signed
	 * byte.
	 */
	final byte data;
	
	/**
	 * Create Action Command Container object
	 * @param data the data of the action
	 */
	CenterMAction(int data)
	{
		// Every code listed fits in one unsigned byte, from 0x01 to 0x8D; it is narrowed to a Java
		// byte here.
		this.data = (byte) data;
	}
}
