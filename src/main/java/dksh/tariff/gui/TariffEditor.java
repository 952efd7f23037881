/*
 * Hosts the tariff workflow in one Swing panel: creating, opening and saving a profile, editing
 * special days and running the tariff tester. It works in two modes. With a PBackPane it adds dock
 * buttons and asks questions through PDialog. Without one, it asks through JOptionPane and swaps
 * its centre child through changePanel. pActionPerformed routes each dock button to one of the
 * five workflow methods. Each of those first treats a non-empty pe.progEditor.dayTypes as unsaved
 * work and asks before discarding it. The public static fields are shared editor settings, and the
 * workflow methods change TIME_SLOT_LENGTH_MULTIPLIER as they switch views.
 */
package dksh.tariff.gui;

import dksh.DeviceType;
import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDialog;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PVars;
import dksh.boxgui.panels.AbstractPanel;
import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.guitool.BorderTool;
import dksh.guitool.ChangeCursor;
import dksh.printer.PrintObject;
import dksh.printer.Printer;
import dksh.tariff.TariffConstants;
import dksh.tariff.TariffDateTime;
import dksh.tariff.TariffLanguage;
import dksh.tariff.TariffPeriod;
import dksh.util.ClipboardTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

public class TariffEditor extends AbstractPanel {

    /**
     * Shared by every editor instance because they are static and mutable;
     * TIME_SLOT_LENGTH_MULTIPLIER is the current value, reset to the default when a profile is
     * created or opened and to the RESULT value when the tester is shown.
     */
    public static double TIME_SLOT_LENGTH_MULTIPLIER_MIN = 3;
    public static double TIME_SLOT_LENGTH_MULTIPLIER_MAX = 20;
    public static double TIME_SLOT_LENGTH_MULTIPLIER = 5;
    public static double TIME_SLOT_LENGTH_MULTIPLIER_DEFAULT = 5;
    public static int TIME_SLOT_ADJUST_MINUTES = 15;

    /**
     * Multiplier applied by simulator() while the tester panel is shown, replacing the editing
     * value in TIME_SLOT_LENGTH_MULTIPLIER.
     */
    public static double TIME_SLOT_LENGTH_MULTIPLIER_RESULT = 3;
    public static int RESULT_STEP_DETAILS_WIDTH = 280;
    /**
     * Divider location applied to the profile split pane in the mode without a back pane, each
     * time a profile is created or opened.
     */
    public static int DEFAULT_SPLIT_LEFT_WIDTH = 202;
    public static int LOGIC_ACTION_COMBO_WIDTH_IN_STEP_CHECK = 550;

    public static final ClipboardTool clipboard = new ClipboardTool();
    /**
     * When true, saveProfile refuses an effective date before today instead of only warning, and
     * prints a report after a successful save.
     */
    public static boolean simpleEditMode = false;
    public static String DEFAULT_CAR_PARK = null;
    /**
     * -1 means the value is unset; the saved-profile report then prints 0.0 for CPNo or FUID
     * instead.
     */
    public static int PMS3000_CPNO = -1;
    public static int PMS3000_FUID = -1;
    /**
     * Null in the constructor without a back pane, so every use is null-checked or sits inside a
     * back-pane branch; it is enabled once a profile is created or opened and disabled again by
     * specialDay and simulator.
     */
    private final PDockButton save;
    /**
     * Its progEditor.dayTypes list is the test for whether a profile is loaded: confirmation
     * prompts depend on it being non-empty, and saving requires it.
     */
    final ProfileEditor pe;
    final TariffTester ft = new TariffTester(this);
    final JLabel versionLabel = new JLabel("Tariff Calculator " + TariffConstants.getVersion() + " ReturnTrue  ", JLabel.RIGHT);

    /**
     * Builds the editor without a back pane: backPane and save stay null, so every method takes
     * its JOptionPane and changePanel branches, and the ProfileEditor gets no owner.
     */
    public TariffEditor() {
        setLayout(new BorderLayout());
        pe = new ProfileEditor(null);
        setOpaque(false);
        save = null;
        backPane = null;
        setBorder(BorderFactory.createEmptyBorder());
        versionLabel.setForeground(Color.GRAY);
        add(versionLabel, BorderLayout.SOUTH);
    }

    /**
     * Builds the editor on a back pane and adds five dock buttons in the order new, open, save,
     * special day, test; save starts disabled because no profile exists yet.
     */
    public TariffEditor(PBackPane backPane) {
        super(backPane);
        TariffEditorFrame.background = backPane.getBackgroundImage();
        pe = new ProfileEditor(this);
        ft.setBorder(BorderFactory.createEmptyBorder());

        backPane.addLeftDockButton(dock,
                new PDockButton(PFunction.TARIFF_NEW, null));
        backPane.addLeftDockButton(dock,
                new PDockButton(PFunction.TARIFF_OPEN, null));
        save = new PDockButton(PFunction.TARIFF_SAVE, null);
        save.setEnabled(false);
        backPane.addLeftDockButton(dock, save);
        backPane.addLeftDockButton(dock,
                new PDockButton(PFunction.TARIFF_SPECIAL_DAY, null));
        backPane.addLeftDockButton(dock,
                new PDockButton(PFunction.TARIFF_TEST, null));
        showTitle(TariffLanguage.EDITOR_TITLE);
        versionLabel.setForeground(Color.GRAY);
        add(versionLabel, BorderLayout.SOUTH);
    }

    /**
     * Stops the tester's step calculation and always returns true, so closing is never refused and
     * an open profile is not checked.
     */
    @Override
    public boolean close() {
        ft.calcStep.setEnabled(false);
        return true;
    }

    /**
     * Only the back-pane mode has a title area, so without a back pane the name is ignored.
     */
    public void showProgram(String name) {
        if (null != backPane) {
            showTitle(name);
        }
    }

    /**
     * Dock functions other than these five fall through the empty default and are ignored.
     */
    @Override
    public void pActionPerformed(PActionEvent pae) {
        switch (pae.funcBtn.getFunction()) {
            case TARIFF_SPECIAL_DAY:
                specialDay();
                break;
            case TARIFF_NEW:
                newProfile();
                break;
            case TARIFF_OPEN:
                openProfile();
                break;
            case TARIFF_SAVE:
                saveProfile();
                break;
            case TARIFF_TEST:
                simulator();
                break;
            default:
        }
    }

    /**
     * If a profile is loaded, the user must confirm discarding it; a PDialog answer other than
     * option 2, or anything but YES, returns without change. Otherwise the profile is cleared,
     * laid out for the current mode, given a default program and made saveable.
     */
    public void newProfile() {
        if (pe.progEditor.dayTypes.size() > 0) {
            if (null != backPane) {
                PDialog dia = new PDialog(backPane, 1);
                dia.setComponent(TariffLanguage.EDITOR_PROFILE_NEW_CONFIRM);
                dia.setIcon(4);
                dia.setVisible(true);
                if (dia.getOption() != 2) {
                    return;
                }
            } else {
                int action = JOptionPane.showConfirmDialog(pe,
                        TariffLanguage.EDITOR_PROFILE_NEW_CONFIRM,
                        TariffLanguage.EDITOR_PROFILE_NEW_CONFIRM_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (JOptionPane.YES_OPTION != action) {
                    return;
                }
            }
        }
        TIME_SLOT_LENGTH_MULTIPLIER = TIME_SLOT_LENGTH_MULTIPLIER_DEFAULT;
        pe.newProfile();
        if (null != backPane) {
            setTitleEnabled(false);
            // With a back pane the profile tree (pe.vert) goes to the west edge and the right-hand
            // panel becomes the content; without one, the whole ProfileEditor replaces the centre
            // child.
            setPreferredSize(pe.vert, BorderLayout.WEST);
            add(pe.vert, BorderLayout.WEST);
            pe.progEditor.rightPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            setPanel(pe.progEditor.rightPanel);
        } else {
            pe.setDividerLocation(DEFAULT_SPLIT_LEFT_WIDTH);
            changePanel(pe);
        }
        pe.progEditor.addDefaultProgram();
        if (null != save) {
            save.setEnabled(true);
        }
    }

    /**
     * Returns true when the user declines to discard the current profile, when the chooser is
     * confirmed, or when the chosen profile does not exist. If the chooser is cancelled, it
     * returns whether a profile is still loaded.
     */
    public boolean openProfile() {
        if (pe.progEditor.dayTypes.size() > 0) {
            if (null != backPane) {
                PDialog dia = new PDialog(backPane, 1);
                dia.setComponent(TariffLanguage.EDITOR_PROFILE_OPEN_CONFIRM);
                dia.setIcon(4);
                dia.setVisible(true);
                if (dia.getOption() != 2) {
                    return true;
                }
            } else {
                int action = JOptionPane.showConfirmDialog(pe,
                        TariffLanguage.EDITOR_PROFILE_OPEN_CONFIRM,
                        TariffLanguage.EDITOR_PROFILE_OPEN_CONFIRM_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (JOptionPane.YES_OPTION != action) {
                    return true;
                }
            }
        }
        // The chooser opens only after the discard question, and cancelling it leaves the current
        // profile untouched.
        final ProfileOpenPanel pop = new ProfileOpenPanel();
        int action = JOptionPane.showConfirmDialog(
                this, pop, TariffLanguage.EDITOR_PROFILE_OPEN_TITLE,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (JOptionPane.OK_OPTION != action) {
            return pe.progEditor.dayTypes.size() > 0;
        }
        TIME_SLOT_LENGTH_MULTIPLIER = TIME_SLOT_LENGTH_MULTIPLIER_DEFAULT;
        // The current profile is cleared before pop.profileExists() is checked, so if no profile
        // exists the user gets an empty editor and this call does not enable save.
        pe.newProfile();
        if (null != backPane) {
            setTitleEnabled(false);
            setPreferredSize(pe.vert, BorderLayout.WEST);
            add(pe.vert, BorderLayout.WEST);
            pe.progEditor.rightPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
            setPanel(pe.progEditor.rightPanel);
        } else {
            pe.setDividerLocation(DEFAULT_SPLIT_LEFT_WIDTH);
            changePanel(pe);
        }
        if (!pop.profileExists()) {
            return true;
        }
        ChangeCursor.busy(pe);
        // The chooser's car park name, number, tariff class and effective date are copied into the
        // info labels; saveProfile later prefills its dialog from these labels.
        pe.info.carParkName.setText((String) pop.carkParkChooser.getSelectedItem());
        pe.info.carParkNo.setText((String) pop.carkParkNoChooser.getSelectedItem());
        pe.info.tariffClass.setText((String) pop.tariffTypeChooser.getSelectedItem());
        pe.info.effectivedate.setText((String) pop.effectiveDateChooser.getSelectedItem());
        // The chooser's key is passed with the profile, and the info panel's encode key is used
        // again when saving.
        pe.openProfile(pop.getProfile(), pop.getKey());
        if (null != save) {
            save.setEnabled(true);
        }
        ChangeCursor.normal(pe);
        return true;
    }

    /**
     * Saves in this order: it checks that a program exists and that each day type has a chosen
     * type, prefills the dialog, loops until the input is valid or cancelled, asks before
     * overwriting an existing file, writes the file, prints if simpleEditMode is set, and reports
     * the result.
     */
    public void saveProfile() {
        ChangeCursor.busy(pe);
        // The busy cursor is set first, so every early return below resets it to normal before
        // showing its message.
        if (pe.progEditor.dayTypes.size() == 0) {
            ChangeCursor.normal(pe);
            if (null != backPane) {
                PDialog dia = new PDialog(backPane, 0);
                dia.setComponent(TariffLanguage.EDITOR_PROFILE_SAVE_NO_PROGRAM);
                dia.setIcon(2);
                dia.setVisible(true);
                return;
            } else {
                JOptionPane.showMessageDialog(pe,
                        TariffLanguage.EDITOR_PROFILE_SAVE_NO_PROGRAM,
                        TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                        JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // One day type with nothing chosen is enough to stop the save; the loop returns at the
        // first empty one.
        for (DayTypeChooser dayType : pe.progEditor.dayTypes) {
            if (dayType.chosenType.size() == 0) {
                ChangeCursor.normal(pe);
                if (null != backPane) {
                    PDialog dia = new PDialog(backPane, 0);
                    dia.setComponent(TariffLanguage.EDITOR_PROFILE_SAVE_NO_DAY_TYPE);
                    dia.setIcon(2);
                    dia.setVisible(true);
                    return;
                } else {
                    JOptionPane.showMessageDialog(pe,
                            TariffLanguage.EDITOR_PROFILE_SAVE_NO_DAY_TYPE,
                            TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }
        ChangeCursor.normal(pe);
        final ProfileSavePanel psp = new ProfileSavePanel();
        // "-" in an info label means no value, and that field keeps the panel default; a number
        // that fails to parse is skipped in the same way.
        if (!"-".equals(pe.info.carParkName.getText())) {
            psp.carkParkName.setText(pe.info.carParkName.getText());
        }
        if (!"-".equals(pe.info.carParkNo.getText())) {
            try {
                psp.carkParkNo.setValue(Integer.parseInt(pe.info.carParkNo.getText()));
            } catch (Exception ex) {
            }
        }
        if (!"-".equals(pe.info.tariffClass.getText())) {
            try {
                psp.tariffClass.setValue(Integer.parseInt(pe.info.tariffClass.getText()));
            } catch (Exception ex) {
            }
        }
        if (!"-".equals(pe.info.effectivedate.getText())) {
            try {
                psp.effectDate.setDate(TariffConstants.DATE_FORMAT.parse(pe.info.effectivedate.getText().substring(0, 10)));
            } catch (Exception ex) {
            }
            try {
                psp.effectTime.setSecondsOfDay(new TariffDateTime(TariffConstants.PERIOD_SHORT_FORMAT.parse(pe.info.effectivedate.getText().substring(11, 16))).getSecondOfDay());
            } catch (Exception ex) {
            }
        }
        // Each validation error shows a message and repeats the dialog with the same psp, so the
        // user's input is kept; only Cancel or passing every check leaves the loop.
        while (true) {
            int action = JOptionPane.showConfirmDialog(this, psp,
                    TariffLanguage.EDITOR_PROFILE_SAVE_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (JOptionPane.OK_OPTION != action) {
                return;
            }
            // An empty car park name is rejected in both modes, and the dialog is shown again.
            if ("".equals(psp.carkParkName.getText())) {
                if (null != backPane) {
                    PDialog.showMessageDialog(backPane,
                            TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_CAR_PARK_NAME, 3);
                    continue;
                } else {
                    JOptionPane.showMessageDialog(pe,
                            TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_CAR_PARK_NAME,
                            TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                            JOptionPane.ERROR_MESSAGE);
                    continue;
                }
            }
            // Compares whole days since the epoch in the default time zone (86400000 ms per day), so
            // a date earlier today still counts as today. A past effective date blocks the save only in
            // simpleEditMode; otherwise it is a warning and the loop falls through to break.
            long effectMs = psp.effectDate.getDate().getTime();
            long nowMs = new Date().getTime();
            if ((effectMs + TimeZone.getDefault().getOffset(effectMs)) / 86400000L
                    < (nowMs + TimeZone.getDefault().getOffset(nowMs)) / 86400000L) {
                if (simpleEditMode) {
                    if (null != backPane) {
                        PDialog.showMessageDialog(backPane,
                                TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_PREV_EFFECTIVE_DATE, 3);
                        continue;
                    } else {
                        JOptionPane.showMessageDialog(pe,
                                TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_PREV_EFFECTIVE_DATE,
                                TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                                JOptionPane.ERROR_MESSAGE);
                        continue;
                    }
                } else {
                    if (null != backPane) {
                        PDialog.showMessageDialog(backPane,
                                TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_PREV_EFFECTIVE_DATE, 2);
                    } else {
                        JOptionPane.showMessageDialog(pe,
                                TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_PREV_EFFECTIVE_DATE,
                                TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }
            break;
        }
        // The overwrite question comes after validation; declining it returns before any label or
        // file is changed.
        if (psp.getFile().exists()) {
            if (null != backPane) {
                PDialog dia = new PDialog(backPane, 1);
                dia.setComponent(TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_FILE_EXISTS);
                dia.setIcon(4);
                dia.setVisible(true);
                if (dia.getOption() != 2) {
                    return;
                }
            } else {
                int action = JOptionPane.showConfirmDialog(this,
                        TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_FILE_EXISTS,
                        TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (JOptionPane.YES_OPTION != action) {
                    return;
                }
            }
        }
        try {
            ChangeCursor.busy(pe);
            // The info labels get the new values before the file is written, so they show them
            // even if the write below throws.
            pe.info.carParkName.setText(psp.carkParkName.getText());
            pe.info.carParkNo.setText("" + psp.carkParkNo.getValue());
            pe.info.tariffClass.setText("" + psp.tariffClass.getValue());
            // Rebuilds the label in the same date, space, time layout that the prefill code above
            // parses; the time comes from the seconds-of-day value.
            pe.info.effectivedate.setText(TariffConstants.DATE_FORMAT.format(psp.effectDate.getDate()) + " "
                    + TariffPeriod.toString(psp.effectTime.getSecondsOfDay(), TariffConstants.PERIOD_SHORT_FORMAT));
            pe.progEditor.saveProfile(psp.getFile(), pe.info.getEncodeKey());
            ChangeCursor.normal(pe);
            // Printing happens only in simpleEditMode and only if Printer.getPMS3000DummyPrinter
            // returns a printer type; otherwise the save finishes without a report.
            if (simpleEditMode) {
                DeviceType printerType = Printer.getPMS3000DummyPrinter();
                if (null != printerType) {
                    Printer printer = new Printer(printerType);
                    PrintObject printObj = new PrintObject("pms3000_tariff_editor_report.html");
                    printObj.setStringVariable("TariffCPSiteEng", psp.carkParkName.getText());
                    printObj.setValueVariable("TariffCPNo", psp.carkParkNo.getValue());
                    printObj.setStringVariable("VehicleType", "" + psp.tariffClass.getValue());
                    printObj.setStringVariable("EditDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    printObj.setStringVariable("EffectDate", TariffConstants.DATE_FORMAT.format(psp.effectDate.getDate()));
                    printObj.setArrayVariable("TariffDetails", pe.getStepValueReport());
                    // The unset marker -1 is printed as 0.0 rather than as -1.
                    if (PMS3000_CPNO == -1) {
                        printObj.setValueVariable("CPNo", 0.0);
                    } else {
                        printObj.setValueVariable("CPNo", PMS3000_CPNO);
                    }
                    if (PMS3000_FUID == -1) {
                        printObj.setValueVariable("FUID", 0.0);
                    } else {
                        printObj.setValueVariable("FUID", PMS3000_FUID);
                    }
                    printObj.sendToPrinter(printer);
                    // Waits 1000 ms between sending and closing the printer; an
                    // InterruptedException here lands in the catch below and is reported as a
                    // file-write error.
                    Thread.sleep(1000);
                    printer.close();
                }
            }
            if (null != backPane) {
                PDialog.showMessageDialog(backPane,
                        TariffLanguage.EDITOR_PROFILE_SAVE_COMPLETED, 1);
            } else {
                JOptionPane.showMessageDialog(pe,
                        TariffLanguage.EDITOR_PROFILE_SAVE_COMPLETED,
                        TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception exc) {
            // Any exception from writing or printing is logged and shown with %msg% replaced by
            // its message; a null message is shown as "Null Pointer Exception" whatever the actual
            // exception type.
            if (null != exc.getMessage()) {
                Debug.setLog(DebugItem.TARIFF, exc);
                ChangeCursor.normal(pe);
                if (null != backPane) {
                    PDialog.showMessageDialog(backPane,
                            TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_WRITE_FILE.replace("%msg%",
                                    exc.getMessage()), 3);
                } else {
                    JOptionPane.showMessageDialog(pe,
                            TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_WRITE_FILE.replace("%msg%",
                                    exc.getMessage()),
                            TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                Debug.setLog(DebugItem.TARIFF, exc);
                ChangeCursor.normal(pe);
                if (null != backPane) {
                    PDialog.showMessageDialog(backPane,
                            TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_WRITE_FILE.replaceAll("%msg%",
                                    "Null Pointer Exception"), 3);
                } else {
                    JOptionPane.showMessageDialog(pe,
                            TariffLanguage.EDITOR_PROFILE_SAVE_ERROR_WRITE_FILE.replaceAll("%msg%",
                                    "Null Pointer Exception"),
                            TariffLanguage.EDITOR_PROFILE_SAVE_TITLE,
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    public PBackPane getBackPane() {
        return backPane;
    }

    /**
     * Returns false if the user declines to discard a loaded profile. Otherwise it clears the
     * profile, removes the profile tree and shows a SpecialDayEditor in place of the profile
     * editor.
     */
    public boolean specialDay() {
        if (pe.progEditor.dayTypes.size() > 0) {
            if (null != backPane) {
                PDialog dia = new PDialog(backPane, 1);
                dia.setComponent(TariffLanguage.EDITOR_SPECIAL_DAY_CONFIRM);
                dia.setIcon(4);
                dia.setVisible(true);
                if (dia.getOption() != 2) {
                    return false;
                }
            } else {
                int action = JOptionPane.showConfirmDialog(pe,
                        TariffLanguage.EDITOR_SPECIAL_DAY_CONFIRM,
                        TariffLanguage.EDITOR_SPECIAL_DAY_CONFIRM_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (JOptionPane.YES_OPTION != action) {
                    return false;
                }
            }
        }
        pe.newProfile();
        remove(pe.vert);
        if (null != backPane) {
            // Saving is switched off because no tariff profile is being edited in this view.
            save.setEnabled(false);
            showTitle(TariffLanguage.EDITOR_MENU_SETTING_SPECIAL_DAY);
            // The ICS chooser size is set from the dialog size before the SpecialDayEditor is
            // constructed.
            SpecialDayEditor.ICS_CHOOSER_WIDTH = PVars.DIALOG_SIZE.width;
            SpecialDayEditor.ICS_CHOOSER_HEIGHT = PVars.DIALOG_SIZE.height;
            SpecialDayEditor sde = new SpecialDayEditor();
            sde.setBorder(BorderFactory.createEmptyBorder());
            setPanel(BorderTool.addTitledBorderDummy(sde));
        } else {
            changePanel(new SpecialDayEditor());
        }
        return true;
    }

    /**
     * Works like specialDay but shows the shared tester ft and switches the slot multiplier to the
     * RESULT value; returns false when the user declines to discard.
     */
    public boolean simulator() {
        if (pe.progEditor.dayTypes.size() > 0) {
            if (null != backPane) {
                PDialog dia = new PDialog(backPane, 1);
                dia.setComponent(TariffLanguage.EDITOR_TESTER_CONFIRM);
                dia.setIcon(4);
                dia.setVisible(true);
                if (dia.getOption() != 2) {
                    return false;
                }
            } else {
                int action = JOptionPane.showConfirmDialog(pe,
                        TariffLanguage.EDITOR_TESTER_CONFIRM,
                        TariffLanguage.EDITOR_TESTER_CONFIRM_TITLE,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (JOptionPane.YES_OPTION != action) {
                    return false;
                }
            }
        }
        pe.newProfile();
        remove(pe.vert);
        TIME_SLOT_LENGTH_MULTIPLIER = TIME_SLOT_LENGTH_MULTIPLIER_RESULT;
        if (null != backPane) {
            save.setEnabled(false);
            setTitleEnabled(false);
            setPanel(ft);
        } else {
            changePanel(ft);
        }
        return true;
    }

    /**
     * Replaces the children only when the panel is not already inside this one. removeAll also
     * drops the version label, and validate and repaint always run so a reused panel is still laid
     * out again.
     */
    void changePanel(JComponent panel) {
        if (!isAncestorOf(panel)) {
            removeAll();
            add(panel, BorderLayout.CENTER);
        }
        validate();
        repaint();
    }
}
