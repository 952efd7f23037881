/*
 * Builds the Swing property form for creating or editing a screen indicator. One constructor fills
 * the fields with defaults for a new indicator, and the other copies the name, bounds, monitor
 * text and action flag from an existing ScreenIndicator. Both constructors then call buildPanel,
 * which attaches this object as the listener and lays the fields out. The fields themselves are
 * inherited from ScreenFactoryProperties. The main method opens the form in a dialog so it can be
 * viewed on its own.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;
import dksh.screen.ScreenIndicator;
import dksh.screen.ScreenPanel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Screen Indicator
 */
public class ScreenFactoryScreenIndicatorProperties extends ScreenFactoryProperties implements ActionListener, FocusListener {

	/**
	 * Sets up a new indicator: the name gets nextObject as a suffix (for example "1" gives
	 * "NewIndicator_1"), the size is 20 by 20 at 0,0, and the text is "%monitor%".
	 */
	public ScreenFactoryScreenIndicatorProperties(Object[] panels, String nextObject) {
		this.referToPanel = new JComboBox<Object>(panels);
		this.titleName = new JTextField("NewIndicator_" + nextObject);
		this.width = new JIntegerChooser(20, 1, Integer.MAX_VALUE, 1);
		this.height = new JIntegerChooser(20, 1, Integer.MAX_VALUE, 1);
		this.x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		this.y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		this.text = new JTextField("%monitor%");
		this.actionEn = new JCheckBox("", false);
		buildPanel(null);
	}

	/**
	 * The cast requires the indicator's parent to be a ScreenPanel, or a ClassCastException is
	 * thrown. The target combo is then locked so an existing indicator cannot be moved to another
	 * panel.
	 */
	public ScreenFactoryScreenIndicatorProperties(Object[] panels, ScreenIndicator object) {
		this.referToPanel = new JComboBox<Object>(panels);
		this.referToPanel.setSelectedItem(((ScreenPanel) object.getParent()).getTitle());
		this.referToPanel.setEnabled(false);
		this.titleName = new JTextField(object.getObjectName());
		// The width and height choosers have a lower bound of 1, while x and y have 0, so the
		// copied bounds are expected to lie within these limits.
		Rectangle rect = object.getBounds();
		this.width = new JIntegerChooser(rect.getSize().width, 1, Integer.MAX_VALUE, 1);
		this.height = new JIntegerChooser(rect.getSize().height, 1, Integer.MAX_VALUE, 1);
		this.x = new JIntegerChooser(rect.getLocation().x, 0, Integer.MAX_VALUE, 1);
		this.y = new JIntegerChooser(rect.getLocation().y, 0, Integer.MAX_VALUE, 1);
		this.text = new JTextField(object.text);
		this.actionEn = new JCheckBox("", object.withAction());
		buildPanel(null);
	}

	public void buildPanel(Color backgroundColor) {

		LookAndFeel.setDefault();

		// Focus listeners are added only to the four geometry choosers, so focus changes in the
		// name or text fields are not reported to this object.
		width.addFocusListener(this);
		height.addFocusListener(this);
		x.addFocusListener(this);
		y.addFocusListener(this);

		actionEn.addActionListener(this);
		actionEn.setFocusable(false);

		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			refer.setBorder(new TitledBorder("Target Panel"));
			refer.add(BorderTool.getFixedSizeItem(referToPanel, 380, 25));
		}

		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			title.setBorder(new TitledBorder("Indicator Title"));
			title.add(BorderTool.getFixedSizeItem(titleName, 380, 25));
		}

		JPanel location = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		{
			location.setBorder(new TitledBorder("Location"));
			location.add(new JLabel(new ImageIcon("images/screen/tool_set_location.png")));
			location.add(BorderTool.addTitledBorderFixed(x, "X coordinate", 150, 25));
			location.add(BorderTool.addTitledBorderFixed(y, "Y coordinate", 150, 25));
		}

		JPanel size = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
		{
			size.setBorder(new TitledBorder("Size"));
			size.add(new JLabel(new ImageIcon("images/screen/tool_set_size.png")));
			size.add(BorderTool.addTitledBorderFixed(width, "Width", 150, 25));
			size.add(BorderTool.addTitledBorderFixed(height, "Height", 150, 25));
		}

		JPanel buttontext = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			buttontext.setBorder(new TitledBorder("Monitor Point ( %variable% )"));
			buttontext.add(BorderTool.getFixedSizeItem(text, 380, 25));
		}

		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			actionPanel.setBorder(new TitledBorder("Action Event"));
			actionPanel.add(actionEn);
			// Runs the inherited actionPerformed once with a synthetic event from actionEn, after
			// the checkbox is placed. This applies its starting state without waiting for a click.
			actionPerformed(new ActionEvent(this.actionEn, 0, null));
		}

		// Five rows of two cells, filled row by row; the empty labels keep the right column blank
		// below the action panel.
		setLayout(new GridLayout(5, 2, 0, 0));
		{
			add(title);
			add(actionPanel);

			add(buttontext);
			add(new JLabel(""));

			add(refer);
			add(new JLabel(""));

			add(location);
			add(new JLabel(""));

			add(size);
			add(new JLabel(""));
		}
	}

	/**
	 * Test harness: one empty panel name and the suffix "1", then the JVM exits whatever button is
	 * pressed.
	 */
	public static void main(String[] args) {
		LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenIndicatorProperties(new String[] { "" }, "1"),
				"ScreenFactoryScreenIndicatorProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}

}
