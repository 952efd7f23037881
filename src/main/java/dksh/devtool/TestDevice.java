/*
 * Builds a menu for each filtered device catalogue, with one item per filtered device type in it.
 * Every item starts disabled and reports to the listener passed in. enableDevice later switches
 * one item on or off by matching its text against a device type's tag.
 */
package dksh.devtool;

import dksh.DeviceCatalogue;
import dksh.DeviceType;

import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Simulate the devices in the system
 */
public class TestDevice {

    JMenu[] catas = new JMenu[DeviceCatalogue.getFilteredEnum().length];
    JMenuItem[][] items = new JMenuItem[DeviceCatalogue.getFilteredEnum().length][];

    final static char[] mnemKeys = { 'P', 'C', 'D', 'R', 'M' };
    /**
     * These pair by position with the first five menus: menu 3 gets key R with the underline at
     * index 5, and the others underline their first character.
     */
    final static int[] mnemIndex = { 0, 0, 0, 5, 0 };

    /**
     * create device testing menu
     */
    public TestDevice(ActionListener action) {
        for (int i = 0; i < DeviceCatalogue.getFilteredEnum().length; i++) {
            catas[i] = new JMenu(DeviceCatalogue.getFilteredTags()[i]);
            // Menus past the fifth get no mnemonic.
            if (i < mnemKeys.length && i < mnemIndex.length) {
                catas[i].setMnemonic(mnemKeys[i]);
                catas[i].setDisplayedMnemonicIndex(mnemIndex[i]);
            }
            final DeviceType[] devs = DeviceType
                    .getFilteredEnum(DeviceCatalogue.getFilteredEnum()[i], true);
            items[i] = new JMenuItem[devs.length];
            for (int j = 0; j < devs.length; j++) {
                items[i][j] = new JMenuItem(devs[j].getTag());
                catas[i].add(items[i][j]);
                // Items stay disabled until enableDevice turns them on.
                items[i][j].setEnabled(false);
                items[i][j].addActionListener(action);
            }
        }
    }

    /**
     * Enable or disable the menu item of the given device type.
     * 
     * @param en
     *            enable or not
     */
    public void enableDevice(DeviceType type, boolean en) {
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < items[i].length; j++) {
                // Only the first item whose text equals the tag changes. If no item matches,
                // nothing happens.
                if (items[i][j].getText().equals(type.getTag())) {
                    items[i][j].setEnabled(en);
                    return;
                }
            }
        }
    }
}
