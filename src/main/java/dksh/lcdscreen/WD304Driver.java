/*
 * Sets up the WD driver for 30 characters, 64 when rotating, and 4 rows.
 */
package dksh.lcdscreen;

import dksh.dataport.DataPort;

public class WD304Driver extends WDLcdDriver {
    
    public WD304Driver(LcdScreen screen, DataPort port) {
        super(screen, port, 30, 64, 4);
    }
    
}
