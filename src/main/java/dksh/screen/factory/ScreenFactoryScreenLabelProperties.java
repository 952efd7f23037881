/*
 * Builds the Swing property form used to create a screen label. It has the same name, target
 * panel, location, size and action fields as the other factory forms, plus a caption text, a
 * default-font picker and a background-color picker. The constructor fills in the defaults and
 * then calls buildPanel, which creates the font and color widgets, registers this object as their
 * action listener, arranges everything in a six-row grid and finally calls previewFont. Every
 * control reports to this single listener, so handling a click depends on checking which component
 * sent the event.
 */
package dksh.screen.factory;

import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * Screen Label
 */
public class ScreenFactoryScreenLabelProperties extends ScreenFactoryProperties implements ActionListener, FocusListener {

	/**
	 * A new label gets an empty caption and a 200 by 100 size at 0,0, and is named "NewLabel_"
	 * plus nextObject.
	 */
	public ScreenFactoryScreenLabelProperties(Object[] panels, String nextObject) {
		this.referToPanel = new JComboBox<Object>(panels);
		this.titleName = new JTextField("NewLabel_" + nextObject);
		this.width = new JIntegerChooser(200, 1, Integer.MAX_VALUE, 1);
		this.height = new JIntegerChooser(100, 1, Integer.MAX_VALUE, 1);
		this.x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		this.y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		this.text = new JTextField("");
		this.actionEn = new JCheckBox("", false);
		buildPanel(null);
	}

	public void buildPanel(Color backgroundColor) {

		LookAndFeel.setDefault();

		// The image size and path fields are created here with zero or empty values, even though
		// this layout does not show them.
		imgwidth = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		imgheight = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		imgpath1 = new JTextField("");
		imgpath2 = new JTextField("");

		width.addFocusListener(this);
		height.addFocusListener(this);
		x.addFocusListener(this);
		y.addFocusListener(this);

		fontPreview = new JLabel("");
		selectFont = new JButton("Select");
		{
			selectFont.addActionListener(this);
		}

		// The checkbox cannot take focus, so clicking it never triggers the focus listeners
		// registered on the geometry choosers.
		actionEn.addActionListener(this);
		actionEn.setFocusable(false);

		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			refer.setBorder(new TitledBorder("Target Panel"));
			refer.add(BorderTool.getFixedSizeItem(referToPanel, 380, 25));
		}

		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			title.setBorder(new TitledBorder("Label Title"));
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
			buttontext.setBorder(new TitledBorder("Caption / Text  ( you can use  %VariableName%  or  ^CaptionIndex^ )"));
			buttontext.add(BorderTool.getFixedSizeItem(text, 380, 25));
		}

		JPanel font = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			font.setBorder(new TitledBorder("Default Font"));
			font.add(BorderTool.getFixedSizeItem(fontPreview, 300, 25));
			font.add(BorderTool.getFixedSizeItem(selectFont, 70, 25));
		}

		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			actionPanel.setBorder(new TitledBorder("Action Event"));
			actionPanel.add(actionEn);
			// Runs the inherited actionPerformed once with a synthetic event from actionEn, so the
			// checkbox's starting state is handled before the form is shown.
			actionPerformed(new ActionEvent(this.actionEn, 0, null));
		}
		{
			bgcolorview = new JLabel("None");
			bgcolorview.setHorizontalAlignment(SwingConstants.CENTER);
			// A null color shows the word "None" on a transparent label. Any other color clears
			// the text and makes the label opaque so the color swatch is visible. The constructor
			// passes null, so a new form always starts with "None".
			if (null == backgroundColor) {
				bgcolorview.setOpaque(false);
			} else {
				bgcolorview.setText("");
				bgcolorview.setOpaque(true);
				bgcolorview.setBackground(backgroundColor);
			}
			bgcolorview.setBorder(new LineBorder(Color.LIGHT_GRAY));
		}
		{
			// Select and Clear share this listener with the font button and the checkbox.
			selectColor = new JButton("Select");
			selectColor.addActionListener(this);
			clearColor = new JButton("Clear");
			clearColor.addActionListener(this);
		}
		JPanel bgcolor = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			bgcolor.setBorder(new TitledBorder("Background Color"));
			bgcolor.add(BorderTool.getFixedSizeItem(bgcolorview, 220, 25));
			bgcolor.add(BorderTool.getFixedSizeItem(selectColor, 70, 25));
			bgcolor.add(BorderTool.getFixedSizeItem(clearColor, 70, 25));
		}

		// Twelve cells filled row by row: title|action, caption|font, blank|background,
		// target|blank, location|blank, size|blank.
		setLayout(new GridLayout(6, 2, 0, 0));
		{
			add(title);
			add(actionPanel);

			add(buttontext);
			add(font);

			add(new JLabel(""));
			add(bgcolor);

			add(refer);
			add(new JLabel(""));

			add(location);
			add(new JLabel(""));

			add(size);
			add(new JLabel(""));
		}

		// Called last, once fontPreview exists and is placed in the layout.
		previewFont();
	}

	public static void main(String[] args) {
		LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenLabelProperties(new String[] { "" }, "1"),
				"ScreenFactoryScreenLabelProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}

}
