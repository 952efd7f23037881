package dksh.lcdscreen;

/**
 * Common operations for an LCD screen; LcdScreen forwards to an implementation of this.
 */
public interface LcdScreenDriver {
    
    /** 
     * Initialize LCD screen.
     * 
     * @return true if operation is success<br/>false if operation meet error
     */
    boolean init();
    
    /** 
     * Clear LCD screen.
     * 
     * @return true if operation is success<br/>false if operation meet error
     */
    boolean clear();
    
    /** 
     * Control LCD screen back-light.
     * 
     * @param enable Control back-light , give true to turn on light
     * 
     * @return true if operation is success<br/>false if operation meet error
     */
    boolean setBackLight(boolean enable);
    
    /** 
     * Close LCD screen.
     */
    void close();
    
    /**
     * Display message to LCD screen.<br/>
     * If message bytes length greater than LCD screen can present , it will be cut<br/>
     * If message bytes length less than LCD screen can present , it will be aligned with specify position<br/>
     * If message contains any Chinese character , it may be rotate to display more message
     * 
     * @param row The row of LCD screen will display the message
     * @param message Text you want to display
     * @param alignment If message length less than LCD screen can display<br/>
     * Set the message display at start (0) , center (1) or end (2) of display line
     * 
     * @return true if operation is success<br/>false if operation meet error
     */
    boolean setText(int row, String message, int alignment);
    
    /**
     * Display message to LCD screen.<br/>
     * If message bytes length greater than LCD screen can present , it will be cut<br/>
     * If message bytes length less than LCD screen can present , it will be aligned with specify position<br/>
     * If message contains any Chinese character , it may be rotate to display more message
     * 
     * @param row The row of LCD screen will display the message
     * @param message Text you want to display
     * @param alignment If message length less than LCD screen can display<br/>
     * Set the message display at "center" (1) or "right" (2) position in text display line , any other value for start (0)
     * 
     * @return true if operation is success<br/>false if operation meet error
     */
    boolean setText(int row, String message, String alignment);
    
}
