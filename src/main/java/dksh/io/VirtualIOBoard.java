/*
 * Emulates an I/O control board on a TCP server data port. Each incoming "#" plus code command
 * updates the toggles and labels of VirtualIOBoardGui or plays a sound, then echoes "#", the code
 * and "*"; code R instead reports the inputs as two bytes. The constructor sets the look and feel,
 * builds the GUI, opens the port and registers this object as listener, so all commands arrive
 * through notifyDataAvailable. The GUI's autoEPED value is used both as the arm travel time for
 * auto-toggling end-position inputs and, through getArmOperatingTime, by VirtualBarrier.
 * soundStack carries the last LED signal so its sound plays when the next signal arrives.
 */
package dksh.io;

import dksh.ServicesPortRegister;
import dksh.dataport.DataPort;
import dksh.dataport.DataPortException;
import dksh.dataport.DataPortListener;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.LookAndFeel;
import dksh.sound.OctopusSound;
import dksh.sound.SystemSound;

import java.awt.Color;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class VirtualIOBoard implements DataPortListener {
    /**
     * Package-private so VirtualBarrier can read this GUI's size and location to place its own
     * window.
     */
    final VirtualIOBoardGui gui;
    private final DataPort dp;
    /**
     * -1 means no pending sound, 1 means green was signalled last, 0 means red was signalled last.
     */
    private int soundStack = -1;
    
    public VirtualIOBoard() throws IOException, DataPortException {
        // DEFAULT LAF //
        LookAndFeel.setDefault();
        // Initialize GUI Component //
        gui = new VirtualIOBoardGui();
        // Prepare Data Port //
        dp = new DataPort("VirtualIO");
        // Listens as a TCP server on the port registered for VIRTUAL_IO_BOARD.
        dp.openPort("tcpserver-"+ServicesPortRegister.VIRTUAL_IO_BOARD.getPort());
        dp.addDataPortListener(this);
    }

    /**
     * Milliseconds, taken from the same autoEPED control that times the simulated end-position
     * inputs.
     */
    int getArmOperatingTime() {
        return gui.autoEPED.getValue();
    }

    /*
     * Interface DataPortListener
     */
    @Override public void notifyCommunicationError() {// Nothing to do
    }

    @Override public void notifyTcpConnected(InetAddress addr) {// Nothing to do
    }

    @Override public void notifyTcpDisconnected(InetAddress addr) {// Nothing to do
    }

    /**
     * Answers the commands received on the data port.
     */
    @Override public void notifyDataAvailable(InetSocketAddress addr) {
        try {
            // A command needs at least the marker and the code byte; with fewer bytes nothing is
            // read here and handling waits for a later notification.
            if (dp.length() >= 2) {
                if (dp.rxChar().equals("#")) {
                    // The code byte is matched against character constants '0' to '9' and 'A' to
                    // 'R'.
                    switch (dp.rxData()) {
                        case '0': {// SIGNAL_ARM_DOWN
                            SystemSound.beep();
                            gui.armOutput[0].setSelected(true);
                            // With autoEPED above 0, two threads simulate arm travel: one clears
                            // armInput[1] after a tenth of the time, the other sets armInput[0]
                            // after the full time; e.g. 3000 gives 300 ms and 3000 ms.
                            if (gui.autoEPED.getValue() > 0) {
                                (new Thread() {
                                    @Override public void run() {
                                        try {
                                            sleep(gui.autoEPED.getValue() / 10);
                                            gui.armInput[1].setSelected(false);
                                        } catch (final Exception e) {
                                            //Ignore
                                        }
                                    }
                                }).start();
                                (new Thread() {
                                    @Override public void run() {
                                        try {
                                            sleep(gui.autoEPED.getValue());
                                            gui.armInput[0].setSelected(true);
                                        } catch (final Exception e) {
                                            //Ignore
                                        }
                                    }
                                }).start();
                            }
                            // Every handled command is acknowledged by echoing its code between
                            // "#" and "*", then flushed so the reply is sent at once.
                            dp.txString("#0*");
                            dp.flush();
                            break;
                        }
                        case '1': {// SIGNAL_ARM_UP
                            SystemSound.doubleBeep();
                            gui.armOutput[1].setSelected(true);
                            // Mirror of arm-down: armInput[0] is cleared after a tenth of the time
                            // and armInput[1] is set after the full time.
                            if (gui.autoEPED.getValue() > 0) {
                                (new Thread() {
                                    @Override public void run() {
                                        try {
                                            sleep(gui.autoEPED.getValue() / 10);
                                            gui.armInput[0].setSelected(false);
                                        } catch (final Exception e) {
                                            //Ignore
                                        }
                                    }
                                }).start();
                                (new Thread() {
                                    @Override public void run() {
                                        try {
                                            sleep(gui.autoEPED.getValue());
                                            gui.armInput[1].setSelected(true);
                                        } catch (final Exception e) {
                                            //Ignore
                                        }
                                    }
                                }).start();
                            }
                            dp.txString("#1*");
                            dp.flush();
                            break;
                        }
                        case '2': {// SIGNAL_LED_GREEN
                            // The sound belongs to the previous LED signal, not this one; e.g.
                            // green then red plays success on the red command and stores 0, and
                            // the first signal after a reset plays nothing.
                            if (soundStack == 1) {
                                OctopusSound.success();
                            } else if (soundStack == 0) {
                                OctopusSound.failure();
                            }
                            soundStack = 1;
                            dp.txString("#2*");
                            dp.flush();
                            break;
                        }
                        case '3': {// SIGNAL_LED_RED
                            if (soundStack == 1) {
                                OctopusSound.success();
                            } else if (soundStack == 0) {
                                OctopusSound.failure();
                            }
                            // Red stores 0, so the failure sound plays when the next LED signal or
                            // LED_STOP arrives.
                            soundStack = 0;
                            dp.txString("#3*");
                            dp.flush();
                            break;
                        }
                        case '4': {// SIGNAL_DISP_FULL
                            gui.fullLabel.setForeground(Color.WHITE);
                            gui.fullLabel.setBackground(Color.RED);
                            dp.txString("#4*");
                            dp.flush();
                            break;
                        }
                        case '5': {// SIGNAL_CLOSE
                            // motorOutput[1] is the close output; it is cleared by code B or
                            // STOPALL.
                            gui.motorOutput[1].setSelected(true);
                            dp.txString("#5*");
                            dp.flush();
                            break;
                        }
                        case '6': {// SIGNAL_OPEN
                            gui.motorOutput[0].setSelected(true);
                            dp.txString("#6*");
                            dp.flush();
                            break;
                        }
                        case '7': {// SIGNAL_UP_PASSIVE
                            // Clears the arm-down output set by code 0; code 8 does the same for
                            // the arm-up output.
                            gui.armOutput[0].setSelected(false);
                            dp.txString("#7*");
                            dp.flush();
                            break;
                        }
                        case '8': {// SIGNAL_DOWN_PASSIVE
                            gui.armOutput[1].setSelected(false);
                            dp.txString("#8*");
                            dp.flush();
                            break;
                        }
                        case '9': {// LED_STOP
                            if (soundStack == 1) {
                                OctopusSound.success();
                            } else if (soundStack == 0) {
                                OctopusSound.failure();
                            }
                            // Plays the pending sound and clears it, so the next LED signal starts
                            // with nothing to play.
                            soundStack = -1;
                            dp.txString("#9*");
                            dp.flush();
                            break;
                        }
                        case 'A': {// SIGNAL_DISP_CLEAR
                            gui.fullLabel.setForeground(Color.GRAY);
                            gui.fullLabel.setBackground(Color.DARK_GRAY);
                            dp.txString("#A*");
                            dp.flush();
                            break;
                        }
                        case 'B': {// close motor output off
                            gui.motorOutput[1].setSelected(false);
                            dp.txString("#B*");
                            dp.flush();
                            break;
                        }
                        case 'C': {// STOPALL
                            // Clears every arm, motor and LED output and the display,
                            // acknowledges, then sends two identification lines, each ended with a
                            // 0x0D carriage return byte.
                            for (int i = 0; i < gui.armOutput.length; i++) {
                                gui.armOutput[i].setSelected(false);
                            }
                            gui.fullLabel.setForeground(Color.GRAY);
                            gui.fullLabel.setBackground(Color.DARK_GRAY);
                            gui.motorOutput[0].setSelected(false);
                            gui.motorOutput[1].setSelected(false);
                            gui.ledOutput[0].setSelected(false);
                            gui.ledOutput[1].setSelected(false);
                            gui.ledOutput[2].setSelected(false);
                            dp.txString("#C*");
                            dp.flush();
                            dp.txString("** ACME **");
                            dp.txHexString("0D");
                            dp.txString("I/O CTL BD VIRTUAL 1.0");
                            dp.txHexString("0D");
                            dp.flush();
                            break;
                        }
                        case 'D': {// SIGNAL_STOP
                            gui.motorOutput[0].setSelected(false);
                            dp.txString("#D*");
                            dp.flush();
                            break;
                        }
                        case 'E': {// START_LED_GREEN (greenLED ON)
                            gui.ledOutput[0].setSelected(true);
                            dp.txString("#E*");
                            dp.flush();
                            break;
                        }
                        case 'F': {// STOP_LED_GREEN (greenLED OFF)
                            gui.ledOutput[0].setSelected(false);
                            dp.txString("#F*");
                            dp.flush();
                            break;
                        }
                        case 'G': {// START_LED_RED (redLED ON)
                            gui.ledOutput[1].setSelected(true);
                            dp.txString("#G*");
                            dp.flush();
                            break;
                        }
                        case 'H': {// STOP_LED_RED (redLED OFF)
                            gui.ledOutput[1].setSelected(false);
                            dp.txString("#H*");
                            dp.flush();
                            break;
                        }
                        case 'I': {// START_LED_WHITE (whiteLED ON)
                            gui.ledOutput[2].setSelected(true);
                            dp.txString("#I*");
                            dp.flush();
                            break;
                        }
                        case 'J': {// STOP_LED_WHITE (whiteLED OFF)
                            gui.ledOutput[2].setSelected(false);
                            dp.txString("#J*");
                            dp.flush();
                            break;
                        }
                        case 'R': {// CHECK INPUT STATUS
                            // Inputs are active-low: each byte starts at 0xff and each selected
                            // input clears its own bit; e.g. pathInput[1] and armInput[0] selected
                            // give data0 = 0xff - 1 - 8 = 0xF6. Each bit is subtracted at most
                            // once, so both values stay between 0 and 255.
                            int data0 = 0xff;
                            int data1 = 0xff;
                            if (gui.pathInput[1].isSelected()) {
                                data0--;
                            }
                            if (gui.pathInput[2].isSelected()) {
                                data0 -= 2;
                            }
                            if (gui.pathInput[3].isSelected()) {
                                data0 -= 4;
                            }
                            if (gui.armInput[0].isSelected()) {
                                data0 -= 8;
                            }
                            if (gui.armInput[1].isSelected()) {
                                data0 -= 16;
                            }
                            if (gui.pathInput[0].isSelected()) {
                                data0 -= 32;
                            }
                            if (gui.doorInput[0].isSelected()) {
                                data0 -= 64;
                            }
                            if (gui.armInput[3].isSelected()) {
                                data0 -= 128;
                            }
                            // The lowest bit of the second byte comes from the GUI's buttonPressed
                            // field rather than from a toggle.
                            if (gui.buttonPressed) {
                                data1--;
                            }
                            if (gui.sensorInput[0].isSelected()) {
                                data1 -= 2;
                            }
                            if (gui.sensorInput[1].isSelected()) {
                                data1 -= 4;
                            }
                            if (gui.sensorInput[2].isSelected()) {
                                data1 -= 8;
                            }
                            if (gui.micsInput[1].isSelected()) {
                                data1 -= 16;
                            }
                            if (gui.armInput[2].isSelected()) {
                                data1 -= 32;
                            }
                            if (gui.micsInput[0].isSelected()) {
                                data1 -= 64;
                            }
                            if (gui.doorInput[1].isSelected()) {
                                data1 -= 128;
                            }
                            // Reply frame is "#R", the two status bytes in order, then "*".
                            dp.txString("#R");
                            dp.txData(data0);
                            dp.txData(data1);
                            dp.txString("*");
                            dp.flush();
                            break;
                        }
                        // Unknown codes get no reply and leave the GUI unchanged.
                        default: {// OTHER SIGNAL
                            break;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            // Any exception while reading, updating the GUI or replying is logged under IOBOARD
            // and the command is dropped.
            Debug.setLog(DebugItem.IOBOARD,e);
        }
    }
}
