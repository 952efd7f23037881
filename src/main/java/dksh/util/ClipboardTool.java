/*
 * Attaches a right click clipboard menu to text components. addTextComponent registers a mouse
 * listener that, on the platform's popup trigger, builds a fresh menu with createPopup and shows
 * it at the pointer. Because the menu is rebuilt for every click, each item's enabled state
 * matches the component's current selection and editability.
 */
package dksh.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

/**
 * Gives text components a right click popup with cut, copy, paste, delete and select all,
 * captioned by {@link CommonUILanguage}.
 */
public class ClipboardTool {

	public ClipboardTool() {}

	/** Adds the clipboard popup to a text component. */
	public void addTextComponent(final JTextComponent text) {
		// A null component is ignored.
		if (null == text) return;
		// Both press and release are checked, because which of the two counts as the popup trigger
		// depends on the platform.
		text.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				popup(e);
			}

			private void popup(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				createPopup(text).show(text, e.getX(), e.getY());
			}
		});
	}

	JPopupMenu createPopup(final JTextComponent text) {
		// Changing actions need the component to be both editable and enabled; copy needs only a
		// selection.
		boolean editable = text.isEditable() && text.isEnabled();
		boolean selected = null != text.getSelectedText();
		JPopupMenu menu = new JPopupMenu();
		JMenuItem cut = new JMenuItem(CommonUILanguage.CLIPBOARD_POPUP_LABEL_CUT);
		cut.addActionListener(e -> text.cut());
		cut.setEnabled(editable && selected);
		JMenuItem copy = new JMenuItem(CommonUILanguage.CLIPBOARD_POPUP_LABEL_COPY);
		copy.addActionListener(e -> text.copy());
		copy.setEnabled(selected);
		JMenuItem paste = new JMenuItem(CommonUILanguage.CLIPBOARD_POPUP_LABEL_PASTE);
		paste.addActionListener(e -> text.paste());
		paste.setEnabled(editable);
		JMenuItem delete = new JMenuItem(CommonUILanguage.CLIPBOARD_POPUP_LABEL_DELETE);
		// Delete replaces the selection with an empty string, removing it without touching the
		// clipboard.
		delete.addActionListener(e -> text.replaceSelection(""));
		delete.setEnabled(editable && selected);
		JMenuItem all = new JMenuItem(CommonUILanguage.CLIPBOARD_POPUP_LABEL_SELECT_ALL);
		all.addActionListener(e -> {
			// Focus is requested first so that the selection is visible once the menu closes.
			text.requestFocusInWindow();
			text.selectAll();
		});
		menu.add(cut);
		menu.add(copy);
		menu.add(paste);
		menu.add(delete);
		menu.addSeparator();
		menu.add(all);
		return menu;
	}
}
