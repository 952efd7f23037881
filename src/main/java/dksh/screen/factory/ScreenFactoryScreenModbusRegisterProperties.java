/*
 * Builds the Swing property form for a screen element that shows a Modbus register value. Besides
 * the shared name, target, location, size, action, font and background fields, it has choosers for
 * slave ID, function code, register address, display type, decimal places and scale. The text
 * field inherited from the parent is used here as the unit and sits beside the title. buildPanel
 * has to run before any getter, because it is where the Modbus controls are created. The getters
 * read the current values straight from the controls, converting the combo selections back into
 * enum constants by their tag strings.
 */
package dksh.screen.factory;

import dksh.dataport.protocol.modbus.ModbusDisplay;
import dksh.dataport.protocol.modbus.ModbusFunction;
import dksh.guitool.BorderTool;
import dksh.guitool.JIntegerChooser;
import dksh.guitool.LookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
 * Modbus Register Properties
 */
public class ScreenFactoryScreenModbusRegisterProperties extends ScreenFactoryProperties implements ActionListener, FocusListener {

	/**
	 * These controls are null until buildPanel runs.
	 */
	JIntegerChooser slave, address, dp;
	JIntegerChooser scale;
	JComboBox<String> function, display;

	public ScreenFactoryScreenModbusRegisterProperties(Object[] panels, String nextObject) {
		this.referToPanel = new JComboBox<Object>(panels);
		this.titleName = new JTextField("NewRegister_" + nextObject);
		this.width = new JIntegerChooser(200, 1, Integer.MAX_VALUE, 1);
		this.height = new JIntegerChooser(100, 1, Integer.MAX_VALUE, 1);
		this.x = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		this.y = new JIntegerChooser(0, 0, Integer.MAX_VALUE, 1);
		// Here the text field holds the unit string, with "unit" as its default.
		this.text = new JTextField("unit");
		this.actionEn = new JCheckBox("", false);
		buildPanel(null);
	}

	public int getSlaveID() {
		return slave.getValue();
	}

	public ModbusFunction getFunction() {
		// The selected item is a tag string from ModbusFunction.getTags(), turned back into the
		// enum by getEnum.
		return ModbusFunction.getEnum((String) function.getSelectedItem());
	}

	public int getAddress() {
		return address.getValue();
	}

	public ModbusDisplay getDisplay() {
		// Same tag-to-enum lookup as getFunction, but using ModbusDisplay.
		return ModbusDisplay.getEnum((String) display.getSelectedItem());
	}

	public int getDecimal() {
		return dp.getValue();
	}

	public int getScale() {
		return scale.getValue();
	}

	public void buildPanel(Color backgroundColor) {

		LookAndFeel.setDefault();

		// Slave ID is limited to 0..255 and the address to 0..65535, which is the 8-bit and 16-bit
		// range of those Modbus fields. Decimal places run 0..10 with a default of 3. Scale
		// accepts any int, including zero and negative values, with a default of 1.
		slave = new JIntegerChooser(1, 0, 255, 1);
		address = new JIntegerChooser(0, 0, 65535, 1);
		dp = new JIntegerChooser(3, 0, 10, 1);
		scale = new JIntegerChooser(1, Integer.MIN_VALUE, Integer.MAX_VALUE, 1);

		function = new JComboBox<String>(ModbusFunction.getTags());
		// Preselects the read-multiple-registers function. The display combo keeps its first tag.
		function.setSelectedItem(ModbusFunction.READ_MULTIPLE_REGISTERS.getTag());
		display = new JComboBox<String>(ModbusDisplay.getTags());

		// These preferred sizes set the chooser widths inside the fixed 380-pixel rows built
		// below.
		dp.setPreferredSize(new Dimension(50, 25));
		scale.setPreferredSize(new Dimension(50, 25));
		slave.setPreferredSize(new Dimension(80, 25));
		address.setPreferredSize(new Dimension(100, 25));

		imgwidth = new JIntegerChooser(0, 1, Integer.MAX_VALUE, 1);
		imgheight = new JIntegerChooser(0, 1, Integer.MAX_VALUE, 1);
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

		actionEn.addActionListener(this);
		actionEn.setFocusable(false);

		JPanel refer = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			refer.setBorder(new TitledBorder("Target Panel"));
			refer.add(BorderTool.getFixedSizeItem(referToPanel, 380, 25));
		}

		JPanel title = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			title.setBorder(new TitledBorder("Register Title / Unit"));
			JPanel titleUnitPanel = new JPanel(new GridLayout(1, 2, 3, 3));
			titleUnitPanel.add(titleName);
			// GridLayout ignores the BorderLayout.EAST constraint, so text simply takes the second
			// of the two equal cells, to the right of the title.
			titleUnitPanel.add(text, BorderLayout.EAST);
			title.add(BorderTool.getFixedSizeItem(titleUnitPanel, 380, 25));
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

		JPanel displayPanel = new JPanel(new GridLayout(1, 3, 3, 3));
		JPanel buttontext = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			buttontext.setBorder(new TitledBorder("Display Type , Decimal Place , Scale"));
			displayPanel.add(BorderTool.addComboBoxBorder(display));
			// Wraps dp with the combo-box border helper as well, so it looks the same as the
			// display combo next to it.
			displayPanel.add(BorderTool.addComboBoxBorder(dp));
			displayPanel.add(scale);
			buttontext.add(BorderTool.getFixedSizeItem(displayPanel, 380, 25));
		}

		JPanel addressPanel = new JPanel(new BorderLayout(3, 3));
		JPanel modbusPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		{
			modbusPanel.setBorder(new TitledBorder("Slave ID , Function , Register Address"));
			// In the BorderLayout, slave and address keep their preferred widths of 80 and 100 on
			// the west and east sides, and the function combo fills whatever width is left.
			addressPanel.add(slave, BorderLayout.WEST);
			addressPanel.add(BorderTool.addComboBoxBorder(function), BorderLayout.CENTER);
			addressPanel.add(address, BorderLayout.EAST);
			modbusPanel.add(BorderTool.getFixedSizeItem(addressPanel, 380, 25));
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
			// Runs the inherited actionPerformed once with a synthetic event from actionEn, so its
			// starting state is applied before the form is shown.
			actionPerformed(new ActionEvent(this.actionEn, 0, null));
		}
		{
			bgcolorview = new JLabel("None");
			bgcolorview.setHorizontalAlignment(SwingConstants.CENTER);
			// A null color leaves "None" on a transparent label. Otherwise the label turns into an
			// opaque swatch of that color. The constructor always passes null.
			if (null == backgroundColor) {
				bgcolorview.setOpaque(false);
			} else {
				bgcolorview.setText("");
				bgcolorview.setBackground(backgroundColor);
				bgcolorview.setOpaque(true);
			}
			bgcolorview.setBorder(new LineBorder(Color.LIGHT_GRAY));
		}
		{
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

		// Twelve cells filled row by row: title|action, modbus|font, display|background,
		// target|blank, location|blank, size|blank.
		setLayout(new GridLayout(6, 2, 0, 0));
		{
			add(title);
			add(actionPanel);

			add(modbusPanel);
			add(font);

			add(buttontext);
			add(bgcolor);

			add(refer);
			add(new JLabel(""));

			add(location);
			add(new JLabel(""));

			add(size);
			add(new JLabel(""));
		}

		// Runs after fontPreview has been created and laid out.
		previewFont();
	}

	/**
	 * Shows the form in a dialog with one empty panel name, then exits.
	 */
	public static void main(String[] args) {
		LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new ScreenFactoryScreenModbusRegisterProperties(new String[] { "" }, "1"),
				"ScreenFactoryScreenModbusRegisterProperties", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}

}
