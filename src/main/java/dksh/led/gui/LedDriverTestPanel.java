/*
 * Provides a Swing panel for driving an LED controller by hand: the user picks a playlist, region,
 * fonts, alignment, position and colors, types text and sends it. Button presses, combo changes,
 * Enter in a position field and color changes all end in actionPerformed or a color listener,
 * which call sendPlaylist or sendText. Both methods read the choosers at that moment, build a
 * dataport string from the IP and port fields for the two known device types, call init on the
 * drive and then push data. The region chooser is only filled once a playlist is chosen, so
 * sendText finds no region before that and returns. testThread and selectedFont carry state from
 * one event to a later one.
 */
package dksh.led.gui;

import dksh.guitool.BorderTool;
import dksh.guitool.ChangeCursor;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JIpField;
import dksh.guitool.ToolTipTool;
import dksh.led.LedAlignment;
import dksh.led.LedDrive;
import dksh.led.LedFont;
import dksh.led.LedPlaylist;
import dksh.led.LedRegion;
import dksh.led.LedText;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens as ActionListener to its own buttons, combos, position fields and menu item, and as
 * MouseListener to the font combos for the right-click font editor menu.
 */
public class LedDriverTestPanel extends JPanel implements ActionListener, MouseListener {

    final LedDrive drive;
    /**
     * Preferred height in pixels shared by the row controls built in the constructor.
     */
    final int HEIGHT = 25;
    final Frame frame;
    
    JComboBox playlistSwitcher;
    JComboBox regionChooser;
    JComboBox fontChooser;
    JComboBox hzfontChooser;
    JComboBox alignChooser;
    JTextField text;
    JColorChooser colorChooser;
    JColorChooser backChooser;
    JPanel colorPanel;
    JPanel backPanel;
    JButton sendText;
    JButton sendRefresh;
    JToggleButton regionTest;
    JIntegerChooser posX;
    JIntegerChooser posY;
    
    JIpField targetIP;
    JIntegerChooser targetPort;
    
    /**
     * Holds the running RGB test thread; it is null until a test starts and is set back to null
     * when the toggle is released.
     */
    Thread testThread = null;
    
    JPopupMenu mouseMenu = new JPopupMenu();
    JMenuItem fontEditor = new JMenuItem("Edit Font");
    
    /**
     * Set by a right-click on the Font chooser and read when Edit Font is chosen, so the editor
     * opens the font that was selected at click time.
     */
    LedFont selectedFont = null;
    
    public LedDriverTestPanel(Frame frame, final LedDrive drive) {
        super(new BorderLayout(3, 3));
        this.frame = frame;
        this.drive = drive;
        
        
        // Only the two known device types get the Connection row; for any other type targetIP and
        // targetPort stay null. The system property dksh.led.controller.ip gives the address it opens with.
        switch (drive.getDeviceType()) {
            case SUPERCOM_LED: {
                targetIP = new JIpField(System.getProperty("dksh.led.controller.ip", "192.168.200.202"));
                JPanel ipPanel = new JPanel(new BorderLayout(3, 3));
                ipPanel.add(new JLabel("Controller IP :"), BorderLayout.WEST);
                ipPanel.add(targetIP, BorderLayout.CENTER);
                
                // Opens on port 27694 and accepts only values from 1024 to 49151, in steps of 1.
                targetPort = new JIntegerChooser(27694, 1024, 49151, 1);
                JPanel portPanel = new JPanel(new BorderLayout(3, 3));
                portPanel.add(new JLabel("Port :"), BorderLayout.WEST);
                portPanel.add(targetPort, BorderLayout.CENTER);
                
                targetIP.setPreferredSize(new Dimension(280, HEIGHT));
                targetPort.setPreferredSize(new Dimension(280, HEIGHT));
                
                JPanel connPanel = new JPanel(new GridLayout(1, 2, 10, 3));
                connPanel.add(ipPanel);
                connPanel.add(portPanel);
                
                add(BorderTool.addTitledBorder(connPanel, "Connection"), BorderLayout.NORTH);
            }
            break;
            case CENTERM_LED: {
                targetIP = new JIpField(System.getProperty("dksh.led.controller.ip", "192.168.1.222"));
                JPanel ipPanel = new JPanel(new BorderLayout(3, 3));
                ipPanel.add(new JLabel("Controller IP :"), BorderLayout.WEST);
                ipPanel.add(targetIP, BorderLayout.CENTER);
                
                targetPort = new JIntegerChooser(5200, 1024, 49151, 1);
                JPanel portPanel = new JPanel(new BorderLayout(3, 3));
                portPanel.add(new JLabel("Port :"), BorderLayout.WEST);
                portPanel.add(targetPort, BorderLayout.CENTER);
                
                targetIP.setPreferredSize(new Dimension(280, HEIGHT));
                targetPort.setPreferredSize(new Dimension(280, HEIGHT));
                
                JPanel connPanel = new JPanel(new GridLayout(1, 2, 10, 3));
                connPanel.add(ipPanel);
                connPanel.add(portPanel);
                
                add(BorderTool.addTitledBorder(connPanel, "Connection"), BorderLayout.NORTH);
            }
            break;
            default:
                break;
        }
        
        // Its action listener is added before the constructor's final setSelectedIndex(0), so that
        // call runs the playlist branch of actionPerformed.
        playlistSwitcher = new JComboBox(drive.getPlaylistList());
        playlistSwitcher.addActionListener(this);
        
        // Starts empty and disabled; the playlist branch of actionPerformed replaces its model
        // with the chosen playlist's regions. It has no listener, so changing the region alone
        // sends nothing.
        regionChooser = new JComboBox(new String[]{});
        regionChooser.setEnabled(false);
        
        // With no fonts of a kind, the chooser shows only the dummy font's name, stays disabled
        // and gets no listeners, so it can neither send nor open the font menu.
        if (drive.getAscFontList().length > 0) {
            fontChooser = new JComboBox(drive.getAscFontList());
            fontChooser.addActionListener(this);
            fontChooser.addMouseListener(this);
        }else {
            fontChooser = new JComboBox(new String[]{LedFont.DUMMY.toString()});
            fontChooser.setEnabled(false);
        }
        
        if (drive.getHzFontList().length > 0) {
            hzfontChooser = new JComboBox(drive.getHzFontList());
            hzfontChooser.addActionListener(this);
            hzfontChooser.addMouseListener(this);
        }else {
            hzfontChooser = new JComboBox(new String[]{LedFont.DUMMY.toString()});
            hzfontChooser.setEnabled(false);
        }
        
        alignChooser = new JComboBox(LedAlignment.getFilteredTags());
        alignChooser.addActionListener(this);
        
        text = new JTextField("Test");
        text.setBackground(Color.BLACK);
        text.setForeground(Color.WHITE);
        text.setPreferredSize(new Dimension(280, HEIGHT));
        sendText = new JButton("Send");
        sendText.addActionListener(this);
        sendText.setPreferredSize(new Dimension(80, HEIGHT));
        sendRefresh = new JButton("Refresh");
        sendRefresh.addActionListener(this);
        sendRefresh.setPreferredSize(new Dimension(80, HEIGHT));
        
        // Toggling on starts the RGB test thread and toggling off stops it; it is not focusable,
        // so clicking it leaves keyboard focus where it was.
        regionTest = new JToggleButton("RGB");
        regionTest.setFocusable(false);
        regionTest.addActionListener(this);
        regionTest.setPreferredSize(new Dimension(60, HEIGHT));
        
        // Both position choosers range from -4096 to 4096; pressing Enter in either text field
        // fires an action that resends the text.
        posX = new JIntegerChooser(0, -4096, 4096, 1);
        posX.getField().addActionListener(this);
        posY = new JIntegerChooser(0, -4096, 4096, 1);
        posY.getField().addActionListener(this);
        
        fontEditor.addActionListener(this);
        mouseMenu.add(fontEditor);
        
        colorChooser = new JColorChooser();
        colorChooser.setColor(Color.WHITE);
        // Each selection change recolors the preview field and sends the text at once, so every
        // distinct color picked produces one send.
        colorChooser.getSelectionModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                text.setForeground(colorChooser.getColor());
                sendText();
                
            }
        });
        // Only the first of the chooser's panels is kept for the tab. The loop removes the
        // children at index 2 and then 1 of each nested JPanel, higher index first so the first
        // removal does not shift the second. An exception, such as a panel with fewer than three
        // children, stops the loop and leaves the remaining panels as built.
        colorPanel = colorChooser.getChooserPanels()[0];
        try {
            for (Component c : colorPanel.getComponents()) {
                if (c instanceof JPanel) {
                    JPanel p = (JPanel) c;
                    p.remove(2);
                    p.remove(1);
                }
            }
        } catch (Exception e) {
        }
        
        backChooser = new JColorChooser();
        backChooser.setColor(Color.BLACK);
        backChooser.getSelectionModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                text.setBackground(backChooser.getColor());
                sendText();
                
            }
        });
        backPanel = backChooser.getChooserPanels()[0];
        try {
            for (Component c : backPanel.getComponents()) {
                if (c instanceof JPanel) {
                    JPanel p = (JPanel) c;
                    p.remove(2);
                    p.remove(1);
                }
            }
        } catch (Exception e) {
        }
        
        playlistSwitcher.setPreferredSize(new Dimension(280, HEIGHT));
        regionChooser.setPreferredSize(new Dimension(280, HEIGHT));
        fontChooser.setPreferredSize(new Dimension(280, HEIGHT));
        alignChooser.setPreferredSize(new Dimension(280, HEIGHT));
        
        JPanel prog1 = new JPanel(new GridLayout(1, 4, 3, 3));
        prog1.add(BorderTool.addTitledBorder(playlistSwitcher, "Playlist"));
        prog1.add(BorderTool.addTitledBorder(regionChooser, "Region"));
        prog1.add(BorderTool.addTitledBorder(posX, "Position X"));
        prog1.add(BorderTool.addTitledBorder(posY, "Position Y"));

        JPanel prog2 = new JPanel(new GridLayout(1, 3, 3, 3));
        prog2.add(BorderTool.addTitledBorder(fontChooser, "Font"));
        prog2.add(BorderTool.addTitledBorder(hzfontChooser, "HzFont"));
        prog2.add(BorderTool.addTitledBorder(alignChooser, "Alignment"));

        JPanel progPanel = new JPanel(new GridLayout(2, 1, 3, 3));
        progPanel.add(prog1);
        progPanel.add(prog2);
        
        JTabbedPane colorTab = new JTabbedPane(JTabbedPane.LEFT, JTabbedPane.SCROLL_TAB_LAYOUT);
        colorTab.add(colorPanel, "Text Color");
        colorTab.add(backPanel, "Background");

        JPanel fontPanel = new JPanel(new BorderLayout(3, 3));
        fontPanel.add(progPanel, BorderLayout.NORTH);
        fontPanel.add(colorTab, BorderLayout.SOUTH);

        add(fontPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 3, 3));
        buttonPanel.add(sendText);
        buttonPanel.add(sendRefresh);
        
        JPanel textPanel = new JPanel(new BorderLayout(3, 3));
        textPanel.add(text, BorderLayout.CENTER);
        textPanel.add(buttonPanel, BorderLayout.EAST);
        
        JPanel bottomPanel = new JPanel(new BorderLayout(3, 3));
        bottomPanel.add(BorderTool.addTitledBorder(textPanel, "Display Text"), BorderLayout.CENTER);
        bottomPanel.add(BorderTool.addTitledBorder(regionTest, "Test"), BorderLayout.WEST);

        add(bottomPanel, BorderLayout.SOUTH);
        
        // On a non-empty list this fires an action event even when index 0 is already selected,
        // because JComboBox.setSelectedItem always fires one. The regions are therefore loaded and
        // the first playlist is sent while the panel is built.
        if (playlistSwitcher.getModel().getSize() > 0) {
            playlistSwitcher.setSelectedIndex(0);
        }
        
    }
    
    public void close() {
        drive.close();
    }
    
    /**
     * Sends the playlist named in the switcher. An unknown name ends the call quietly, and any
     * exception from configuring, init or sending is shown in an error dialog instead of
     * propagating.
     */
    public void sendPlaylist() {
        try {
            LedPlaylist playlist = drive.getPlaylist((String) playlistSwitcher.getSelectedItem());
            if (null == playlist) return;
            
            // The dataport string is rebuilt from the fields on every send, so edits to IP or port
            // apply to the next send; port 5200 on a CENTERM_LED drive gives "tcpclient-" followed
            // by the IP text and ":5200". Other device types keep whatever dataport the drive
            // already has.
            switch (drive.getDeviceType()) {
                case SUPERCOM_LED: {
                    drive.setDataportString("udpsocket-" + targetIP.getText() + ":" + targetPort.getValue());
                }
                break;
                case CENTERM_LED: {
                    drive.setDataportString("tcpclient-" + targetIP.getText() + ":" + targetPort.getValue());
                }
                break;
                default:
                    break;
            }
            // init is called on every send, after setDataportString, so it always runs with the
            // dataport just built.
            drive.init();
            drive.setPlaylist(playlist);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    // Replaces "<n>" tags in the text with the single byte of value n
    String getSendText(){
        
        // Text lacking either '<' or '>' is returned exactly as typed.
        String oriText = text.getText();
        
        if(!(oriText.contains("<") && oriText.contains(">"))){
            return oriText;
        }
        
        int start;
        int end;
        int pointer = 0;
        
        // The scan also stops when no '<' follows the last tag position, and when pointer passes
        // the end.
        while(oriText.contains("<") && oriText.contains(">") && pointer <= oriText.length()){
            start = oriText.indexOf("<", pointer);
            // Searching from start + 2 skips a '>' directly after '<', so "<>" is never a tag; the
            // search moves on to a later '>' if there is one.
            end = oriText.indexOf(">", start + 2);
            
            // end is -1 when no '>' remains far enough after start, which makes start >= end and
            // ends the scan.
            if(start >= end) break;
            
            try{
                String between = oriText.substring(start + 1, end);
                // A body that is not an integer, such as "<abc>", throws here and the text is left
                // unchanged at that spot.
                int value = Integer.parseInt(between);
                
                // Only the low 8 bits survive the byte cast, and the byte is decoded with the
                // platform default charset; with an ASCII-compatible charset "a<65>b" becomes
                // "aAb". Because (byte)321 is 65, "<321>" gives the same result.
                oriText = oriText.substring(0, start) + new String(new byte[]{(byte)value}) + oriText.substring(end + 1);
            }catch(Exception e){
            }
            
            // The scan resumes at the next '<' after the tag's old start; since the tag shrank to
            // one character, "<65><66>" finds the second tag at index 1 and ends as "AB".
            pointer = oriText.indexOf("<", start + 1);
            if(-1 == pointer)break;
        }
        
        return oriText;
    }
    
    /**
     * Builds one LedText from the current choosers and sends it. It returns without a message as
     * soon as the playlist, region, either font or the alignment cannot be resolved, and shows
     * exceptions in an error dialog. Actions, both color listeners and the RGB test all call it on
     * the event thread.
     */
    public void sendText() {
        try {
            LedPlaylist playlist = drive.getPlaylist((String) playlistSwitcher.getSelectedItem());
            if (null == playlist) return;
            
            // Region names come from the model filled by the playlist branch of actionPerformed,
            // so this lookup uses the same playlist's regions.
            LedRegion region = playlist.getRegion((String) regionChooser.getSelectedItem());
            if(null == region) return;
            
            LedFont font = drive.getFont((String) fontChooser.getSelectedItem());
            if(null == font) return;
            
            LedFont hzfont = drive.getFont((String) hzfontChooser.getSelectedItem());
            if(null == hzfont) return;
            
            LedAlignment align = LedAlignment.getEnum((String) alignChooser.getSelectedItem());
            if(null == align) return;
            
            Color color = colorChooser.getColor();
            Color backColor = backChooser.getColor();
            
            switch (drive.getDeviceType()) {
                case SUPERCOM_LED: {
                    drive.setDataportString("udpsocket-" + targetIP.getText() + ":" + targetPort.getValue());
                }
                break;
                case CENTERM_LED: {
                    drive.setDataportString("tcpclient-" + targetIP.getText() + ":" + targetPort.getValue());
                }
                break;
                default:
                    break;
            }
            drive.init();
            
            // The text goes through getSendText, so "<n>" tags become single characters; the
            // position comes from the two choosers, and the background is set after construction.
            LedText ledtext = new LedText(region, getSendText(), font, hzfont, align, color, posX.getValue(), posY.getValue());
            ledtext.setBackground(backColor);
            
            drive.setText(ledtext);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Exception", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Picking a playlist reloads the region chooser, shows its bounds as an immediate tooltip
        // and sends the whole playlist; sendPlaylist runs only when the playlist has regions. Any
        // exception, such as an unknown playlist name, just disables the region chooser.
        if (e.getSource().equals(playlistSwitcher)) {
            try {
                String[] regions = drive.getPlaylist((String) playlistSwitcher.getSelectedItem()).getRegionList();
                
                if (null == regions || regions.length == 0) {
                    regionChooser.setEnabled(false);
                } else {
                    regionChooser.setModel(new DefaultComboBoxModel(regions));
                    regionChooser.setEnabled(true);
                    Rectangle pSize = drive.getPlaylist((String) playlistSwitcher.getSelectedItem()).getBounds();
                    // Bounds of x 0, y 0, width 128 and height 32 give a two-line tooltip "Pos : 0
                    // , 0" and "Size : 128 x 32".
                    playlistSwitcher.setToolTipText("<html>Pos : " + pSize.x + " , " + pSize.y + "<br>Size : " + pSize.width + " x " + pSize.height + "</html>");
                    ToolTipTool.setImmediateToolTip(playlistSwitcher);
                    ToolTipTool.show(playlistSwitcher);
                    sendPlaylist();
                }
            } catch (Exception ex) {
                regionChooser.setEnabled(false);
            }
        } else if (e.getSource().equals(sendText) || e.getSource().equals(fontChooser) || e.getSource().equals(alignChooser) || e.getSource().equals(posX.getField()) || e.getSource().equals(posY.getField())) {
            // Send, font and alignment changes and Enter in a position field all resend the text
            // with the current settings.
            sendText();
        } else if(e.getSource().equals(sendRefresh)){
            // Asks the drive to refresh without building a new LedText or resetting the dataport.
            drive.refreshText();
        } else if (e.getSource().equals(regionTest)) {
            if (regionTest.isSelected()) {
                // Cycles every region through red, green and blue until interrupted
                testThread = new Thread() {
                    public void run() {
                        try {
                            // The choosers are changed and the text is sent on the event thread,
                            // one step after another with the panel's own sends; this thread
                            // only paces the steps.
                            SwingUtilities.invokeAndWait(() -> {
                                // The text is replaced with spaces so what is sent shows the
                                // background color; the playlist switcher is locked so the region
                                // list read next stays the one in use.
                                text.setText("                                                                                                                        ");
                                playlistSwitcher.setEnabled(false);
                            });
                            // The region list is read once. Each pass walks it three times, for
                            // red, green and blue, waiting 500 ms after each region and 2000 ms
                            // after each color.
                            ArrayList<LedRegion> regions = drive.getPlaylist((String) playlistSwitcher.getSelectedItem()).getRegions();
                            while (true) {
                                for (LedRegion region : regions) {
                                    SwingUtilities.invokeAndWait(() -> {
                                        regionChooser.setSelectedItem(region.toString());
                                        // Setting a new color fires the backChooser listener,
                                        // which sends the text for the region just selected. The
                                        // selection model fires no event when the color is
                                        // unchanged, so the else branch sends directly, giving
                                        // each region one send per color.
                                        if (!backChooser.getColor().equals(Color.RED)) {
                                            backChooser.setColor(Color.RED);
                                        } else {
                                            backChooser.setColor(Color.RED);
                                            sendText();
                                        }
                                    });
                                    sleep(500);
                                }

                                sleep(2000);

                                for (LedRegion region : regions) {
                                    SwingUtilities.invokeAndWait(() -> {
                                        regionChooser.setSelectedItem(region.toString());
                                        if (!backChooser.getColor().equals(Color.GREEN)) {
                                            backChooser.setColor(Color.GREEN);
                                        } else {
                                            backChooser.setColor(Color.GREEN);
                                            sendText();
                                        }
                                    });
                                    sleep(500);
                                }

                                sleep(2000);

                                for (LedRegion region : regions) {
                                    SwingUtilities.invokeAndWait(() -> {
                                        regionChooser.setSelectedItem(region.toString());
                                        if (!backChooser.getColor().equals(Color.BLUE)) {
                                            backChooser.setColor(Color.BLUE);
                                        } else {
                                            backChooser.setColor(Color.BLUE);
                                            sendText();
                                        }
                                    });
                                    sleep(500);
                                }

                                sleep(2000);
                            }
                        } catch (Exception e) {
                            // Reached on any exception, including the InterruptedException from
                            // sleep or invokeAndWait once the toggle is released. The text and
                            // playlist switcher are restored with invokeLater, which does not
                            // block this finishing thread.
                            SwingUtilities.invokeLater(() -> {
                                text.setText("Test");
                                playlistSwitcher.setEnabled(true);
                            });
                        }
                    }
                };
                testThread.start();
            } else {
                // Interrupts the test and waits up to one second on the event thread for it to
                // end; the restore step it queues runs only after this handler returns.
                if (null != testThread) {
                    testThread.interrupt();
                    try {
                        testThread.join(1000);
                    } catch (Exception e1) {
                    }
                    testThread = null;
                }

            }
        } else if(e.getSource().equals(fontEditor)){
            // Opens LedFontEditor for the font saved by the last right-click, with a busy cursor
            // while it is built. The cursor is reset whether construction succeeds or throws, and
            // the exception is otherwise dropped.
            if(null == selectedFont) return;
            ChangeCursor.busy(this);
            try {
                new LedFontEditor(frame, selectedFont.getFontFile(), selectedFont.getTitle(), selectedFont.getWidth(), selectedFont.getHeight(), selectedFont.isChineseFont());
                ChangeCursor.normal(this);
            } catch (Exception ex) {
                ChangeCursor.normal(this);
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // Only a right-click on the Font chooser opens the menu. Fonts without a font file are
        // ignored, and Edit Font is disabled when that file does not exist on disk.
        if(e.getButton() == MouseEvent.BUTTON3 && e.getSource().equals(fontChooser)){
            LedFont font = drive.getFont((String) fontChooser.getSelectedItem());
            if(null == font) return;
            if(null == font.getFontFile()) return;
            
            fontEditor.setEnabled(font.getFontFile().exists());
            selectedFont = font;
            mouseMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
