/*
 * Routes every user action of the screen factory window to the current layout editor: menu items,
 * toolbar buttons, the editor's popup items, the window close button, mouse presses on editor
 * objects and the editor frame's closing event all arrive here. The factory holds the menus, the
 * desktop, the shared screen properties dialog and the panel list, while this object holds the
 * current layout editor, which a new or opened screen replaces. Most actions show a property
 * dialog through JOptionPane, read its values only after OK, forward them to the layout, then
 * repaint the factory or refresh its panel list.
 */
package dksh.screen.factory;

import dksh.guitool.ChangeCursor;
import dksh.guitool.FileChooserFileFilter;
import dksh.screen.ScreenButton;
import dksh.screen.ScreenClock;
import dksh.screen.ScreenEditorPane;
import dksh.screen.ScreenIndicator;
import dksh.screen.ScreenLabel;
import dksh.screen.ScreenLayoutEditor;
import dksh.screen.ScreenPanel;
import dksh.screen.ScreenRectangle;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

/**
 * One instance serves as the action, internal-frame, window and mouse listener, so every event
 * source shares the same factory and layout references.
 */
public class ScreenFactoryAction implements ActionListener, InternalFrameListener, WindowListener, MouseListener {
	/**
	 * Owning window whose menu arrays, toolbar buttons, desktop, screen properties panel and panel
	 * list the handlers read and update.
	 */
	ScreenFactory factory;
	/**
	 * Current layout editor; null until addNewFrame or openFrame runs, and each of those replaces
	 * it with a fresh editor, so handlers guarded by a null check do nothing before then.
	 */
	ScreenLayoutEditor layout;
	
	/**
	 * Only the factory is set here; the layout stays null until a screen is created or opened.
	 */
	public ScreenFactoryAction(ScreenFactory newFactory) {
		this.factory = newFactory;
	}
	
	/**
	 * Creates a blank screen from the factory's shared screen properties dialog; because that
	 * dialog object is reused, it opens with whatever values it held last.
	 */
	public void addNewFrame() {
		int action = JOptionPane.showConfirmDialog(this.factory, this.factory.scrProp, "Screen Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel or closing the dialog returns before any editor is created, so the current layout
		// is left unchanged.
		if (JOptionPane.OK_OPTION != action) return;
		// The editor is given this object, the one listener that receives its later events.
		this.layout = new ScreenLayoutEditor(this);
		this.layout.setEditorScreen(this.factory.scrProp.getTitle(), this.factory.scrProp.getRectangle());
		// Unlike openFrame, the desktop is not cleared first, so frames already on it stay.
		this.factory.desktop.add(this.layout.getEditorScreen());
		this.layout.setEditorBackgroundImage(this.factory.scrProp.getImagePath());
		this.layout.setEditorBackgroundColor(this.factory.scrProp.getBackgroundColor());
		this.layout.setDefaultFont(this.factory.scrProp.getFont());
		this.layout.setCaption(this.factory.scrProp.getCaptionPath());
		this.layout.getEditorScreen().setVisible(true);
		this.factory.validate();
		this.factory.repaint();
		// Starts switching between the two language codes with a period of 3000; openFrame starts
		// the same toggle.
		this.layout.autoLanguageToggle(new String[]{"Chn", "Eng"}, 3000L);
	}
	
	/**
	 * Loads a layout from an XML path and then copies the loaded title, bounds, caption,
	 * background and font back into a new screen properties panel, so that a later Screen
	 * Properties dialog opens with the file's values. Any exception from reading the file reaches
	 * the caller, which reports it in a message box.
	 */
	public void openFrame(String xmlFile) throws Exception {
		this.layout = new ScreenLayoutEditor(this);
		JInternalFrame editor = this.layout.openEditorScreen(xmlFile);
		// Everything on the desktop is removed, so the opened screen becomes the only frame shown.
		this.factory.desktop.removeAll();
		this.factory.desktop.add(editor);
		this.layout.getEditorScreen().newRectangle();
		editor.setVisible(true);
		// A new properties panel replaces the shared one rather than editing it, so values typed
		// for an earlier screen do not carry over.
		this.factory.scrProp = new ScreenFactoryScreenProperties();
		this.factory.scrProp.titleName.setText(layout.getEditorTitle());
		ScreenRectangle rect = this.layout.getEditorBounds();
		this.factory.scrProp.width.setValue(rect.getSize().width);
		this.factory.scrProp.height.setValue(rect.getSize().height);
		this.factory.scrProp.x.setValue(rect.getLocation().x);
		this.factory.scrProp.y.setValue(rect.getLocation().y);
		this.factory.scrProp.captionpath.setText(this.layout.getCaptionPath());
		this.factory.scrProp.bgimgpath.setText(this.layout.getEditorBackgroundImage());
		this.factory.scrProp.previewColor(this.layout.getEditorBackgroundColor());
		this.factory.scrProp.setDefaultFont(this.layout.getDefaultFont());
		// The preview is refreshed only after the default font is set, so it shows the loaded
		// font.
		this.factory.scrProp.previewFont();
		this.factory.validate();
		this.factory.repaint();
		this.layout.autoLanguageToggle(new String[]{"Chn", "Eng"}, 3000L);
	}
	
	/**
	 * Saves the current layout under a name built from the editor frame's title, with a busy
	 * cursor shown during the write.
	 */
	public void savelayout() {
		ChangeCursor.busy(this.factory);
		// The path is relative to the working directory; a screen titled Lobby is written to
		// screenlayout/Lobby.xml, the same folder the open dialog starts in.
		this.layout.saveLayout("screenlayout/" + this.layout.getEditorScreen().getTitle() + ".xml");
		ChangeCursor.normal(this.factory);
	}
	
	@Override
	public void windowActivated(WindowEvent e) {}

	@Override
	public void windowClosed(WindowEvent e) {}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window is turned into a Quit menu action, so the close button and Quit share
		// the same save prompt and exit path.
		this.actionPerformed(new ActionEvent(this.factory.fileMenu[5], 0, null));
	}
	
	@Override
	public void windowDeactivated(WindowEvent e) {}

	@Override
	public void windowDeiconified(WindowEvent e) {}

	@Override
	public void windowIconified(WindowEvent e) {}

	@Override
	public void windowOpened(WindowEvent e) {}
	
	/**
	 * Compares the event source with the factory's menu items and toolbar buttons and with the
	 * layout's popup items, and the first matching branch wins. Branches that touch the layout
	 * mostly also require it to be non-null; those that don't, such as the add and property
	 * branches, assume a screen is already open.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
			if (this.factory.fileMenu[0].equals(ae.getSource())) {
				this.addNewFrame();
			} else if (this.factory.fileMenu[1].equals(ae.getSource())) {
				// The chooser starts in the relative screenlayout folder and offers only the XML
				// filter, because the accept-all filter is switched off.
				JFileChooser chooser = new JFileChooser(new File("screenlayout"));
				chooser.setDialogTitle("Select Layout File");
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.addChoosableFileFilter(new FileChooserFileFilter(".xml", "Screen Layout XML"));
				// Any answer but Open, or no file selected, ends the handler without changing the
				// layout.
				if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(this.factory)) return;
				if (null == chooser.getSelectedFile()) return;
				try {
					this.openFrame(chooser.getSelectedFile().getAbsolutePath());
				} catch (Exception e) {
					// The message box title is the factory's second file-menu name, and the stack
					// trace is also printed to standard error.
					JOptionPane.showMessageDialog(this.factory, "Error when opening file : " + e.getMessage(), ScreenFactory.fileName[1], JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
			} else if (this.factory.fileMenu[2].equals(ae.getSource()) && null != this.layout) {
				this.savelayout();
			} else if (this.factory.fileMenu[3].equals(ae.getSource()) && null != this.layout) {
				// Closing goes through the frame's default close action, which raises the
				// internal-frame closing event; when this object is the registered listener, that
				// runs the save prompt in internalFrameClosing.
				this.layout.getEditorScreen().doDefaultCloseAction();
			} else if (this.factory.fileMenu[5].equals(ae.getSource())) {
				// The first file-menu item being disabled is taken here as the sign that a screen
				// is open; when it is enabled, the program exits at once without asking.
				if (! this.factory.fileMenu[0].isEnabled()) {
					int action = JOptionPane.showConfirmDialog(this.factory, "Save Screen Layout before Quit?", this.factory.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
					// Cancel returns, and closing the dialog gives CLOSED_OPTION, which matches
					// neither test below, so the program keeps running in both cases.
					if (JOptionPane.CANCEL_OPTION == action) return;
					// OK_OPTION and YES_OPTION share the value 0, so this test matches the Yes
					// button.
					if (JOptionPane.OK_OPTION == action) {
						this.savelayout();
						System.exit(0);
					} else if (JOptionPane.NO_OPTION == action) {
						System.exit(0);
					}
				} else {
					System.exit(0);
				}
			} else if (this.factory.editMenu[0].equals(ae.getSource()) || (null != this.layout && this.layout.cut.equals(ae.getSource()))) {
				this.layout.cutLastClick();
				this.factory.setNothingSelected();
			} else if (this.factory.editMenu[1].equals(ae.getSource()) || (null != this.layout && this.layout.copy.equals(ae.getSource()))) {
				// Copy only reads the last clicked object, so the selection state is left alone.
				this.layout.copyLastClick();
			} else if (this.factory.editMenu[2].equals(ae.getSource()) || (null != this.layout && this.layout.paste.equals(ae.getSource()))) {
				this.layout.pasteLastCut();
				this.factory.setNothingSelected();
			} else if ((this.factory.editMenu[3].equals(ae.getSource()) || this.layout.remove.equals(ae.getSource())) && null != this.layout) {
				this.layout.deleteLastClick();
				this.factory.setNothingSelected();
				this.factory.list.refreshPanels();
			} else if ((this.factory.editMenu[5].equals(ae.getSource()) || this.layout.remove.equals(ae.getSource())) && null != this.layout) {
				// Redraws every panel from the layout, then brings the factory's list and
				// selection state in line with it.
				this.layout.refreshAllPanel();
				this.factory.list.refreshPanels();
				this.factory.setNothingSelected();
			} else if ((this.factory.editMenu[7].equals(ae.getSource()) || this.factory.toolbarbutton[10].equals(ae.getSource()) || this.layout.movFor.equals(ae.getSource())) && null != this.layout) {
				// The factory's panel list is refreshed after the move so it matches the layout's
				// new order; the backward branch below does the same.
				this.layout.moveForwardLastClick();
				this.factory.list.refreshPanels();
			} else if ((this.factory.editMenu[8].equals(ae.getSource()) || this.factory.toolbarbutton[11].equals(ae.getSource()) || this.layout.movBck.equals(ae.getSource())) && null != this.layout) {
				this.layout.moveBackwardLastClick();
				this.factory.list.refreshPanels();
			} else if (this.factory.editMenu[10].equals(ae.getSource()) && null != this.layout) {
				// With no panels there is nothing to reset, so a warning replaces the dialog.
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.editName[10], JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The reset dialog is built from the current panel names and the layout, and its
				// chosen panel and object are applied only after OK.
				ScreenFactoryResetLocation reset = new ScreenFactoryResetLocation(this.layout.getPanelNames(), this.layout);
				int action = JOptionPane.showConfirmDialog(this.factory, reset, ScreenFactory.editName[10], JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.resetLocation(reset.getPanel(), reset.getObject());
			} else if (this.factory.testMenu[0].equals(ae.getSource()) && null != this.layout) {
				// Sets a test variable's content and redraws all panels so objects that show the
				// variable pick up the new value.
				ScreenFactoryTestVariables test = new ScreenFactoryTestVariables();
				int action = JOptionPane.showConfirmDialog(this.factory, test, ScreenFactory.testName[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				// Only an empty name is rejected; empty content is passed on as is.
				if ("".equals(test.getName())) {
					JOptionPane.showMessageDialog(this.factory, "Blank variable name is not accepted.", ScreenFactory.testName[0], JOptionPane.WARNING_MESSAGE);
					return;
				}
				this.layout.setVariableContent(test.getName(), test.getContent());
				this.layout.refreshAllPanel();
			} else if (this.factory.testMenu[2].equals(ae.getSource()) && null != this.layout) {
				// The check comes first because the input dialog below uses the first panel name
				// as its preselected choice, which needs at least one panel.
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.testName[2], JOptionPane.WARNING_MESSAGE);
					return;
				}
				String panel = (String) JOptionPane.showInputDialog(this.factory, "Choose one Panel to set visible :",
					ScreenFactory.testName[2], JOptionPane.PLAIN_MESSAGE, null, this.layout.getPanelNames(), this.layout.getPanelNames()[0]);
				// A null result means the chooser was cancelled or closed.
				if (null == panel) return;
				this.layout.showPanel(panel);
			} else if (this.factory.testMenu[3].equals(ae.getSource()) && null != this.layout) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.testName[3], JOptionPane.WARNING_MESSAGE);
					return;
				}
				ScreenFactoryPopupPanel popup = new ScreenFactoryPopupPanel(this.layout.getPanelNames());
				int action = JOptionPane.showConfirmDialog(this.factory, popup, ScreenFactory.testName[3], JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				// Shows the chosen panel with the time from the popup dialog, unlike the plain
				// show, which takes only a panel name.
				this.layout.showPanel(popup.getPanel(), popup.getTime());
			} else if (this.factory.testMenu[4].equals(ae.getSource()) && null != this.layout) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.testName[4], JOptionPane.WARNING_MESSAGE);
					return;
				}
				String panel = (String) JOptionPane.showInputDialog(this.factory, "Choose one Panel to set hidden :",
					ScreenFactory.testName[4], JOptionPane.PLAIN_MESSAGE, null, this.layout.getPanelNames(), this.layout.getPanelNames()[0]);
				if (null == panel) return;
				this.layout.hidePanel(panel);
			} else if (this.factory.testMenu[5].equals(ae.getSource()) && null != this.layout) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.testName[4], JOptionPane.WARNING_MESSAGE);
					return;
				}
				Object [] panels = this.layout.getPanelNames();
				// Hides every panel by name in turn, one call per name.
				for (int i = 0; i < panels.length; i ++) this.layout.hidePanel((String) panels[i]);
			} else if (null != this.layout && this.layout.hide.equals(ae.getSource())) {
				// The popup Hide item hides the panel of the last clicked object.
				this.layout.hideLastClickPanel();
			} else if (this.factory.toolbarbutton[0].equals(ae.getSource())) {
				// Edits the open screen through the same shared properties panel used for new
				// screens, and applies font, caption, bounds, background image, color and title to
				// the existing editor instead of creating one.
				int action = JOptionPane.showConfirmDialog(this.factory, this.factory.scrProp, ScreenFactory.toolbarbuttontext[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.setDefaultFont(this.factory.scrProp.getFont());
				this.layout.setCaption(this.factory.scrProp.getCaptionPath());
				this.layout.getEditorScreen().newRectangle(this.factory.scrProp.getRectangle());
				this.layout.setEditorBackgroundImage(this.factory.scrProp.getImagePath());
				this.layout.setEditorBackgroundColor(this.factory.scrProp.getBackgroundColor());
				this.layout.getEditorScreen().setTitle(this.factory.scrProp.getTitle());
				this.layout.getEditorScreen().setVisible(true);
			} else if (this.factory.toolbarbutton[1].equals(ae.getSource()) || this.factory.addMenu[0].equals(ae.getSource())) {
				// The suggested title is one more than the current panel count; with three panels
				// the dialog proposes "4".
				ScreenFactoryScreenPanelProperties panelProp = new ScreenFactoryScreenPanelProperties("" + (this.layout.panelSize() + 1));
				// The same dialog object is shown again after each failed add, so the user's
				// entries remain for correction; only OK followed by a successful add, or leaving
				// the dialog, ends the loop.
				while (true) {
					int action = JOptionPane.showConfirmDialog(this.factory, panelProp,
						"Panel Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) break;
					try {
						this.layout.addScreenPanel(panelProp.getTitle(), panelProp.getRectangle(), panelProp.getBackgroundColor());
						this.factory.repaint();
						this.factory.list.refreshPanels();
						return;
					} catch (Exception e) {
						// The layout's exception message, for example a rejected title or bounds,
						// is shown as a warning and the loop repeats.
						JOptionPane.showMessageDialog(this.factory, e.getMessage(), ScreenFactory.toolbarbuttontext[1], JOptionPane.WARNING_MESSAGE);
					}
				}
			} else if (this.factory.toolbarbutton[2].equals(ae.getSource()) || this.factory.addMenu[2].equals(ae.getSource())) {
				// Objects must belong to a panel, so every add branch from here on refuses to open
				// its dialog when the layout has no panels.
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.toolbarbuttontext[2], JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The next button number from the layout becomes the default name, and the
				// layout's default font is loaded and previewed before the dialog appears.
				ScreenFactoryScreenButtonProperties buttonProp = new ScreenFactoryScreenButtonProperties(this.layout.getPanelNames(), "" + this.layout.getNextButton());
				buttonProp.setDefaultFont(this.layout.getDefaultFont());
				buttonProp.previewFont();
				int action = JOptionPane.showConfirmDialog(this.factory, buttonProp, "Button Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.addScreenButton(buttonProp.getPanel(), buttonProp.getTitle(),
					buttonProp.getText(), buttonProp.getRectangle(),
					buttonProp.getFont(), buttonProp.getFontColor(), 
					buttonProp.getHorizontalAlignment(), buttonProp.getVerticalAlignment(),
					buttonProp.getNormalImage(), buttonProp.getPressedImage(),
					buttonProp.getImageWidth(), buttonProp.getImageHeight());
				this.factory.repaint();
			} else if (this.factory.toolbarbutton[3].equals(ae.getSource()) || this.factory.addMenu[3].equals(ae.getSource())) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.toolbarbuttontext[3], JOptionPane.WARNING_MESSAGE);
					return;
				}
				ScreenFactoryScreenLabelProperties labelProp = new ScreenFactoryScreenLabelProperties(this.layout.getPanelNames(), "" + this.layout.getNextLabel());
				labelProp.setDefaultFont(this.layout.getDefaultFont());
				labelProp.previewFont();
				int action = JOptionPane.showConfirmDialog(this.factory, labelProp, "Label Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.addScreenLabel(labelProp.getPanel(), labelProp.getTitle(),
					labelProp.getText(), labelProp.getRectangle(),
					labelProp.getBackgroundColor(),
					labelProp.getFont(), labelProp.getFontColor(),
					labelProp.getHorizontalAlignment(), labelProp.getVerticalAlignment(),
					labelProp.getNormalImage(), labelProp.getPressedImage(),
					labelProp.getImageWidth(), labelProp.getImageHeight(),
					labelProp.withAction());
				this.factory.repaint();
			} else if (this.factory.toolbarbutton[4].equals(ae.getSource()) || this.factory.addMenu[4].equals(ae.getSource())) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.toolbarbuttontext[4], JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Image labels share the label counter and go through addScreenLabel like text
				// labels, so both kinds take names from one sequence.
				ScreenFactoryScreenImageProperties labelProp = new ScreenFactoryScreenImageProperties(this.layout.getPanelNames(), "" + this.layout.getNextLabel());
				labelProp.setDefaultFont(this.layout.getDefaultFont());
				labelProp.previewFont();
				int action = JOptionPane.showConfirmDialog(this.factory, labelProp, "Image Label Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.addScreenLabel(labelProp.getPanel(), labelProp.getTitle(),
					labelProp.getText(), labelProp.getRectangle(),
					labelProp.getBackgroundColor(),
					labelProp.getFont(), labelProp.getFontColor(),
					labelProp.getHorizontalAlignment(), labelProp.getVerticalAlignment(),
					labelProp.getNormalImage(), labelProp.getPressedImage(),
					labelProp.getImageWidth(), labelProp.getImageHeight(),
					labelProp.withAction());
				this.factory.repaint();
			} else if (this.factory.toolbarbutton[5].equals(ae.getSource()) || this.factory.addMenu[5].equals(ae.getSource())) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.toolbarbuttontext[5], JOptionPane.WARNING_MESSAGE);
					return;
				}
				// Clocks take their default name from a separate clock counter.
				ScreenFactoryScreenClockProperties clockProp = new ScreenFactoryScreenClockProperties(this.layout.getPanelNames(), "" + this.layout.getNextClock());
				clockProp.setDefaultFont(this.layout.getDefaultFont());
				clockProp.previewFont();
				int action = JOptionPane.showConfirmDialog(this.factory, clockProp, "Date/Time Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.addScreenClock(clockProp.getPanel(), clockProp.getTitle(),
					clockProp.getText(), clockProp.getRectangle(),
					clockProp.getBackgroundColor(),
					clockProp.getFont(), clockProp.getFontColor(),
					clockProp.getHorizontalAlignment(), clockProp.getVerticalAlignment(),
					clockProp.withAction());
				this.factory.repaint();
			} else if (this.factory.toolbarbutton[6].equals(ae.getSource()) || this.factory.addMenu[6].equals(ae.getSource())) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.toolbarbuttontext[6], JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The indicator dialog gets no default font, and only panel, name, text, bounds
				// and the action flag reach the layout.
				ScreenFactoryScreenIndicatorProperties indiProp = new ScreenFactoryScreenIndicatorProperties(this.layout.getPanelNames(), "" + this.layout.getNextIndicator());
				int action = JOptionPane.showConfirmDialog(this.factory, indiProp, "Indicator Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.addScreenIndicator(indiProp.getPanel(), indiProp.getTitle(),
					indiProp.getText(), indiProp.getRectangle(), indiProp.withAction());
				this.factory.repaint();
			} else if (this.factory.toolbarbutton[7].equals(ae.getSource()) || this.factory.addMenu[7].equals(ae.getSource())) {
				if (this.layout.getPanelNames().length == 0) {
					JOptionPane.showMessageDialog(this.factory, "No Panel found.", ScreenFactory.toolbarbuttontext[6], JOptionPane.WARNING_MESSAGE);
					return;
				}
				// The editor pane add shares its empty-panel warning title with the indicator
				// branch.
				ScreenFactoryScreenEditorPaneProperties editProp = new ScreenFactoryScreenEditorPaneProperties(this.layout.getPanelNames(), "" + this.layout.getNextEditorPane());
				int action = JOptionPane.showConfirmDialog(this.factory, editProp, "EditorPane Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if (JOptionPane.OK_OPTION != action) return;
				this.layout.addScreenEditorPane(editProp.getPanel(), editProp.getTitle(),
					editProp.getText(), editProp.getRectangle(),
					editProp.getBackgroundColor(),
					editProp.getFont(), editProp.getFontColor(), editProp.withAction());
				this.factory.repaint();
			} else if (this.factory.toolbarbutton[9].equals(ae.getSource()) || this.layout.prop.equals(ae.getSource())) {
				// Edits whichever component was last clicked; the type checks run in this order,
				// so a component matching more than one type goes to the first branch, and a null
				// or unmatched component leaves the handler without any change.
				JComponent jc = this.layout.getLastClickComponent();
				if (jc instanceof ScreenPanel) {
					ScreenPanel object = (ScreenPanel) jc;
					ScreenFactoryScreenPanelProperties prop = new ScreenFactoryScreenPanelProperties(object);
					int action = JOptionPane.showConfirmDialog(this.factory, prop, "Panel Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) return;
					// When the title changes, showPanel serves as the existence check: a true
					// result is taken to mean a panel with the new title is already there, so the
					// edit is refused.
					if (! prop.getTitle().equals(object.title)) {
						if (this.layout.showPanel(prop.getTitle())) {
							JOptionPane.showMessageDialog(this.factory, "Panel \"" + prop.getTitle() + "\" already exists.", "Edit Panel", JOptionPane.WARNING_MESSAGE);
							return;
						}
					}
					// The old title and bounds are kept so they can be restored if the layout
					// rejects the edited panel.
					String oldTitle = object.title;
					Rectangle oldBounds = object.getBounds();
					// The panel is taken out and added back with its new values, so addScreenPanel
					// applies its checks to the edited title and bounds.
					this.layout.removePanel(object);
					object.title = prop.getTitle();
					object.setBounds(prop.getRectangle());
					object.setColor(prop.getBackgroundColor());
					try {
						this.layout.addScreenPanel(object);
					} catch (Exception e) {
						// After the rejection is reported, the old title and bounds are put back
						// and the panel is added again; a failure on that second add is only
						// printed.
						JOptionPane.showMessageDialog(this.factory, e.getMessage(), "Edit Panel", JOptionPane.WARNING_MESSAGE);
						object.title = oldTitle;
						object.setBounds(oldBounds);
						try {
							this.layout.addScreenPanel(object);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// Whichever title the panel ended up with, it is shown and the panel list is
					// refreshed to match.
					this.layout.showPanel(object.title);
					this.factory.list.refreshPanels();
					this.factory.repaint();
				} else if (jc instanceof ScreenButton) {
					ScreenButton object = (ScreenButton) jc;
					ScreenFactoryScreenButtonProperties prop = new ScreenFactoryScreenButtonProperties(this.layout.getPanelNames(), object);
					int action = JOptionPane.showConfirmDialog(this.factory, prop, "Button Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) return;
					object.objectName = prop.getTitle();
					object.setBounds(prop.getRectangle());
					// Both the text field and the displayed text are set, so the stored value and
					// what is on screen agree.
					object.text = prop.getText();
					object.setText(prop.getText());
					object.setImage(prop.getNormalImage(), prop.getPressedImage(), prop.getImageWidth(), prop.getImageHeight());
					object.setFontFormat(prop.getFont(), prop.getFontColor(), prop.getHorizontalAlignment(), prop.getVerticalAlignment());
					this.factory.repaint();
				} else if (jc instanceof ScreenClock) {
					ScreenClock object = (ScreenClock) jc;
					ScreenFactoryScreenClockProperties prop = new ScreenFactoryScreenClockProperties(this.layout.getPanelNames(), object);
					int action = JOptionPane.showConfirmDialog(this.factory, prop, "Clock Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) return;
					object.objectName = prop.getTitle();
					object.setBounds(prop.getRectangle());
					object.text = prop.getText();
					object.setText(prop.getText());
					// The date format is applied after the new text is stored, and it takes no
					// argument.
					object.setDateFormat();
					object.withAction = prop.withAction();
					object.setColor(prop.getBackgroundColor());
					object.setFontFormat(prop.getFont(), prop.getFontColor(), prop.getHorizontalAlignment(), prop.getVerticalAlignment());
					this.factory.repaint();
				} else if (jc instanceof ScreenLabel) {
					// Plain and image labels share this branch and the image properties dialog.
					ScreenLabel object = (ScreenLabel) jc;
					ScreenFactoryScreenImageProperties prop = new ScreenFactoryScreenImageProperties(this.layout.getPanelNames(), object);
					int action = JOptionPane.showConfirmDialog(this.factory, prop, "Label/Image Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) return;
					object.objectName = prop.getTitle();
					object.setBounds(prop.getRectangle());
					object.text = prop.getText();
					object.setText(prop.getText());
					object.withAction = prop.withAction();
					object.setImage(prop.getNormalImage(), prop.getPressedImage(), prop.getImageWidth(), prop.getImageHeight());
					object.setColor(prop.getBackgroundColor());
					object.setFontFormat(prop.getFont(), prop.getFontColor(), prop.getHorizontalAlignment(), prop.getVerticalAlignment());
					this.factory.repaint();
				} else if (jc instanceof ScreenIndicator) {
					ScreenIndicator object = (ScreenIndicator) jc;
					ScreenFactoryScreenIndicatorProperties prop = new ScreenFactoryScreenIndicatorProperties(this.layout.getPanelNames(), object);
					int action = JOptionPane.showConfirmDialog(this.factory, prop, "Indicator Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) return;
					object.objectName = prop.getTitle();
					object.setBounds(prop.getRectangle());
					object.text = prop.getText();
					object.setText(prop.getText());
					object.withAction = prop.withAction();
					this.factory.repaint();
				} else if (jc instanceof ScreenEditorPane) {
					ScreenEditorPane object = (ScreenEditorPane) jc;
					ScreenFactoryScreenEditorPaneProperties prop = new ScreenFactoryScreenEditorPaneProperties(this.layout.getPanelNames(), object);
					int action = JOptionPane.showConfirmDialog(this.factory, prop, "EditorPane Properties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
					if (JOptionPane.OK_OPTION != action) return;
					object.objectName = prop.getTitle();
					object.setBounds(prop.getRectangle());
					object.text = prop.getText();
					// The editor pane refreshes from its stored text instead of taking the value
					// through setText.
					object.refreshText();
					object.withAction = prop.withAction();
					object.setColor(prop.getBackgroundColor());
					object.setFontFormat(prop.getFont(), prop.getFontColor(), prop.getHorizontalAlignment(), prop.getVerticalAlignment());
					this.factory.repaint();
				}
			}
	}

	@Override
	public void mouseEntered(MouseEvent me) {}

	@Override
	public void mouseExited(MouseEvent me) {}

	@Override
	public void mouseClicked(MouseEvent me) {}

	@Override
	public void mouseReleased(MouseEvent me) {}

	@Override
	public void mousePressed(MouseEvent me) {
		// A press on a panel puts the factory in panel-selected state and a press on any other
		// source in object-selected state.
		if (me.getSource() instanceof ScreenPanel) {
			this.factory.setPanelSelected();
		} else {
			this.factory.setObjectSelected();
		}
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent e) {}

	@Override
	public void internalFrameIconified(InternalFrameEvent e) {}

	@Override
	public void internalFrameOpened(InternalFrameEvent e) {}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
		// Asks on the editor frame whether to save; Yes, which equals OK_OPTION, saves under the
		// frame's title, and No or closing the dialog skips saving.
		int action = JOptionPane.showConfirmDialog(this.layout.getEditorScreen(), "Save Screen Layout?", this.layout.getEditorScreen().getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (JOptionPane.OK_OPTION != action) return;
		this.savelayout();
	}
}
