/*
 * Simulates an IO board in an always-on-top Swing window, with check boxes as input signals
 * labelled by IOBoardTriggerSource tags and radio buttons as outputs. A plain button tracks
 * whether it is held down, and an integer chooser holds an auto-control value. The constructor
 * creates each widget group, nests the groups in titled panels, packs the frame and places it at
 * the bottom-right corner of the screen. It then records the frame's left edge in finalXLocation.
 * Closing the window only iconifies it, and the widget state stays in protected fields where other
 * code can read or set it.
 */
package dksh.io;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.ScreenSizeTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VirtualIOBoardGui extends JFrame implements MouseListener
{
    // Misc
    protected JCheckBox[] micsInput;
    protected final static IOBoardTriggerSource[] miscSource = { IOBoardTriggerSource.BP, IOBoardTriggerSource.TW };

    // Door
    protected JCheckBox[] doorInput;
    protected final static IOBoardTriggerSource[] doorSource = { IOBoardTriggerSource.DR, IOBoardTriggerSource.BDR };

    // Motor
    protected JRadioButton[] motorOutput;
    protected final static String[] motorOutputString = { "Direction", "On / Off" };

    // Ticket - Receipt - Barcode Reader
    protected JButton ticketButton;
    /**
     * True from the moment the ticket button is pressed until it is released, as set by
     * mousePressed and mouseReleased.
     */
    protected boolean buttonPressed = false;
    protected JCheckBox[] sensorInput;
    protected final static IOBoardTriggerSource[] sensorSource = { IOBoardTriggerSource.IR, IOBoardTriggerSource.S1, IOBoardTriggerSource.S2 };
    protected JRadioButton[] ledOutput;
    /**
     * Three entries give three LEDs: index 0 goes to the ticket panel, 1 to the receipt panel
     * beside IR, and 2 to the reader panel beside S1 and S2.
     */
    protected final static String[] ledOutputString = { "LED", "LED", "LED" };

    // Autocontrol EPED
    protected JIntegerChooser autoEPED = new JIntegerChooser(2000, 0, 10000, 1000);

    // Arm
    protected JCheckBox[] armInput;
    protected final static IOBoardTriggerSource[] armSource = { IOBoardTriggerSource.EP, IOBoardTriggerSource.ED, IOBoardTriggerSource.AF, IOBoardTriggerSource.BPWR };
    protected JRadioButton[] armOutput;
    protected final static String[] armOutputString = { "Up Control", "Down Control" };

    // Path
    protected JCheckBox[] pathInput;
    protected final static IOBoardTriggerSource[] pathSource = { IOBoardTriggerSource.HS, IOBoardTriggerSource.PL, IOBoardTriggerSource.AS, IOBoardTriggerSource.AUX };
    protected JLabel fullLabel = new JLabel("FULL", JLabel.CENTER);

    /**
     * Starts as the screen width; the constructor replaces it with the frame's x position minus 5
     * once the frame has been placed.
     */
    public static int finalXLocation = ScreenSizeTool.getScreenBounds().width;

    public VirtualIOBoardGui()
    {
        super("Virtual IO Board");

        // Ticket - Receipt - Barcode Reader
        this.ticketButton = new JButton(" ");
        ticketButton.setFocusable(false);
        ticketButton.addMouseListener(this);
        this.ledOutput = new JRadioButton[ledOutputString.length];
        for (int i = 0; i < ledOutput.length; i++)
        {
            ledOutput[i] = new JRadioButton(ledOutputString[i]);
            ledOutput[i].setSelected(false);
            ledOutput[i].setFocusable(false);
            final int index = i;
            // Clicking an ungrouped JRadioButton flips its selection before firing this event, and
            // flipping it back here cancels the click. Only code can change what the LED shows.
            ledOutput[i].addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    ledOutput[index].setSelected(!ledOutput[index].isSelected());
                }
            });
        }

        // Motor
        this.motorOutput = new JRadioButton[motorOutputString.length];
        for (int i = 0; i < motorOutput.length; i++)
        {
            motorOutput[i] = new JRadioButton(motorOutputString[i]);
            motorOutput[i].setSelected(false);
            motorOutput[i].setFocusable(false);
            final int index = i;
            // Same undo-the-click listener as the LEDs, so the motor outputs change only when code
            // sets them.
            motorOutput[i].addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    motorOutput[index].setSelected(!motorOutput[index].isSelected());
                }
            });
        }

        // setup Input
        this.sensorInput = new JCheckBox[sensorSource.length];
        for (int i = 0; i < sensorInput.length; i++)
        {
            sensorInput[i] = new JCheckBox(sensorSource[i].getTag());
        }
        this.micsInput = new JCheckBox[miscSource.length];
        for (int i = 0; i < micsInput.length; i++)
        {
            micsInput[i] = new JCheckBox(miscSource[i].getTag());
        }
        this.doorInput = new JCheckBox[doorSource.length];
        for (int i = 0; i < doorInput.length; i++)
        {
            doorInput[i] = new JCheckBox(doorSource[i].getTag());
        }

        // assemble Unit Panel
        JPanel ticketPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        ticketPanel.add(ledOutput[0]);
        ticketPanel.add(ticketButton);
        JPanel receiptPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        receiptPanel.add(ledOutput[1]);
        receiptPanel.add(sensorInput[0]);
        JPanel readerPanel = new JPanel(new GridLayout(1, 3, 5, 5));
        readerPanel.add(ledOutput[2]);
        readerPanel.add(sensorInput[1]);
        readerPanel.add(sensorInput[2]);
        JPanel miscPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        miscPanel.add(micsInput[0]);
        miscPanel.add(micsInput[1]);
        JPanel doorPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        doorPanel.add(doorInput[0]);
        doorPanel.add(doorInput[1]);
        JPanel motorPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        motorPanel.add(motorOutput[0]);
        motorPanel.add(motorOutput[1]);

        // GridLayout fills row by row, so the left column reads ticket, receipt, reader and the
        // right column reads misc, door, motor.
        JPanel unitPanel = new JPanel(new GridLayout(3, 2, 5, 5));
        unitPanel.add(BorderTool.addTitledBorder(ticketPanel, "Ticket Button"));
        unitPanel.add(BorderTool.addTitledBorder(miscPanel, "Misc Input"));
        unitPanel.add(BorderTool.addTitledBorder(receiptPanel, "Ticket / Receipt"));
        unitPanel.add(BorderTool.addTitledBorder(doorPanel, "Door Open Detect"));
        unitPanel.add(BorderTool.addTitledBorder(readerPanel, "Barcode Reader"));
        unitPanel.add(BorderTool.addTitledBorder(motorPanel, "Motor Control"));

        // setup Path Input
        this.pathInput = new JCheckBox[pathSource.length];
        for (int i = 0; i < pathInput.length; i++)
        {
            pathInput[i] = new JCheckBox(pathSource[i].getTag());
        }

        // assemble Path Panel
        fullLabel.setOpaque(true);
        fullLabel.setForeground(Color.GRAY);
        fullLabel.setBackground(Color.DARK_GRAY);
        // The six cells fill as FULL, HS, blank on the top row and AS, PL, AUX on the bottom. The
        // blank label keeps AS from sliding into the third cell of the first row.
        JPanel pathPanel = new JPanel(new GridLayout(2, 3, 5, 5));
        pathPanel.add(BorderTool.getFixedSizeItem(fullLabel, 40, 20));
        pathPanel.add(pathInput[0]);
        pathPanel.add(new JLabel(""));
        pathPanel.add(pathInput[2]);
        pathPanel.add(pathInput[1]);
        pathPanel.add(pathInput[3]);

        // Arm Input
        this.armInput = new JCheckBox[armSource.length];
        for (int i = 0; i < armInput.length; i++)
        {
            armInput[i] = new JCheckBox(armSource[i].getTag());
        }

        // Arm Output
        this.armOutput = new JRadioButton[armOutputString.length];
        for (int i = 0; i < armOutput.length; i++)
        {
            armOutput[i] = new JRadioButton(armOutputString[i]);
            armOutput[i].setSelected(false);
            armOutput[i].setFocusable(false);
            final int index = i;
            // Same undo-the-click listener, so only code changes the barrier up and down outputs.
            armOutput[i].addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    armOutput[index].setSelected(!armOutput[index].isSelected());
                }
            });
        }

        // assemble Arm Panel
        JPanel armUpTriggerPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        armUpTriggerPanel.add(armOutput[0]);
        armUpTriggerPanel.add(armInput[0]);
        JPanel armDownTriggerPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        armDownTriggerPanel.add(armOutput[1]);
        armDownTriggerPanel.add(armInput[1]);
        // The ED box starts checked while every other input starts clear.
        armInput[1].setSelected(true);
        JPanel armOffTriggerPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        armOffTriggerPanel.add(armInput[2]);
        armOffTriggerPanel.add(armInput[3]);

        JPanel armUpPanel = new JPanel(new GridLayout(4, 1, 5, 5));
        armUpPanel.add(BorderTool.addTitledBorder(armUpTriggerPanel, "Barrier Up Input / Output"));
        armUpPanel.add(BorderTool.addTitledBorder(armDownTriggerPanel, "Barrier Down Input / Output"));
        armUpPanel.add(BorderTool.addTitledBorder(armOffTriggerPanel, "Arm Trigger"));
        armUpPanel.add(BorderTool.addTitledBorder(autoEPED, "Auto Control ( 0 = Disable )"));

        // assemble
        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.add(BorderTool.addTitledBorder(pathPanel, "Vitrual Lane"), BorderLayout.SOUTH);
        centerPanel.add(BorderTool.addTitledBorder(unitPanel, "Vitrual Unit"), BorderLayout.CENTER);

        this.setLayout(new BorderLayout(5, 5));
        this.add(centerPanel, BorderLayout.CENTER);
        this.add(BorderTool.addTitledBorder(armUpPanel, "Vitrual Barrier"), BorderLayout.WEST);

        this.pack();
        // The position can only be computed after pack() has sized the frame. For example, a 1920
        // by 1080 screen and a 600 by 400 frame place it at (1315, 675), leaving a 5-pixel margin
        // on the right and bottom.
        this.setLocation(ScreenSizeTool.getScreenBounds().width - this.getBounds().width - 5, ScreenSizeTool.getScreenBounds().height - this.getBounds().height - 5);
        finalXLocation = this.getLocation().x - 5;
        // DO_NOTHING_ON_CLOSE together with the windowClosing handler below turns the close button
        // into a minimize, so the frame and its fields stay alive.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowListener() {
            private void showWindow(WindowEvent e)
            {
                return;
            }
            @Override
            public void windowActivated(WindowEvent e)
            {
            }
            @Override
            public void windowClosed(WindowEvent e)
            {
            }
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Iconifies instead of disposing, so the simulated board keeps its state after the
                // user closes the window.
                VirtualIOBoardGui.this.setExtendedState(JFrame.ICONIFIED);
            }
            @Override
            public void windowDeactivated(WindowEvent e)
            {
            }
            @Override
            public void windowDeiconified(WindowEvent e)
            {
            }
            @Override
            public void windowIconified(WindowEvent e)
            {
            }
            @Override
            public void windowOpened(WindowEvent e)
            {
            }
        });
        // Turned off after pack() so the computed size, and the corner position derived from it,
        // stay fixed.
        this.setResizable(false);
        this.setAlwaysOnTop(true);
        this.setVisible(true);
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        // Only the ticket button registers this listener, but the source check keeps other
        // components from changing buttonPressed.
        if (e.getSource().equals(ticketButton))
        {
            buttonPressed = true;
            // Moves focus to the IR check box because the button itself cannot take focus.
            sensorInput[0].requestFocus();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        if (e.getSource().equals(ticketButton))
        {
            // Clears the flag on release even if the pointer has moved off the button, since Swing
            // sends the release to the component that got the press.
            buttonPressed = false;
        }
    }
}
