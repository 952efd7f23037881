package dksh.guitool;

import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Builds menu bars from arrays of titles and mnemonic keys.
 */
public class JMenuBarTool {

	/**
	 * Makes one menu item per title, each sending its actions to the listener. A null title leaves
	 * a null entry in its place (a separator when the array is passed to build). The keys are the
	 * mnemonics of the non-null titles in order, so a null title takes no key; missing keys leave
	 * the item without a mnemonic.
	 * 
	 * @return an array as long as titles, with the item of titles[i] at index i
	 */
	public static JMenuItem[] getItemArray(String[] titles, int[] keys, ActionListener listener) {
		JMenuItem[] items = new JMenuItem[titles.length];
		// k counts the non-null titles only, so the keys skip nulls. Titles {"Open", null, "Exit"}
		// with keys {'O','X'} give Exit the key 'X'.
		int k = 0;
		for (int i = 0; i < titles.length; i++) {
			if (null == titles[i])
				continue;
			items[i] = new JMenuItem(titles[i]);
			// A key of 0 means no mnemonic.
			if (null != keys && k < keys.length && keys[k] != 0)
				items[i].setMnemonic(keys[k]);
			k++;
			if (null != listener)
				items[i].addActionListener(listener);
		}
		return items;
	}

	/**
	 * Builds a menu bar. Each non-null title makes a menu holding the next array of items, with a
	 * separator for each null item; a null title pushes the menus after it to the right side of the
	 * bar and takes neither a key nor an item array.
	 */
	public static JMenuBar build(String[] titles, int[] keys, JMenuItem[][] items) {
		JMenuBar bar = new JMenuBar();
		int k = 0;
		for (int i = 0; i < titles.length; i++) {
			if (null == titles[i]) {
				// The glue takes the spare width, so the menus after it sit at the right edge.
				bar.add(Box.createHorizontalGlue());
				continue;
			}
			JMenu menu = new JMenu(titles[i]);
			if (null != keys && k < keys.length && keys[k] != 0)
				menu.setMnemonic(keys[k]);
			// Item arrays are indexed by k like the keys. For titles {"File", null, "Help"},
			// items[1] belongs to Help.
			if (null != items && k < items.length && null != items[k]) {
				for (JMenuItem item : items[k]) {
					if (null == item)
						menu.addSeparator();
					else
						menu.add(item);
				}
			}
			k++;
			bar.add(menu);
		}
		return bar;
	}
}
