package dksh.guitool;

import dksh.util.OS;
import dksh.util.StringTool;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * A panel includes a text field and a button. When user clicks the button, a file/folder chooser will show.<br>
 * <br>
 * TEXT FIELD :<br>
 * The text field shows the selected file/folder. User also can edit it manually. When you modify text of this field, you can know when it gets changes via
 * the method {@link #addChangeListener(ChangeListener)}.<br>
 * <br>
 * BUTTON :<br>
 * The button has non-editable text 'Select'. If the field is supposed to choose a file, then {@link JFileChooser} will be used. If the field is supposed to
 * choose a folder, then {@link JDirectoryChooser} will be used.
 * 
 */
public class JFileField extends JPanel implements ActionListener {

	/**
	 * the field supposes a directory was chosen
	 */
	private final boolean isDirectory;

	/**
	 * a text field : to show selected file/folder, and now the selected file/folder can be manually edited
	 */
	private final JTextField textfield;
	/**
	 * a button : to call the file/folder selection dialog
	 */
	private final JButton button;

	private String selectorTitle = "Select a file/folder :";

	/**
	 * only for supposed file
	 */
	private FileFilter filter;

	/**
	 * target fires for listeners when the text field changes
	 */
	private ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();


	/**
	 * Creates the field. a two-component panel with a text field and a button in a border layout. The button will be used to open the
	 * folder-selection dialog; meanwhile, the text field shows the selected folder's path. In the beginning, current path will be the default value.
	 */
	public JFileField() {
		// The default field picks a folder and starts at the working directory.
		this(new File(System.getProperty("user.dir")), true);
	}


	/**
	 * Creates the field. See {@link #JFileField(File, boolean)} for details.
	 * 
	 * @param file
	 *            the file field's initial value. If file is a directory, then the field supposes to click the button to open a folder-selection dialog.
	 *            Otherwise, the dialog is for choosing a file.
	 */
	public JFileField(File file) {
		this(file, file.isDirectory());
	}


	/**
	 * Creates the field. See {@link #JFileField(String, File, boolean)} for details.
	 * 
	 * @param file
	 *            the file field's initial value; whether the field chooses a folder follows this file
	 * @param directory
	 *            not used
	 */
	public JFileField(File file, boolean directory) {
		// The second argument is ignored; the folder mode always follows file.isDirectory(), so a
		// path that does not exist yet gives file mode.
		this("Select :", file, file.isDirectory());
	}


	/**
	 * Creates the field.</br>
	 * 
	 * @param text
	 *            the selection title. empty string can be accepted.
	 * @param file
	 *            the file field's initial value.
	 * @param directory
	 *            the field will be locked to the supposed selection depend on this value regardless of input file.
	 */
	public JFileField(String text, File file, boolean directory) {
		isDirectory = directory;

		selectorTitle = text;

		textfield = new JTextField();
		// This sets both the tooltip, which holds the absolute path, and the shown text;
		// getSelectedFile relies on the tooltip being set first.
		setSelectedFile(file);

		button = new JButton("Select");
		button.addActionListener(this);

		setLayout(new BorderLayout(5, 0));
		add(textfield, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);

		// Pressing Enter in the text field reaches actionPerformed and only notifies listeners.
		textfield.addActionListener(this);
	}


	/**
	 * Adds a listener. The listener is notified when an action happens in the text field, or when a file/folder is chosen with the button.</br>
	 * <br>
	 * Each listener is called in its own thread, so that the listener method should not interact with the graphic components directly.
	 * 
	 * @param listener
	 *            listener
	 */
	public void addChangeListener(ChangeListener listener) {
		// Duplicate listeners are ignored so each is notified once per change.
		if (listeners.contains(listener)) { // already have
			return;
		}

		listeners.add(listener);
	}


	/**
	 * notify changes to listeners
	 */
	private void notifyChange() {
		ChangeEvent ce = new ChangeEvent(this);
		// Each listener runs on a new thread, so notification order is not guaranteed and
		// listeners must not touch Swing components directly.
		for (final ChangeListener listener : listeners) {
			new Thread("Change Listener Thread") {

				@Override
				public void run() {
					listener.stateChanged(ce);
				}
			}.start();
		}
	}


	@Override
	public void actionPerformed(ActionEvent ae) {
		if (textfield.equals(ae.getSource())) { // user wants to edit the text field
			notifyChange();
			return;
		}

		if (isDirectory) { // should use directory
			JDirectoryChooser jdc = new JDirectoryChooser(selectorTitle, getSelectedFile());

			// The dialog is centred on the window holding the field, or on the field itself if it
			// is not in a window yet.
			Container comp = getTopLevelAncestor();
			if (null == comp) {
				comp = this;
			}
			int action = JOptionPane.showConfirmDialog(comp, jdc, "Open", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			if (JOptionPane.OK_OPTION != action) {
				return; // user cancels
			}

			setSelectedFile(jdc.getSelectedFile());
			notifyChange();
		} else { // should use file
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle(selectorTitle);
			chooser.setSelectedFile(getSelectedFile());

			if (null != filter) {
				chooser.addChoosableFileFilter(filter);
				chooser.setAcceptAllFileFilterUsed(false);
			}

			Container comp = getTopLevelAncestor();
			if (null == comp) {
				comp = this;
			}

			if (JFileChooser.APPROVE_OPTION != chooser.showOpenDialog(comp)) { // user cancels
				return;
			}

			// An approved chooser can still return no file, and setSelectedFile cannot take null.
			if (null == chooser.getSelectedFile()) {
				return;
			}

			setSelectedFile(chooser.getSelectedFile());
			notifyChange();
		}
	}


	/**
	 * Changes the file in the file field.
	 * 
	 * @param file
	 *            selected file
	 */
	public void setSelectedFile(File file) {
		String absPath = file.getAbsolutePath();
		textfield.setToolTipText(absPath);

		String separator = "/";
		if (OS.isWindows()) {
			separator = "\\";
		}

		// Paths under the working directory are shown relative, for example "/home/u/proj/a.txt"
		// with working directory "/home/u/proj" shows as "a.txt".
		if (absPath.startsWith(System.getProperty("user.dir") + separator)) { // show only the difference
			absPath = absPath.substring(System.getProperty("user.dir").length() + separator.length());
		}

		textfield.setText(absPath);
	}


	public File getSelectedFile() {
		// If the shown text is a suffix of the stored absolute path, it is taken as unedited and
		// the full path is returned.
		if (textfield.getToolTipText().endsWith(textfield.getText())) {
			return new File(textfield.getToolTipText());
		}

		// Edited text is used as given when it names an existing file, otherwise resolved against
		// the working directory.
		if (new File(textfield.getText()).exists()) {
			return new File(textfield.getText());
		}

		return new File(System.getProperty("user.dir"), textfield.getText());
	}


	/**
	 * Set up file-filter for file choosing dialog.
	 * 
	 * @param filter
	 */
	public void setFileFilter(FileFilter filter) {
		this.filter = filter;
	}


	/**
	 * Tooltips go to the button only, because the text field's tooltip holds the absolute path
	 * that getSelectedFile reads.
	 */
	@Override
	public void setToolTipText(String tips) {
		button.setToolTipText(tips);
	}

	public static void main(String[] args) {
		LookAndFeel.setDefault();

		JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));

		JTextField test = new JTextField();
		JTextField result = new JTextField();
		panel.add(test);
		JFileField file = new JFileField("Open", new File(""), false); // change to true when you want to use JDirectoryChooser
		panel.add(file);
		JIntegerChooser index = new JIntegerChooser(0, 0, 5, 1);
		panel.add(index);


		while (true) {
			JOptionPane.showMessageDialog(null, panel, "Unmask Tool", JOptionPane.PLAIN_MESSAGE);

			if ("".equals(test.getText())) {
				break;
			}

			result.setText(StringTool.readMaskedString(test.getText(), index.getValue()));


			JOptionPane.showMessageDialog(null, result, "Unmask Tool", JOptionPane.PLAIN_MESSAGE);
			test.setText("");
		}
	}
}
