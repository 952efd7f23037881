package dksh.guitool;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A folder chooser to place in a dialog (such as JOptionPane.showConfirmDialog); the dialog's own
 * buttons close it, and getSelectedFile() then gives the chosen folder.
 */
public class JDirectoryChooser extends JPanel {

	private final JFileChooser chooser = new JFileChooser();


	/**
	 * @param title
	 *            title shown over the folder list
	 * @param selected
	 *            folder chosen at the start (a file starts at its folder); null starts at the
	 *            user's home folder
	 */
	public JDirectoryChooser(String title, File selected) {
		super(new BorderLayout());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		// No Open or Cancel buttons: the enclosing dialog's buttons end the choice.
		chooser.setControlButtonsAreShown(false);
		chooser.setDialogTitle(title);
		if (null != selected) {
			File folder = selected.getAbsoluteFile();
			if (folder.isDirectory()) {
				// A folder opens in its parent with the folder selected. A root has no parent, so
				// it is only selected.
				if (null != folder.getParentFile()) {
					chooser.setCurrentDirectory(folder.getParentFile());
				}
				chooser.setSelectedFile(folder);
			} else if (null != folder.getParentFile()) {
				chooser.setCurrentDirectory(folder.getParentFile());
			}
		}
		if (null != title) {
			setBorder(new TitledBorder(title));
		}
		add(chooser, BorderLayout.CENTER);
	}


	/**
	 * @return the chosen folder; the folder shown when none is chosen
	 */
	public File getSelectedFile() {
		File file = chooser.getSelectedFile();
		if (null == file) {
			return chooser.getCurrentDirectory();
		}
		if (!file.isAbsolute()) { // a name typed into the chooser
			// A relative name is resolved against the folder shown.
			file = new File(chooser.getCurrentDirectory(), file.getPath());
		}
		return file;
	}
}
