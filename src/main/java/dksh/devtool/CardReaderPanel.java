/*
 * Builds the Swing editor for one card-reader entry: a left column with a reader-type combo, a
 * "Use Reader" checkbox and a Remove button, plus a detail area that holds one type-specific
 * settings panel. Picking a type in the combo runs actionPerformed, which swaps in a new settings
 * panel for that type. Each inner settings panel turns its widgets into a comma-separated
 * parameter string and wraps it, with the type tag and the outer enableReader state, in Type, Use
 * and Parameter elements through Xml.add. The three-argument constructor reads those elements back
 * with Xml.get, selects the type, then parses the tokens into the freshly built panel. The outer
 * getXmlString just delegates to whichever settings panel sits in the detail area.
 */
package dksh.devtool;

import dksh.DeviceType;
import dksh.card.CardReaderParameter;
import dksh.card.CardType;
import dksh.card.SerialPlainTextReader;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.JTimeChooser;
import dksh.util.Xml;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Listens to two sources: the type combo and the Remove button. actionPerformed tells them apart
 * by comparing the event source, so no other component may register this panel as its listener
 * without a matching branch.
 */
public class CardReaderPanel extends JPanel implements ActionListener {
    
    /**
     * Row count shared by the left column and by the GridLayout of the multi-row settings panels.
     * Panels that add fewer than four rows leave the remaining grid cells empty, so their rows
     * keep the same height as the left column's Type / Use Reader / blank / Remove cells.
     */
    private static final int row = 4;
    /**
     * Captions for the titled borders that several settings panels share. The unit letters in
     * parentheses are text only; nothing in this class converts the chooser values between units.
     */
    private static final String ALIVE_CHECK_STR  = "Alive Check (s)";    
    private static final String PAYMENT_BLOCK_STR  = "Payment Block (s)";    
    private static final String HOUSE_KEEP_STR     = "House Keep (m)";    
    private static final String ACCEPT_TYPE_STR    = "Accept Card Type";
    private static final String GEN_INI_STR        = "Generate INI";

    /**
     * Entries are DeviceType tag strings, not enum values. actionPerformed maps the selected
     * string back with DeviceType.getEnum, and the loading constructor selects by type.getTag(),
     * so the tag text is what links the combo to a type. The first entry is the type a new panel
     * starts with.
     */
    JComboBox readerType = new JComboBox(new String[] {
        DeviceType.OCTOPUS_READER.getTag(),
        DeviceType.BARCODE_READER.getTag(),
        DeviceType.MAGTEK_CREDIT_CARD_READER.getTag(),
        DeviceType.MIFARE_READER.getTag(),
        DeviceType.MACAUPASS_READER.getTag(),
        DeviceType.QUICKPASS_READER.getTag(),
        DeviceType.MIFARE_READER_WRITER.getTag(),
        DeviceType.LINK_MIFARE_READER.getTag(),
        DeviceType.QR_READER.getTag(),
        DeviceType.SERIAL_PLAINTEXT_READER.getTag(),
        DeviceType.KYT3XXX.getTag(),        
        DeviceType.IPASS_READER.getTag(),
        DeviceType.TAGMASTER_PASSMAN.getTag(),
        DeviceType.INFRARED_READER.getTag(),
        DeviceType.RECYCLE_MIFARE_READER.getTag(),
        DeviceType.KHT2XXX_DISPENSER.getTag(),
        DeviceType.OSI_SENSE_XG.getTag(),   
        DeviceType.BBPOS_CARD_READER.getTag(),
        DeviceType.KEYTYPE_CREDIT_CARD_READER.getTag(),
        DeviceType.VIRTUAL_READER.getTag()
    });
    /**
     * Starts checked. Each settings panel reads this outer checkbox when it writes its Use
     * element, so the checkbox keeps its state when the type is changed and the detail panel is
     * rebuilt.
     */
    JCheckBox enableReader = new JCheckBox("",true);
    JButton remove = new JButton("Remove");
    /**
     * Holds the selected type's settings panel as its first component. Both getXmlString and the
     * loading constructor reach that panel through getComponents()[0], so the index-0 child must
     * be the settings panel.
     */
    JPanel detailPanel = new JPanel(new BorderLayout(5,5));
        
    /**
     * Kept as a field so renewIndex can change the caption after construction.
     */
    TitledBorder tb;
    /**
     * Shown in the border title and passed to the owner when Remove is pressed; renewIndex is the
     * only method that changes it after construction.
     */
    int index;
    /**
     * Owner that receives the remove request; set once in the base constructor.
     */
    final CardManagerPanel gui;
    
    /**
     * Loads a saved entry. The base constructor runs first and builds the default layout and
     * listener; then the Type, Use and Parameter elements are read from xmlString. Parameter holds
     * comma-separated tokens that are either key:value pairs such as alivecheck:15 or bare flags
     * such as autogenini, in the same format the matching getXmlString writes. Tokens that no
     * branch recognises are skipped.
     */
    public CardReaderPanel(CardManagerPanel gui, int index, String xmlString) {
        this(gui, index);
        
        // When the Type element maps to no DeviceType, the method stops here and the panel keeps
        // the default type, default settings and an enabled reader.
        DeviceType type = DeviceType.getEnum(Xml.get(xmlString, "Type"));
        if (null == type) return;
        
        // Only the exact text "false" turns the reader off; a missing Use element or any other
        // value leaves the checkbox at its default of checked.
        if (null != Xml.get(xmlString, "Use"))
            if ("false".equals(Xml.get(xmlString, "Use")))
                enableReader.setSelected(false);
        
        // An exception anywhere below, such as Integer.parseInt on "alivecheck:abc" throwing
        // NumberFormatException, ends the whole load. Tokens already applied keep their loaded
        // values, the rest keep the new panel's defaults, and the constructor still returns a
        // usable panel.
        try {
            // Selecting the tag fires actionPerformed through the listener installed by the base
            // constructor. That replaces the detail area with a new settings panel for this type,
            // which the switch below then fills. The order matters: the switch reads
            // getComponents()[0] and expects the panel for the selected type.
            readerType.setSelectedItem(type.getTag());
            
            // Only types whose panels carry parameters have a case here. For the remaining types
            // the type and the Use flag are all there is to restore.
            switch(type) {         
                case OCTOPUS_READER : {
                    // The instanceof guard makes the cast conditional. If the detail area holds
                    // some other class, the parameters for this type are ignored instead of
                    // throwing ClassCastException.
                    if (detailPanel.getComponents()[0] instanceof OctopusSettingPanel) {
                        OctopusSettingPanel panel = 
                            (OctopusSettingPanel) detailPanel.getComponents()[0];
                        // The settings panel's constructor turns day end on, so it is cleared
                        // first. Only a dayend token turns it back on, so a saved entry without
                        // one loads with day end off. The checkbox's item listener also disables
                        // the time chooser.
                        panel.dayendEn.setSelected(false);
                        // A value written with day end off contains an empty token, for example
                        // "errorpause:3000,,pollhistory". Splitting on commas yields "" between
                        // them, which matches no branch and is skipped.
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            // Key:value tokens are matched with startsWith and bare flags with
                            // equals. For each key, CardReaderParameter.getParam with the same
                            // prefix supplies the text that Integer.parseInt or setText receives.
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "paymentblock:")));
                            else if (param.startsWith("location:"))
                                panel.location.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "location:")));
                            else if (param.startsWith("housekeeping:"))
                                panel.houseKeeping.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "housekeeping:")));        
                            else if (param.startsWith("polltimeout:"))
                                panel.polltimeout.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "polltimeout:")));        
                            else if (param.startsWith("errorpause:"))
                                panel.errorPause.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "errorpause:")));        
                            else if (param.startsWith("dayend:")) {
                                // A separate try keeps a bad day-end value from aborting the other
                                // tokens. If parsing throws, setSelected(true) below is skipped,
                                // so day end stays off for that entry.
                                try {
                                    String de = CardReaderParameter.getParam(param, "dayend:");
                                    // Requires a colon that is neither first nor last. "7:30"
                                    // passes; "7:", ":30" and "730" skip setting the time but
                                    // still reach the line that turns day end on.
                                    if (de.contains(":") && !de.endsWith(":") && !de.startsWith(":")) {
                                        // Hours and minutes become seconds of the day; for "7:30"
                                        // that is 7*3600 + 30*60 = 25200 + 1800 = 27000. Any third
                                        // colon-separated part is ignored.
                                        int seconds = Integer.parseInt(de.split(":")[0])*3600 + 
                                                      Integer.parseInt(de.split(":")[1])*60;
                                        panel.dayend.setSecondsOfDay(seconds);
                                    }
                                    // Reached for any well-formed dayend token, including one
                                    // whose time was skipped by the colon check above.
                                    panel.dayendEn.setSelected(true);
                                } catch (Exception e) {}                   
                            } else if (param.equals("autogenini")) 
                                panel.autoGenINI.setSelected(true);          
                            else if (param.equals("pollhistory")) 
                                panel.firstPollHistory.setSelected(true); 
                            else if (param.equals("polloldcard")) 
                                panel.pollOldCard.setSelected(true); 
                            else if (param.equals("speaker")) 
                                panel.useSpeaker.setSelected(true); 
                            else if (param.equals("display")) 
                                panel.useDisplay.setSelected(true); 
                        }
                    }
                }
                break;
                
                // Same day-end handling as the OCTOPUS_READER case. In addition, autoGenINI is
                // reset so that the six dependent fields follow the saved entry.
                case MACAUPASS_READER : {
                    if (detailPanel.getComponents()[0] instanceof MacauPassSettingPanel) {
                        MacauPassSettingPanel panel = 
                            (MacauPassSettingPanel) detailPanel.getComponents()[0];
                        panel.dayendEn.setSelected(false);
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        // The settings panel's constructor checked autoGenINI, so clearing it is a
                        // real state change. The item listener therefore disables the device ID,
                        // merchant, sound, timeout and folder fields. The autogenini token
                        // re-enables them. The getXmlString for this panel writes that token only
                        // together with the dev, mer, success, fail, timeout and folder tokens.
                        panel.autoGenINI.setSelected(false);
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "paymentblock:")));
                            else if (param.startsWith("housekeeping:"))
                                panel.houseKeeping.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "housekeeping:")));        
                            else if (param.startsWith("dayend:")) {
                                try {
                                    String de = CardReaderParameter.getParam(param, "dayend:");
                                    if (de.contains(":") && !de.endsWith(":") && !de.startsWith(":")) {
                                        int seconds = Integer.parseInt(de.split(":")[0])*3600 + 
                                                      Integer.parseInt(de.split(":")[1])*60;
                                        panel.dayend.setSecondsOfDay(seconds);
                                    }
                                    panel.dayendEn.setSelected(true);
                                } catch (Exception e) {}                   
                            }    
                            else if (param.startsWith("folder:")) 
                                panel.logFolder.setText(CardReaderParameter.getParam(param, "folder:"));
                            else if (param.startsWith("dev:"))
                                panel.deviceID.setText(CardReaderParameter.getParam(param, "dev:"));
                            else if (param.startsWith("mer:"))
                                panel.merchant.setText(CardReaderParameter.getParam(param, "mer:"));
                            else if (param.startsWith("success:"))
                                panel.success.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "success:")));
                            else if (param.startsWith("fail:"))
                                panel.fail.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "fail:")));
                            else if (param.startsWith("timeout:"))
                                panel.timeout.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "timeout:")));
                            else if (param.equals("macaupass")) 
                                panel.acceptMP.setSelected(true);  
                            else if (param.equals("quickpass")) 
                                panel.acceptQP.setSelected(true); 
                            else if (param.equals("autogenini")) 
                                panel.autoGenINI.setSelected(true);  
                        }
                    }
                }
                break;
                
                // Like the MACAUPASS_READER case, but with no day-end schedule. It adds a
                // transaction folder and a total timeout, and the accepted types are quickpass and
                // mifare.
                case QUICKPASS_READER : {
                    if (detailPanel.getComponents()[0] instanceof QuickPassSettingPanel) {
                        QuickPassSettingPanel panel = 
                            (QuickPassSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        // Unchecking triggers the panel's item listener, which disables the five
                        // dependent fields until an autogenini token is found.
                        panel.autoGenINI.setSelected(false);
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "paymentblock:")));
                            else if (param.startsWith("housekeeping:"))
                                panel.houseKeeping.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "housekeeping:")));        
                            else if (param.startsWith("folder:")) 
                                panel.logFolder.setText(CardReaderParameter.getParam(param, "folder:"));
                            else if (param.startsWith("trans:")) 
                                panel.transFolder.setText(CardReaderParameter.getParam(param, "trans:"));
                            else if (param.startsWith("dev:"))
                                panel.deviceID.setText(CardReaderParameter.getParam(param, "dev:"));
                            else if (param.startsWith("timeout:"))
                                panel.timeout.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "timeout:")));
                            else if (param.startsWith("totaltimeout:"))
                                panel.totaltimeout.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "totaltimeout:")));
                            else if (param.equals("mifare")) 
                                panel.acceptMifare.setSelected(true);  
                            else if (param.equals("quickpass")) 
                                panel.acceptQP.setSelected(true); 
                            else if (param.equals("autogenini")) 
                                panel.autoGenINI.setSelected(true);  
                        }
                    }
                }
                break;
                
                // Motor type is stored as a word and restored as a combo index. The words none,
                // normal, invert, kyt3xxx and kht2xxx map to indexes 0 to 4, which matches both
                // the item order of barcodeMotorType and the switch in the panel's getXmlString.
                case BARCODE_READER : {
                    if (detailPanel.getComponents()[0] instanceof BarcodeSettingPanel) {
                        BarcodeSettingPanel panel = 
                            (BarcodeSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("maxretry:"))
                                panel.maxRetry.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "maxretry:")));     
                            else if (param.startsWith("redundantcheck:"))
                                panel.redundantCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "redundantcheck:")));    
                            else if (param.equals("secondbarcode"))
                                panel.acceptSecondBarcode.setSelected(true);    
                            else if (param.equals("none"))
                                panel.barcodeMotorType.setSelectedIndex(0);    
                            else if (param.equals("normal"))
                                panel.barcodeMotorType.setSelectedIndex(1);    
                            else if (param.equals("invert"))
                                panel.barcodeMotorType.setSelectedIndex(2);    
                            else if (param.equals("kyt3xxx"))
                                panel.barcodeMotorType.setSelectedIndex(3);    
                            else if (param.equals("kht2xxx"))
                                panel.barcodeMotorType.setSelectedIndex(4);    
                            else if (param.equals("absentdetect")) 
                                panel.takenDetect.setSelected(true);  
                            else if (param.startsWith("codeset:")) 
                                panel.barcodeControlCodeSet.setSelectedIndex(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "codeset:")));
                        }
                    }
                }            
                break;           
                
                // Uses the same five motor-type words and index mapping as the BARCODE_READER
                // case, plus maxretry and absentdetect. This panel has no alive-check value.
                case RECYCLE_MIFARE_READER : {
                    if (detailPanel.getComponents()[0] instanceof RecycleMifareSettingPanel) {
                        RecycleMifareSettingPanel panel = 
                            (RecycleMifareSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("maxretry:"))
                                panel.maxRetry.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "maxretry:")));        
                            else if (param.equals("none"))
                                panel.barcodeMotorType.setSelectedIndex(0);    
                            else if (param.equals("normal"))
                                panel.barcodeMotorType.setSelectedIndex(1);    
                            else if (param.equals("invert"))
                                panel.barcodeMotorType.setSelectedIndex(2);    
                            else if (param.equals("kyt3xxx"))
                                panel.barcodeMotorType.setSelectedIndex(3);    
                            else if (param.equals("kht2xxx"))
                                panel.barcodeMotorType.setSelectedIndex(4);    
                            else if (param.equals("absentdetect")) 
                                panel.takenDetect.setSelected(true);  
                        }
                    }
                }            
                break;
                
                // Restores two timing values and up to five flags. The four card brands and
                // taken-detect all default to unchecked, so only present flags matter.
                case MAGTEK_CREDIT_CARD_READER : {
                    if (detailPanel.getComponents()[0] instanceof MagtekCreditCardSettingPanel) {
                        MagtekCreditCardSettingPanel panel = 
                            (MagtekCreditCardSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "paymentblock:")));    
                            else if (param.equals("visa")) 
                                panel.acceptVisa.setSelected(true);  
                            else if (param.equals("master")) 
                                panel.acceptMaster.setSelected(true);    
                            else if (param.equals("union")) 
                                panel.acceptUni.setSelected(true);    
                            else if (param.equals("klub11")) 
                                panel.acceptKlub.setSelected(true);    
                            else if (param.equals("absentdetect")) 
                                panel.takenDetect.setSelected(true);  
                        }
                    }
                }            
                break;
                
                // Same card-brand flags as the MAGTEK_CREDIT_CARD_READER case, but only the
                // paymentblock value and no taken-detect flag.
                case KEYTYPE_CREDIT_CARD_READER : {
                    if (detailPanel.getComponents()[0] instanceof KeyTypeCreditCardSettingPanel) {
                        KeyTypeCreditCardSettingPanel panel = 
                            (KeyTypeCreditCardSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "paymentblock:")));    
                            else if (param.equals("visa")) 
                                panel.acceptVisa.setSelected(true);  
                            else if (param.equals("master")) 
                                panel.acceptMaster.setSelected(true);    
                            else if (param.equals("union")) 
                                panel.acceptUni.setSelected(true);    
                            else if (param.equals("klub11")) 
                                panel.acceptKlub.setSelected(true);    
                        }
                    }
                }            
                break;
                
                // zr, fac and dev are parsed as int. A saved value above Integer.MAX_VALUE or
                // below zero throws NumberFormatException or is handed to the chooser as is; in
                // the first case the outer catch ends the load. The four link flags set accept0,
                // accept1, accept2 and accept4 by name.
                case LINK_MIFARE_READER : {
                    if (detailPanel.getComponents()[0] instanceof LinkMifareSettingPanel) {
                        LinkMifareSettingPanel panel = 
                            (LinkMifareSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "paymentblock:")));
                            else if (param.startsWith("zr:"))
                                panel.zr.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "zr:")));
                            else if (param.startsWith("fac:"))
                                panel.fac.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "fac:")));
                            else if (param.startsWith("dev:"))
                                panel.dev.setValue(Integer.parseInt(
                                        CardReaderParameter.getParam(param, "dev:")));
                            else if (param.equals("linkmonthly")) 
                                panel.accept0.setSelected(true);                       
                            else if (param.equals("linkdistrict")) 
                                panel.accept1.setSelected(true);                       
                            else if (param.equals("linkonelink")) 
                                panel.accept2.setSelected(true);    
                            else if (param.equals("linkspc")) 
                                panel.accept4.setSelected(true);    
                        }
                    }
                }           
                break;
                
                // Restores alivecheck plus two flags. The written form starts with
                // "alivecheck:N,," and the empty token is skipped.
                case OSI_SENSE_XG : {
                    if (detailPanel.getComponents()[0] instanceof OsiSenseXGSettingPanel) {
                        OsiSenseXGSettingPanel panel = 
                            (OsiSenseXGSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.equals("xgtag")) 
                               panel.acceptXGTag.setSelected(true);                       
                            else if (param.equals("mifare")) 
                               panel.acceptMifare.setSelected(true);                                  
                        }
                    }
                }           
                break;        
                
                // The device model is stored as a bare token: "3374" selects index 0 and "3271"
                // selects index 1, matching the model combo's item order. A droptimeout token
                // exists only when the value was positive, so its absence keeps the chooser's
                // default of 0.
                case KYT3XXX : {
                    if (detailPanel.getComponents()[0] instanceof KYT3xxxSettingPanel) {
                        KYT3xxxSettingPanel panel = 
                            (KYT3xxxSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("paymentblock:"))
                                panel.paymentBlock.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "paymentblock:")));
                            else if (param.equals("visa")) 
                               panel.acceptVisa.setSelected(true);                       
                            else if (param.equals("master")) 
                               panel.acceptMaster.setSelected(true);                      
                            else if (param.equals("union")) 
                               panel.acceptUni.setSelected(true);    
                            else if (param.equals("snbticket")) 
                               panel.acceptSnbTicket.setSelected(true);    
                            else if (param.equals("klub11")) 
                               panel.acceptKlub.setSelected(true);    
                            else if (param.equals("absentdetect")) 
                               panel.takenDetect.setSelected(true);    
                            else if (param.equals("ejectmore")) 
                               panel.ejectMore.setSelected(true);    
                            else if (param.equals("3374")) 
                               panel.model.setSelectedIndex(0);    
                            else if (param.equals("3271")) 
                               panel.model.setSelectedIndex(1); 
                            else if (param.startsWith("droptimeout:")) 
                                panel.dropTimeout.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "droptimeout:")));
                        }
                    }
                }           
                break;                  
                
                // Reads the two numeric values written by the panel's getXmlString.
                case KHT2XXX_DISPENSER : {
                    if (detailPanel.getComponents()[0] instanceof KHT2xxxSettingPanel) {
                        KHT2xxxSettingPanel panel = 
                            (KHT2xxxSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("scrolltimeout1:"))
                                panel.scrolltimeout1.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "scrolltimeout1:")));
                        }
                    }
                }           
                break;                
                
                // The event card type text goes through CardType.getEnum before selection. The
                // combo holds SerialPlainTextReader.AVAILABLE_TYPES, so the restored selection
                // depends on getEnum returning an object equal to one of those entries.
                case SERIAL_PLAINTEXT_READER : {
                    if (detailPanel.getComponents()[0] instanceof SerialPlainTextSettingPanel) {
                        SerialPlainTextSettingPanel panel = 
                            (SerialPlainTextSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("eventcardtype:"))
                                panel.eventCardType.setSelectedItem(CardType.getEnum(
                                    CardReaderParameter.getParam(param, "eventcardtype:")));
                        }
                    }
                }           
                break;
                
                // user and pass restore text fields. Because tokens are split on commas first, a
                // value that contained a comma comes back cut at that comma, and any remainder is
                // treated as a separate token.
                case BBPOS_CARD_READER : {
                    if (detailPanel.getComponents()[0] instanceof BBposSettingPanel) {
                        BBposSettingPanel panel = 
                            (BBposSettingPanel) detailPanel.getComponents()[0];
                        String[] params = Xml.get(xmlString, "Parameter").split(",");
                        for (String param : params) {
                            if (param.startsWith("alivecheck:"))
                                panel.aliveCheck.setValue(Integer.parseInt(
                                    CardReaderParameter.getParam(param, "alivecheck:")));
                            else if (param.startsWith("user:"))
                                panel.username.setText(CardReaderParameter.getParam(param, "user:"));
                            else if (param.startsWith("pass:"))
                                panel.password.setText(CardReaderParameter.getParam(param, "pass:"));
                            else if (param.equals("visa")) 
                               panel.acceptVisa.setSelected(true);                       
                            else if (param.equals("master")) 
                               panel.acceptMaster.setSelected(true);                      
                            else if (param.equals("commlog")) 
                               panel.commLog.setSelected(true);    
                        }
                    }
                }           
                break;                
                
            }        
        } catch (Exception e) {};
    }
    
    /**
     * Base constructor: lays out the left column and the detail area, sets the border title, then
     * installs the type listener so that the first type's settings panel is created. The loading
     * constructor depends on this method having installed the listener.
     */
    public CardReaderPanel(CardManagerPanel gui, int index) {
        // Left column goes WEST and the detail area CENTER, with a 10-pixel horizontal gap between
        // them.
        super(new BorderLayout(10,0));
        this.gui = gui;
        
        this.index = index; 
        
        // Fixes the combo width at 130 pixels while keeping whatever height the look and feel
        // prefers.
        readerType.setPreferredSize(
                new Dimension(130,(int) readerType.getPreferredSize().getHeight()));
        readerType.setBorder(new EmptyBorder(0, 0, 0, 0));
        // One column of four equal cells: Type, Use Reader, a blank filler and Remove.
        JPanel readerPanel = new JPanel(new GridLayout(row,1,5,5));
        readerPanel.add(BorderTool.addTitledBorder(readerType,"Type"));        
        readerPanel.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(enableReader)
                ,"Use Reader"));
                
        // With row = 4 and three real items, 4 - 3 = 1 blank label is added, so Remove lands in
        // the last cell. Changing row changes the number of fillers.
        int blankRow = row - 3;
        for (int i=0; i<blankRow; i++)
            readerPanel.add(new JLabel(""));
        JPanel removePanel = BorderTool.getFixedSizeItem(remove);
        // 20 pixels of top padding push the Remove button down inside its grid cell.
        removePanel.setBorder(new EmptyBorder(20,0,0,0));
        readerPanel.add(removePanel);
        
        add(readerPanel, BorderLayout.WEST);
        add(detailPanel, BorderLayout.CENTER);
        
        // For index 3 the caption reads "Reader 3".
        tb = new TitledBorder("Reader " + index);
        this.setBorder(tb);
        
        // Fixes the width at 610 pixels and keeps the height the layout computed from the children
        // added so far.
        this.setPreferredSize(new Dimension(610,(int) this.getPreferredSize().getHeight()));  
        
        // Moves away from index 0 before the listener exists, so no settings panel is built for
        // this intermediate selection.
        readerType.setSelectedIndex(1);
        readerType.addActionListener(this);
        // With the listener attached, returning to index 0 fires actionPerformed and builds the
        // first entry's settings panel. Without these two steps the detail area would stay empty
        // and getXmlString would fail on getComponents()[0].
        readerType.setSelectedIndex(0);
        remove.addActionListener(this);   
    }
    
    /**
     * Updates both the stored index used by Remove and the border caption. For example,
     * renewIndex(2) makes the title "Reader 2" and later Remove clicks send 2.
     */
    public void renewIndex(int index) {
        this.index = index;
        tb.setTitle("Reader " + index);
    }
    
    /**
     * Handles two events. A type change rebuilds the detail area. Remove forwards the stored index
     * to the owner.
     */
    public void actionPerformed(ActionEvent ae) {
        if (readerType.equals(ae.getSource())) {
            // The combo holds tag strings, so the selection is mapped back to the enum before the
            // switch.
            DeviceType choice = DeviceType.getEnum((String)readerType.getSelectedItem());
            // Drops the previous settings panel and everything typed into it. Switching type and
            // back therefore resets that type's fields to their defaults, while enableReader,
            // being outside the detail area, keeps its state.
            detailPanel.removeAll();
            switch(choice) {         
                case OCTOPUS_READER : detailPanel.add(new OctopusSettingPanel(), BorderLayout.CENTER);
                break;
                case MACAUPASS_READER : detailPanel.add(new MacauPassSettingPanel(), BorderLayout.CENTER);
                break;
                case QUICKPASS_READER : detailPanel.add(new QuickPassSettingPanel(), BorderLayout.CENTER);
                break;
                case BARCODE_READER : detailPanel.add(new BarcodeSettingPanel(), BorderLayout.CENTER);
                break;
                case RECYCLE_MIFARE_READER : detailPanel.add(new RecycleMifareSettingPanel(), BorderLayout.CENTER);
                break;
                case MAGTEK_CREDIT_CARD_READER : detailPanel.add(new MagtekCreditCardSettingPanel(), BorderLayout.CENTER);
                break;
                case KEYTYPE_CREDIT_CARD_READER : detailPanel.add(new KeyTypeCreditCardSettingPanel(), BorderLayout.CENTER);
                break;
                case LINK_MIFARE_READER : detailPanel.add(new LinkMifareSettingPanel(), BorderLayout.CENTER);
                break;
                case MIFARE_READER : detailPanel.add(new MifareSettingPanel(), BorderLayout.CENTER);
                break;
                case QR_READER : detailPanel.add(new QRReaderSettingPanel(), BorderLayout.CENTER);
                break;
                case IPASS_READER : detailPanel.add(new IPassSettingPanel(), BorderLayout.CENTER);
                break;
                case TAGMASTER_PASSMAN : detailPanel.add(new PassmanSettingPanel(), BorderLayout.CENTER);
                break;
                case INFRARED_READER : detailPanel.add(new InfraredSettingPanel(), BorderLayout.CENTER);
                break;
                case OSI_SENSE_XG : detailPanel.add(new OsiSenseXGSettingPanel(), BorderLayout.CENTER);
                break;
                case KYT3XXX : detailPanel.add(new KYT3xxxSettingPanel(), BorderLayout.CENTER);
                break;
                case KHT2XXX_DISPENSER : detailPanel.add(new KHT2xxxSettingPanel(), BorderLayout.CENTER);
                break;
                case VIRTUAL_READER : detailPanel.add(new VirtualSettingPanel(), BorderLayout.CENTER);
                break;      
                case SERIAL_PLAINTEXT_READER : detailPanel.add(new SerialPlainTextSettingPanel(), BorderLayout.CENTER);
                break;
                case BBPOS_CARD_READER : detailPanel.add(new BBposSettingPanel(), BorderLayout.CENTER);
                break;
            }
            
            // getParent() is null while the constructors run, because the panel has not been added
            // to a container yet. Once attached, validate and repaint make the container lay out
            // and draw the newly inserted settings panel.
            if (null != getParent())
                getParent().validate();
            if (null != getParent())
                getParent().repaint();
        } else if (remove.equals(ae.getSource())) {
            // Hands the removal to the owning CardManagerPanel, using whatever index was last set
            // by the constructor or renewIndex.
            gui.remove(index);
        }
    }    

    /**
     * Delegates to the settings panel in the detail area through the CardReaderSetting interface.
     * The result holds the Type, Use and Parameter elements that the loading constructor reads
     * back. With no component in the detail area, getComponents()[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getXmlString() {
        return ((CardReaderSetting) detailPanel.getComponents()[0]).getXmlString();
    }
           
    /**
     * Settings for OCTOPUS_READER. Four grid rows hold timings, poll options, the day-end schedule
     * with location, and default behaviours. getXmlString writes them in a form the OCTOPUS_READER
     * case of the loading constructor parses.
     */
    protected class OctopusSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck      = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser paymentBlock    = new JIntegerChooser(120,0,86400,60);
        JIntegerChooser houseKeeping    = new JIntegerChooser(120,1,1440,60);
        JIntegerChooser polltimeout     = new JIntegerChooser(10,1,30,1);
        JIntegerChooser errorPause      = new JIntegerChooser(3000,500,3000,500);
        /**
         * Controls whether a dayend token is written; its item listener enables the time chooser
         * only while it is checked.
         */
        JCheckBox dayendEn              = new JCheckBox("Enable");
        JTimeChooser dayend             = new JTimeChooser(0,0,0,2);
        JIntegerChooser location        = new JIntegerChooser(12345,0,Integer.MAX_VALUE,1);
        JCheckBox autoGenINI            = new JCheckBox("Enable");
        JCheckBox firstPollHistory      = new JCheckBox("Enable");
        JCheckBox useSpeaker            = new JCheckBox("Buzzer");
        JCheckBox useDisplay            = new JCheckBox("Display");
        JCheckBox pollOldCard           = new JCheckBox("Enable");

        public OctopusSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,3,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            panel1.add(BorderTool.addTitledBorder(houseKeeping,HOUSE_KEEP_STR));
            add(panel1);

            JPanel panel5 = new JPanel(new GridLayout(1,3,0,0));
            panel5.add(BorderTool.addTitledBorder(polltimeout,"Poll Timeout (0.1s)"));
            panel5.add(BorderTool.addTitledBorder(errorPause,"Error Pause (ms)"));
            panel5.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(autoGenINI),GEN_INI_STR));
            add(panel5);
                        
            JPanel panel4 = new JPanel(new BorderLayout(5,5));
            panel4.add(BorderTool.getFixedSizeItem(dayend), BorderLayout.CENTER);
            panel4.add(dayendEn, BorderLayout.WEST);
            
            JPanel panel2 = new JPanel(new GridLayout(1,2,0,0));
            panel2.add(BorderTool.addTitledBorder(panel4,"Day End Schedule"));
            panel2.add(BorderTool.addTitledBorder(location,"Location ID")); 
            add(panel2);                 
            
            JPanel panelIntDev = new JPanel(new GridLayout(1,2,0,0));
            panelIntDev.add(useSpeaker);
            panelIntDev.add(useDisplay);
            
            JPanel panel3 = new JPanel(new GridLayout(1,3,0,0));
            panel3.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(firstPollHistory),"Default Get History"));
            panel3.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(pollOldCard),"Default Poll Old Card"));
            panel3.add(BorderTool.addTitledBorder(panelIntDev,"Internal Device"));
            add(panel3); 
                                   
            dayendEn.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    dayend.setEnabled(dayendEn.isSelected());
                }
            });
            // Set after the listener is attached, so the time chooser's enabled state follows the
            // box from here on. That includes the loading constructor clearing it when a saved
            // entry has no day end.
            dayendEn.setSelected(true);
        }

        /**
         * Writes the six numeric tokens, each followed by a comma, then an optional day-end token
         * with no trailing comma, then flags each led by a comma. With day end on at 7:30 and only
         * history polling checked, the tail is "errorpause:3000,dayend:7:30,pollhistory". With day
         * end off it is "errorpause:3000,,pollhistory", and the loader skips the empty token.
         */
        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "paymentblock:" + paymentBlock.getValue() + ",";
            param += "location:" + location.getValue() + ",";
            param += "housekeeping:" + houseKeeping.getValue() + ",";
            param += "polltimeout:" + polltimeout.getValue() + ",";
            param += "errorpause:" + errorPause.getValue() + ",";
            if (dayendEn.isSelected()) {
                // Splits seconds of the day into whole hours and leftover minutes, dropping any
                // seconds. For 27000: 27000/3600 = 7, and (27000 - 7*3600)/60 = 1800/60 = 30,
                // giving "7:30". The loader turns that back into 27000.
                String dayendTime = "" + 
                        (dayend.getSecondsOfDay()/3600) + ":" + 
                        ((dayend.getSecondsOfDay() - (dayend.getSecondsOfDay()/3600)*3600)/60);
                param += "dayend:" + dayendTime;
            }
            if (firstPollHistory.isSelected()) param += ",pollhistory";
            if (pollOldCard.isSelected()) param += ",polloldcard";
            if (useSpeaker.isSelected()) param += ",speaker";
            if (useDisplay.isSelected()) param += ",display";
            if (autoGenINI.isSelected()) param += ",autogenini";

            String config = "";
            // The three elements are concatenated in Type, Use, Parameter order with no enclosing
            // element. Use carries the outer panel's enableReader state as "true" or "false".
            config += Xml.add(DeviceType.OCTOPUS_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }       
       
    /**
     * Settings for MACAUPASS_READER. It shares the timing and day-end controls of the
     * OCTOPUS_READER panel and adds a block of auto-generation fields that are written only while
     * autoGenINI is checked.
     */
    protected class MacauPassSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck      = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser paymentBlock    = new JIntegerChooser(120,0,86400,60);
        JIntegerChooser houseKeeping    = new JIntegerChooser(60,1,1440,60);
        JCheckBox dayendEn              = new JCheckBox("Enable");
        JTimeChooser dayend             = new JTimeChooser(0,0,0,2);
        JCheckBox autoGenINI            = new JCheckBox("Enable");
        /**
         * Default log folder; getXmlString also uses this path when the field has been cleared.
         */
        JTextField logFolder            = new JTextField("c:\\MP");
        JCheckBox acceptMP              = new JCheckBox("MacauPass");
        JCheckBox acceptQP              = new JCheckBox("QuickPass");    
        JTextField deviceID             = new JTextField("00000000");
        JTextField merchant             = new JTextField("0000");
        JIntegerChooser success         = new JIntegerChooser(100,10,10000,10);
        JIntegerChooser fail            = new JIntegerChooser(500,10,10000,10); 
        JIntegerChooser timeout         = new JIntegerChooser(500,10,30000,100); 

        public MacauPassSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,3,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            panel1.add(BorderTool.addTitledBorder(houseKeeping,HOUSE_KEEP_STR));
            add(panel1);
            
            JPanel panel4 = new JPanel(new BorderLayout(5,5));
            panel4.add(BorderTool.getFixedSizeItem(dayend), BorderLayout.CENTER);
            panel4.add(dayendEn, BorderLayout.WEST);
            
            JPanel panel5 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel5.add(acceptMP);
            panel5.add(acceptQP);
            
            JPanel panel2 = new JPanel(new GridLayout(1,3,0,0));
            panel2.add(BorderTool.addTitledBorder(panel4,"Day End Schedule"));   
            panel2.add(BorderTool.addTitledBorderFixed(panel5,ACCEPT_TYPE_STR));   
            add(panel2);
            
            JPanel panel6 = new JPanel(new GridLayout(1,4,0,0));
            panel6.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(autoGenINI),GEN_INI_STR));   
            panel6.add(BorderTool.addTitledBorder(success,"Success Sound"));    
            panel6.add(BorderTool.addTitledBorder(fail,"Fail Sound"));    
            panel6.add(BorderTool.addTitledBorder(timeout,"Read Timeout"));    
            add(panel6);
            
            JPanel panel3 = new JPanel(new GridLayout(1,3,0,0));
            panel3.add(BorderTool.addTitledBorder(deviceID,"Device ID"));            
            panel3.add(BorderTool.addTitledBorder(merchant,"Merchant Code"));            
            panel3.add(BorderTool.addTitledBorder(logFolder,"Log Folder"));            
            add(panel3);
            
            dayendEn.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    dayend.setEnabled(dayendEn.isSelected());
                }
            });
            
            // Keeps the six auto-generation fields enabled exactly while autoGenINI is checked.
            // This mirrors getXmlString, which writes those values only in that state.
            autoGenINI.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    logFolder.setEnabled(autoGenINI.isSelected());
                    deviceID.setEnabled(autoGenINI.isSelected());
                    merchant.setEnabled(autoGenINI.isSelected());
                    success.setEnabled(autoGenINI.isSelected());
                    fail.setEnabled(autoGenINI.isSelected());
                    timeout.setEnabled(autoGenINI.isSelected());
                }
            });
            
            // Both boxes are switched on after their listeners exist, so the listeners' later
            // toggles keep the dependent fields in step.
            dayendEn.setSelected(true);  
            autoGenINI.setSelected(true);
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "paymentblock:" + paymentBlock.getValue() + ",";
            param += "housekeeping:" + houseKeeping.getValue() + ",";
            // Same hour and minute arithmetic as the OCTOPUS_READER panel; for 27000 seconds it
            // writes "dayend:7:30".
            if (dayendEn.isSelected()) {
                String dayendTime = "" + 
                        (dayend.getSecondsOfDay()/3600) + ":" + 
                        ((dayend.getSecondsOfDay() - (dayend.getSecondsOfDay()/3600)*3600)/60);
                param += "dayend:" + dayendTime;
            }
            // With day end off, the previous token ends in a comma and this adds another, for
            // example "housekeeping:60,,macaupass". The loader ignores the empty token.
            if (acceptMP.isSelected()) param += ",macaupass";
            if (acceptQP.isSelected()) param += ",quickpass";
            if (autoGenINI.isSelected()) {
                // Colons and commas are stripped so the value stays one comma-separated token. For
                // example, "12:34,56" is written as "dev:123456".
                param += ",dev:" + deviceID.getText().replaceAll(":","").replaceAll(",","");
                param += ",mer:" + merchant.getText().replaceAll(":","").replaceAll(",","");
                param += ",success:" + success.getValue();
                param += ",fail:" + fail.getValue();
                param += ",timeout:" + timeout.getValue();
                // A cleared folder field is written as the default path rather than as an empty
                // value.
                if ("".equals(logFolder.getText()))
                    param += ",folder:" + "c:\\MP";
                else 
                    param += ",folder:" + logFolder.getText();
                // Written last in this block. On load, the dependent fields are therefore filled
                // while still disabled and enabled once this flag arrives.
                param += ",autogenini";
            }
            
            String config = "";
            config += Xml.add(DeviceType.MACAUPASS_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }                 
    
    /**
     * Settings for QUICKPASS_READER. Same structure as the MACAUPASS_READER panel without the
     * day-end schedule, merchant code or sound values, plus a transaction folder and a total
     * timeout.
     */
    protected class QuickPassSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck      = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser paymentBlock    = new JIntegerChooser(120,0,86400,60);
        JIntegerChooser houseKeeping    = new JIntegerChooser(60,1,1440,60);
        JCheckBox autoGenINI            = new JCheckBox("Enable");
        JTextField logFolder            = new JTextField("c:\\QP");
        JTextField transFolder          = new JTextField("c:\\QP\\Trans");
        JCheckBox acceptQP              = new JCheckBox("QuickPass");    
        JCheckBox acceptMifare          = new JCheckBox("Mifare");    
        JTextField deviceID             = new JTextField("00000000");
        JIntegerChooser timeout         = new JIntegerChooser(200,10,30000,100); 
        JIntegerChooser totaltimeout    = new JIntegerChooser(5000,10,60000,100); 

        public QuickPassSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,3,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            panel1.add(BorderTool.addTitledBorder(houseKeeping,HOUSE_KEEP_STR));
            add(panel1);
            
            JPanel panel5 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel5.add(acceptQP);
            panel5.add(acceptMifare);
            
            JPanel panel2 = new JPanel(new GridLayout(1,2,0,0));
            panel2.add(BorderTool.addTitledBorderFixed(panel5,ACCEPT_TYPE_STR));   
            add(panel2);
            
            JPanel panel6 = new JPanel(new GridLayout(1,3,0,0));
            panel6.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(autoGenINI),GEN_INI_STR));   
            panel6.add(BorderTool.addTitledBorder(timeout,"Read Timeout"));    
            panel6.add(BorderTool.addTitledBorder(totaltimeout,"Total Timeout"));    
            add(panel6);
            
            JPanel panel3 = new JPanel(new GridLayout(1,3,0,0));
            panel3.add(BorderTool.addTitledBorder(deviceID,"Device ID"));            
            panel3.add(BorderTool.addTitledBorder(transFolder,"Trans Folder"));            
            panel3.add(BorderTool.addTitledBorder(logFolder,"Log Folder"));            
            add(panel3);
                        
            // Enables the five auto-generation fields only while autoGenINI is checked, matching
            // what getXmlString writes.
            autoGenINI.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    logFolder.setEnabled(autoGenINI.isSelected());
                    transFolder.setEnabled(autoGenINI.isSelected());
                    deviceID.setEnabled(autoGenINI.isSelected());
                    timeout.setEnabled(autoGenINI.isSelected());
                    totaltimeout.setEnabled(autoGenINI.isSelected());
                }
            });
            
            autoGenINI.setSelected(true);
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "paymentblock:" + paymentBlock.getValue() + ",";
            param += "housekeeping:" + houseKeeping.getValue() + ",";
            // housekeeping ends with a comma and each flag starts with one, so the output contains
            // ",," before the first flag or the dev token, for example
            // "housekeeping:60,,quickpass". The loader skips the empty token.
            if (acceptQP.isSelected()) param += ",quickpass";
            if (acceptMifare.isSelected()) param += ",mifare";
            if (autoGenINI.isSelected()) {
                param += ",dev:" + deviceID.getText().replaceAll(":","").replaceAll(",","");
                param += ",timeout:" + timeout.getValue();
                param += ",totaltimeout:" + totaltimeout.getValue();
                // Empty folder fields fall back to the same default paths the text fields start
                // with.
                if ("".equals(logFolder.getText()))
                    param += ",folder:" + "c:\\QP";
                else 
                    param += ",folder:" + logFolder.getText();
                if ("".equals(transFolder.getText()))
                    param += ",trans:" + "c:\\QP\\Trans";
                else 
                    param += ",trans:" + transFolder.getText();
                param += ",autogenini";
            }
            
            String config = "";
            config += Xml.add(DeviceType.QUICKPASS_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }       
       
    /**
     * Settings for BARCODE_READER: motor type, command set, two options and three counts. Motor
     * type is written as a word and command set as an index, and the BARCODE_READER case of the
     * loading constructor reverses both.
     */
    protected class BarcodeSettingPanel extends JPanel implements CardReaderSetting {

        /**
         * Item order is part of the stored format: index 0 to 4 corresponds to the words none,
         * normal, invert, kyt3xxx and kht2xxx in getXmlString and in the loader.
         */
        JComboBox barcodeMotorType = new JComboBox(new String[] {
            "None (Handheld or Stand)",
            "IOBoard Normal (ver 1/2/3)",
            "IOBoard Inverted (ver 1)",
            "KYT3XXX",
            "KHT2XXX"
        });    
        JCheckBox acceptSecondBarcode = new JCheckBox("Scan 2nd Code");
        JIntegerChooser aliveCheck    = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser maxRetry      = new JIntegerChooser(3,0,10,1);
        JIntegerChooser redundantCheck= new JIntegerChooser(2,1,3,1);
        JCheckBox takenDetect         = new JCheckBox("Taken Detect");
        /**
         * Stored as its selected index 0, 1 or 2, so the order of these entries must stay fixed
         * for saved values to keep their meaning.
         */
        JComboBox barcodeControlCodeSet     = new JComboBox(new String[] {
            "None","MetroSelect","Z5151"
        });
        
        public BarcodeSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(barcodeMotorType,"Motor Type"));
            panel1.add(BorderTool.addTitledBorder(barcodeControlCodeSet,"Command Set"));
            add(panel1);
 
            JPanel panel2 = new JPanel(new GridLayout(1,2,0,0));
            panel2.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(acceptSecondBarcode),"Special Mode"));
            panel2.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(takenDetect),"Action Detect"));
            add(panel2);
      
            JPanel panel3 = new JPanel(new GridLayout(1,3,0,0));
            panel3.add(BorderTool.addTitledBorder(redundantCheck,"Redundant Check"));          
            panel3.add(BorderTool.addTitledBorder(maxRetry,"Max Scan Retry Times"));          
            // The chooser captioned "Laser OFF Seconds" is the one written as the alivecheck
            // token.
            panel3.add(BorderTool.addTitledBorder(aliveCheck,"Laser OFF Seconds"));    
            add(panel3);            
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "maxretry:" + maxRetry.getValue() + ",";
            param += "redundantcheck:" + redundantCheck.getValue() + ",";
            param += "codeset:" + barcodeControlCodeSet.getSelectedIndex() + ",";
            // Index 0 and the no-selection index -1 both fall to the default branch and write
            // "none". The word is appended with no leading comma because the codeset token already
            // ended in one.
            switch (barcodeMotorType.getSelectedIndex()) {
                case 1 : param += "normal"; break;    
                case 2 : param += "invert"; break;  
                case 3 : param += "kyt3xxx"; break;   
                case 4 : param += "kht2xxx"; break;   
                default : param += "none"; break;     
            }
            if (acceptSecondBarcode.isSelected())
                param += ",secondbarcode";       
            if (takenDetect.isSelected()) 
                param +=",absentdetect";
            
            String config = "";
            config += Xml.add(DeviceType.BARCODE_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }     
    
    /**
     * Settings for MAGTEK_CREDIT_CARD_READER: two timing values, four card-brand flags and
     * taken-detect. The empty label in the second row keeps taken-detect in the right-hand column.
     */
    protected class MagtekCreditCardSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck      = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser paymentBlock    = new JIntegerChooser(120,0,86400,60);
        JCheckBox acceptVisa            = new JCheckBox("VISA");
        JCheckBox acceptMaster          = new JCheckBox("MASTER");
        JCheckBox acceptUni             = new JCheckBox("UnionPay");
        JCheckBox acceptKlub            = new JCheckBox("Klub 11");
        JCheckBox takenDetect           = new JCheckBox("Taken Detect");    

        public MagtekCreditCardSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            add(panel1);
 
            JPanel panel4 = new JPanel(new GridLayout(1,2,0,0));
            panel4.add(new JLabel(""));
            panel4.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(takenDetect),"Action Detect"));
            add(panel4);
            
            JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel2.add(acceptVisa);
            panel2.add(acceptMaster);
            panel2.add(acceptUni);
            panel2.add(acceptKlub);
            
            JPanel panel3 = new JPanel(new GridLayout(1,2,0,0));
            panel3.add(BorderTool.addTitledBorderFixed(panel2,ACCEPT_TYPE_STR));   
            add(panel3);
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            // paymentblock carries no trailing comma because each flag below adds its own leading
            // comma, so this panel writes no empty tokens.
            param += "paymentblock:" + paymentBlock.getValue();
            if (acceptVisa.isSelected()) param += ",visa";
            if (acceptMaster.isSelected()) param += ",master";
            if (acceptUni.isSelected()) param += ",union";
            if (acceptKlub.isSelected()) param += ",klub11";
            if (takenDetect.isSelected()) param += ",absentdetect";    

            String config = "";
            config += Xml.add(DeviceType.MAGTEK_CREDIT_CARD_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }      

    /**
     * Settings for BBPOS_CARD_READER: alive check, communication log flag, username, password and
     * two card-brand flags.
     */
    protected class BBposSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck      = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JCheckBox commLog               = new JCheckBox("Enable");
        JTextField username             = new JTextField("");
        JTextField password             = new JTextField("");
        JCheckBox acceptVisa            = new JCheckBox("VISA");
        JCheckBox acceptMaster          = new JCheckBox("MASTER");

        public BBposSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(commLog,"Communication Log"));
            add(panel1);
 
            JPanel panel4 = new JPanel(new GridLayout(1,2,0,0));
            panel4.add(BorderTool.addTitledBorder(username,"Username"));
            panel4.add(BorderTool.addTitledBorder(password,"Password"));
            add(panel4);
            
            JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel2.add(acceptVisa);
            panel2.add(acceptMaster);
            
            JPanel panel3 = new JPanel(new GridLayout(1,2,0,0));
            panel3.add(BorderTool.addTitledBorderFixed(panel2,ACCEPT_TYPE_STR));   
            add(panel3);
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            // The flag sits between alivecheck and user. The loader matches tokens by content, so
            // its position does not matter on reading.
            if (commLog.isSelected()) param += "commlog,"; 
            // The text fields are written as typed; unlike the device ID in the MACAUPASS_READER
            // panel, no characters are stripped.
            param += "user:" + username.getText() + ",";
            param += "pass:" + password.getText();
            if (acceptVisa.isSelected()) param += ",visa";
            if (acceptMaster.isSelected()) param += ",master";

            String config = "";
            config += Xml.add(DeviceType.BBPOS_CARD_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }         
    
    /**
     * Settings for KEYTYPE_CREDIT_CARD_READER: payment block and four card-brand flags. The empty
     * label keeps the payment block chooser in the right-hand column.
     */
    protected class KeyTypeCreditCardSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser paymentBlock    = new JIntegerChooser(120,0,86400,60);
        JCheckBox acceptVisa            = new JCheckBox("VISA");
        JCheckBox acceptMaster          = new JCheckBox("MASTER");
        JCheckBox acceptUni             = new JCheckBox("UnionPay");
        JCheckBox acceptKlub            = new JCheckBox("Klub 11");

        public KeyTypeCreditCardSettingPanel() {
            super(new GridLayout(row,1,0,0));
            
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(new JLabel());
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            add(panel1);
             
            JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel2.add(acceptVisa);
            panel2.add(acceptMaster);
            panel2.add(acceptUni);
            panel2.add(acceptKlub);
            
            JPanel panel3 = new JPanel(new GridLayout(1,2,0,0));
            panel3.add(BorderTool.addTitledBorderFixed(panel2,ACCEPT_TYPE_STR));   
            add(panel3);
        }

        public String getXmlString() {
            String param = "";
            param += "paymentblock:" + paymentBlock.getValue();
            if (acceptVisa.isSelected()) param += ",visa";
            if (acceptMaster.isSelected()) param += ",master";
            if (acceptUni.isSelected()) param += ",union";
            if (acceptKlub.isSelected()) param += ",klub11";

            String config = "";
            config += Xml.add(DeviceType.KEYTYPE_CREDIT_CARD_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }          

    /**
     * Settings for LINK_MIFARE_READER: two timing values, three integer identifiers and four
     * accepted-type flags. The flags are written as linkmonthly, linkdistrict, linkonelink and
     * linkspc.
     */
    protected class LinkMifareSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck      = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser paymentBlock    = new JIntegerChooser(120,0,86400,60);
        JIntegerChooser zr              = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
        JIntegerChooser fac             = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
        JIntegerChooser dev             = new JIntegerChooser(0,0,Integer.MAX_VALUE,1);
        JCheckBox accept0               = new JCheckBox("Monthly");
        JCheckBox accept1               = new JCheckBox("District");
        JCheckBox accept2               = new JCheckBox("OneLink");  
        JCheckBox accept4               = new JCheckBox("SPC");  
        
        public LinkMifareSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            add(panel1);
 
            JPanel panel2 = new JPanel(new GridLayout(1,3,0,0));
            panel2.add(BorderTool.addTitledBorder(zr,"ZR Code"));          
            panel2.add(BorderTool.addTitledBorder(fac,"Fac Key"));          
            panel2.add(BorderTool.addTitledBorder(dev,"Dev ID"));       
            add(panel2);
        
            JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel3.add(accept0);
            panel3.add(accept1);
            panel3.add(accept2);
            panel3.add(accept4);
            
            // The accepted-type row is added straight to the four-row grid and fills the third
            // row; the fourth stays empty.
            add(BorderTool.addTitledBorderFixed(panel3,ACCEPT_TYPE_STR));
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "paymentblock:" + paymentBlock.getValue() + ",";
            param += "zr:" + zr.getValue() + ",";
            param += "fac:" + fac.getValue() + ",";
            // dev closes the numeric part with no trailing comma, so the flags that follow each
            // bring their own leading comma.
            param += "dev:" + dev.getValue();
            if (accept0.isSelected()) param +=",linkmonthly";          
            if (accept1.isSelected()) param +=",linkdistrict";          
            if (accept2.isSelected()) param +=",linkonelink";    
            if (accept4.isSelected()) param +=",linkspc";
            
            String config = "";
            config += Xml.add(DeviceType.LINK_MIFARE_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }            
    
    /**
     * Settings for OSI_SENSE_XG: an alive-check value and two accepted-type flags. The first row
     * has three grid cells but only two children, so the alive-check chooser takes a third of the
     * width.
     */
    protected class OsiSenseXGSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck         = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JCheckBox acceptXGTag              = new JCheckBox("XG Tag");  
        JCheckBox acceptMifare             = new JCheckBox("Mifare");  
        
        public OsiSenseXGSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,3,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(new JPanel());
            add(panel1);
 
            JPanel panel5 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel5.add(acceptXGTag);
            panel5.add(acceptMifare);
            
            JPanel panel2 = new JPanel(new GridLayout(1,2,0,0));
            panel2.add(BorderTool.addTitledBorderFixed(panel5,ACCEPT_TYPE_STR));   
            add(panel2);
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";

            // alivecheck already ends in a comma, so each checked flag adds an empty token, for
            // example "alivecheck:15,,xgtag,mifare". The loader ignores it.
            if (acceptXGTag.isSelected()) param +=",xgtag"; 
            if (acceptMifare.isSelected()) param +=",mifare"; 
            
            String config = "";
            config += Xml.add(DeviceType.OSI_SENSE_XG.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }       

    /**
     * MIFARE_READER has nothing to configure. getXmlString still writes Type and Use, with an
     * empty Parameter element.
     */
    protected class MifareSettingPanel extends JPanel implements CardReaderSetting {
        public MifareSettingPanel() {
            super(new BorderLayout());
            
            add(new JLabel("Configuration is not required for Mifare Reader", 
                            SwingConstants.CENTER), BorderLayout.CENTER);
        }

        public String getXmlString() {
            String param = "";
            
            String config = "";
            config += Xml.add(DeviceType.MIFARE_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }
    
    /**
     * Settings for RECYCLE_MIFARE_READER: a motor type using the same five entries and words as
     * the BARCODE_READER panel, a retry count and taken-detect.
     */
    protected class RecycleMifareSettingPanel extends JPanel implements CardReaderSetting {

        JComboBox barcodeMotorType = new JComboBox(new String[] {
            "None (Handheld or Stand)",
            "IOBoard Normal (ver 1/2/3)",
            "IOBoard Inverted (ver 1)",
            "KYT3XXX",
            "KHT2XXX"
        });    
        JIntegerChooser maxRetry      = new JIntegerChooser(5,0,10,1);
        JCheckBox takenDetect         = new JCheckBox("Taken Detect");
        
        public RecycleMifareSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(barcodeMotorType,"Motor Type"));
            panel1.add(new JPanel());
            add(panel1);
 
            JPanel panel2 = new JPanel(new GridLayout(1,2,0,0));
            panel2.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(takenDetect),"Action Detect"));
            panel2.add(BorderTool.addTitledBorder(maxRetry,"Max Scan Retry Times"));
            add(panel2);            
        }

        public String getXmlString() {
            String param = "";
            param += "maxretry:" + maxRetry.getValue() + ",";
            // Same mapping as the BARCODE_READER panel: index 0 or no selection writes "none", and
            // indexes 1 to 4 write their words.
            switch (barcodeMotorType.getSelectedIndex()) {
                case 1 : param += "normal"; break;    
                case 2 : param += "invert"; break;  
                case 3 : param += "kyt3xxx"; break;   
                case 4 : param += "kht2xxx"; break;   
                default : param += "none"; break;     
            }
            if (takenDetect.isSelected()) 
                param +=",absentdetect";
            
            String config = "";
            config += Xml.add(DeviceType.RECYCLE_MIFARE_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }       
    
    /**
     * IPASS_READER has no settings. The panel only shows a label and writes Type, Use and an empty
     * Parameter.
     */
    protected class IPassSettingPanel extends JPanel implements CardReaderSetting {
        public IPassSettingPanel() {
            super(new BorderLayout());
            
            add(new JLabel("Configuration is not required for iPass Reader", 
                            SwingConstants.CENTER), BorderLayout.CENTER);
        }

        public String getXmlString() {
            String param = "";
            
            String config = "";
            config += Xml.add(DeviceType.IPASS_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }       
    
    /**
     * TAGMASTER_PASSMAN has no settings. The panel shows a label and writes an empty Parameter
     * element.
     */
    protected class PassmanSettingPanel extends JPanel implements CardReaderSetting {
        public PassmanSettingPanel() {
            super(new BorderLayout());
            
            add(new JLabel("Configuration is not required for Passman Reader", 
                            SwingConstants.CENTER), BorderLayout.CENTER);
        }

        public String getXmlString() {
            String param = "";
            
            String config = "";
            config += Xml.add(DeviceType.TAGMASTER_PASSMAN.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }           
    
    /**
     * Settings for SERIAL_PLAINTEXT_READER: an alive-check value and the card type reported for
     * events. The SERIAL_PLAINTEXT_READER case of the loading constructor reverses both tokens.
     */
    protected class SerialPlainTextSettingPanel extends JPanel implements CardReaderSetting {

        JIntegerChooser aliveCheck    = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        /**
         * The list comes from SerialPlainTextReader.AVAILABLE_TYPES, so the choices follow that
         * array.
         */
        JComboBox eventCardType = new JComboBox(SerialPlainTextReader.AVAILABLE_TYPES);

        public SerialPlainTextSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(new JLabel());  
            add(panel1);
            
            JPanel panel2 = new JPanel(new GridLayout(1,2,0,0));
            panel2.add(BorderTool.addTitledBorder(eventCardType,"Event Card Type"));          
            panel2.add(new JLabel());  
            add(panel2);           
        }

        public String getXmlString() {
            String param = "";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            // The selected item is written through string concatenation, that is through its
            // toString. With no selection the token reads "eventcardtype:null".
            param += "eventcardtype:" + eventCardType.getSelectedItem();           
            
            String config = "";
            config += Xml.add(DeviceType.SERIAL_PLAINTEXT_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }            
    
    /**
     * QR_READER has no settings; the panel writes Type, Use and an empty Parameter.
     */
    protected class QRReaderSettingPanel extends JPanel implements CardReaderSetting {
        public QRReaderSettingPanel() {
            super(new BorderLayout());
          
            add(new JLabel("Configuration is not required for QR Reader", 
                            SwingConstants.CENTER), BorderLayout.CENTER);
        }

        public String getXmlString() {
            String param = "";
            
            String config = "";
            config += Xml.add(DeviceType.QR_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }    
    
    /**
     * INFRARED_READER has no settings; the panel writes Type, Use and an empty Parameter.
     */
    protected class InfraredSettingPanel extends JPanel implements CardReaderSetting {
        public InfraredSettingPanel() {
            super(new BorderLayout());
          
            add(new JLabel("Configuration is not required for Infrared Reader", 
                            SwingConstants.CENTER), BorderLayout.CENTER);
        }

        public String getXmlString() {
            String param = "";
            
            String config = "";
            config += Xml.add(DeviceType.INFRARED_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }      

    /**
     * Settings for KYT3XXX: device model, two timing values, five card or ticket flags, two motor
     * options and a drop-sensor timeout, laid out in four grid rows.
     */
    protected class KYT3xxxSettingPanel extends JPanel implements CardReaderSetting {
        /**
         * The item strings are also the stored tokens; the loader maps "3374" to index 0 and
         * "3271" to index 1.
         */
        JComboBox model             = new JComboBox(new String[] {"3374","3271"});
        JIntegerChooser aliveCheck  = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser paymentBlock= new JIntegerChooser(120,0,86400,60);
        JCheckBox acceptVisa        = new JCheckBox("VISA");
        JCheckBox acceptMaster      = new JCheckBox("MASTER");
        JCheckBox acceptUni         = new JCheckBox("UnionPay");
        JCheckBox acceptSnbTicket   = new JCheckBox("S&B Ticket");
        JCheckBox acceptKlub        = new JCheckBox("Klub 11");
        JCheckBox takenDetect       = new JCheckBox("Taken Detect");    
        JCheckBox ejectMore         = new JCheckBox("Eject More");
        JIntegerChooser dropTimeout = new JIntegerChooser(0,0,60000,1000);
                
        public KYT3xxxSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(paymentBlock,PAYMENT_BLOCK_STR));
            add(panel1);
 
            JPanel panel4 = new JPanel(new GridLayout(1,3,0,0));
            panel4.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(ejectMore),"Motor Action"));
            panel4.add(BorderTool.addTitledBorder(BorderTool.getFixedSizeItem(takenDetect),"Action Detect"));
            panel4.add(BorderTool.addTitledBorder(dropTimeout,"Drop Sensor Timeout"));
            add(panel4);
            
            JPanel panel3 = new JPanel(new GridLayout(1,2,0,0));
            panel3.add(BorderTool.addTitledBorder(model,"Device Model"));          
            panel3.add(new JPanel());
            add(panel3);
   
            JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.LEFT,5,0));
            panel2.add(acceptVisa);
            panel2.add(acceptMaster);
            panel2.add(acceptUni);
            panel2.add(acceptSnbTicket);
            panel2.add(acceptKlub);
            
            add(BorderTool.addTitledBorderFixed(panel2,ACCEPT_TYPE_STR));   
        }

        public String getXmlString() {
            String param = "";
            
            // The model is written first as a bare token with no key, for example
            // "3374,alivecheck:15,paymentblock:120".
            param += model.getSelectedItem() + ",";
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "paymentblock:" + paymentBlock.getValue();
            if (acceptVisa.isSelected()) param += ",visa";
            if (acceptMaster.isSelected()) param += ",master";
            if (acceptUni.isSelected()) param += ",union";
            if (acceptSnbTicket.isSelected()) param += ",snbticket";    
            if (acceptKlub.isSelected()) param += ",klub11";
            if (takenDetect.isSelected()) param += ",absentdetect";    
            if (ejectMore.isSelected()) param += ",ejectmore";    
            // Zero means no drop timeout and writes nothing. The loader then keeps the chooser's
            // default of 0, so both states come back unchanged.
            if (dropTimeout.getValue() > 0)
                param += ",droptimeout:" + dropTimeout.getValue();

            String config = "";
            config += Xml.add(DeviceType.KYT3XXX.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }           
    
    /**
     * Settings for KHT2XXX_DISPENSER: an alive-check value and a scrolling timeout, written as
     * alivecheck and scrolltimeout1 tokens.
     */
    protected class KHT2xxxSettingPanel extends JPanel implements CardReaderSetting {
        JIntegerChooser aliveCheck        = new JIntegerChooser(15,0,86400,1); // 86400=24hours
        JIntegerChooser scrolltimeout1        = new JIntegerChooser(5,0,5000,1); 
                
        public KHT2xxxSettingPanel() {
            super(new GridLayout(row,1,0,0));
            JPanel panel1 = new JPanel(new GridLayout(1,2,0,0));
            panel1.add(BorderTool.addTitledBorder(aliveCheck,ALIVE_CHECK_STR));
            panel1.add(BorderTool.addTitledBorder(scrolltimeout1,"Scrolling Timeout"));          
            add(panel1);            
        }

        public String getXmlString() {
            String param = "";
            
            param += "alivecheck:" + aliveCheck.getValue() + ",";
            param += "scrolltimeout1:" + scrolltimeout1.getValue();
            
            String config = "";
            config += Xml.add(DeviceType.KHT2XXX_DISPENSER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }           
     
    /**
     * VIRTUAL_READER has no settings; the panel writes Type, Use and an empty Parameter.
     */
    protected class VirtualSettingPanel extends JPanel implements CardReaderSetting {
        public VirtualSettingPanel() {
            super(new BorderLayout());
          
            add(new JLabel("Configuration is not required for Virtual Reader", 
                            SwingConstants.CENTER), BorderLayout.CENTER);
        }

        public String getXmlString() {
            String param = "";
            
            String config = "";
            config += Xml.add(DeviceType.VIRTUAL_READER.getTag(),"Type");
            config += Xml.add(""+enableReader.isSelected(),"Use");
            config += Xml.add(param,"Parameter");

            return config;        
        }
    }    
    
}
