package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

/**
 * <p>A simple font chooser with other useful features <i>(alignment / color)</i>.</p>
 * 
 * <pre>
 * 	JFontChooser jfc = new JFontChooser(true,true);
 * 	int action = JOptionPane.showConfirmDialog(null, jfc,"Select Font",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
 * 	if(action!=JOptionPane.OK_OPTION){
 * 		System.exit(0);
 * 	}
 * 	Font font = jfc.getSelectedFont();
 * 	Color color = jfc.getSelectedColor();
 * 	int hor = jfc.getHorizontalAlignment();
 * 	int vert = jfc.getVerticalAlignment();
 * 
 * 	jfc = new JFontChooser(font,color,hor,vert,true,true);
 * 	JOptionPane.showConfirmDialog(null, jfc,"Select Font",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
 * 
 * 	System.exit(0);
 * </pre>
 * 
 * <p>Please remember to call 
 * 	<pre>LookAndFeel.setDefault();</pre> before displaying.</p>
 */
public class JFontChooser extends JPanel implements ActionListener ,ListSelectionListener ,MouseListener{
	/**
	 * Font size shown in the preview is the one last built by previewFont, which overwrites
	 * defaultFont on every change, so defaultFont always tracks the current selection after
	 * construction.
	 */
	private JLabel preview;
	private Font defaultFont = new Font("SansSerif",Font.PLAIN,12);
	private Color defaultFontColor = Color.BLACK;
	private int horAlign = SwingConstants.CENTER;;
	private int vertAlign = SwingConstants.CENTER;;

	
	private JComboBox osSel;
	private JLabel diffOsWarn;
	/**
	 * Read once per instance; the combo box, the warning label and the font list choice all
	 * compare against this value.
	 */
	private final String usingOS = LookAndFeel.getOS(); 
	private static final String[] osSelection = {"Windows","Linux:3.0.0"};
	private JList fontfamily;
	private JList fontstyle;
	private JList fontsize;
	private JTextField fontfamilytext;
	private JTextField fontstyletext;
	private JTextField fontsizetext;
	private static final String[] fontstyleSelection = {"Plain","Bold","Italic","BoldItalic"};
	private static final String[] fontsizeSelection = {"8","9","10","11","12","14","16","18","20","22","24","26","28","36","48","72"};
	
	private JToggleButton[] align = new JToggleButton[9];
	private ButtonGroup alignGroup;
	private static final String[] aligntext = new String[]{
		"Top,Left","Top,Center","Top,Right",
		"Center,Left","Center,Center","Center,Right",
		"Bottom,Left","Bottom,Center","Bottom,Right"
	};
	
	
	
	private JLabel colorPreview;
	
	/**
	 * Construct a simple font chooser with other formatting features. For default font,color,align.<br><br>
	 *
	 * Set selectAlign to true will allow user to choose alignment. Or else the return alignment
	 * will be based on input value.<br>
	 * Set selectColor to true will launch color chooser dialog when user click on color selector area<br>
	 * Or else the return color will be default color
	 * @param defaultFont default font
	 * @param defaultFontColor default font color
	 * @param horAlign use <code>JLabel</code> return value
	 * @param vertAlign use <code>JLabel</code> return value
	 * @param selectAlign set to true will allow user to select alignment<br>otherwise return the passed in value
	 * @param selectColor set to true will allow user to select color<br>otherwise return the passed in value
	 */
	public JFontChooser(Font defaultFont,Color defaultFontColor,int horAlign, int vertAlign,boolean selectAlign,boolean selectColor){
		this.defaultFont = defaultFont;
		this.defaultFontColor = defaultFontColor;
		this.horAlign = horAlign;
		this.vertAlign = vertAlign;
		buildPanel(selectAlign, selectColor);
	}
	
	/**
	 * Construct a simple font chooser with other formatting features. For default font,color,align.<br><br>
	 *
	 * Set selectAlign to true will allow user to choose alignment. Or else the return alignment
	 * will be based on input value.<br>
	 * Set selectColor to true will launch color chooser dialog when user click on color selector area<br>
	 * Or else the return color will be default color
	 * @param selectAlign set to true will allow user to select alignment<br>otherwise return the passed in value
	 * @param selectColor set to true will allow user to select color<br>otherwise return the passed in value
	 */
	public JFontChooser(boolean selectAlign,boolean selectColor){
		buildPanel(selectAlign, selectColor);
	}

	/**
	 * Called by both constructors after the fields are set, so the initial font, color and
	 * alignment drive the initial selections. Ends with previewFont, which needs every text field
	 * to exist already.
	 */
	private void buildPanel(boolean selectAlign,boolean selectColor){
		LookAndFeel.setDefault();
		osSel = new JComboBox(osSelection);
		// If the platform string is not one of the combo entries, setSelectedItem leaves no
		// selection and the next check falls back to the first entry.
		osSel.setSelectedItem(usingOS);
		if(osSel.getSelectedIndex()==-1)
			osSel.setSelectedIndex(0);
		osSel.addActionListener(this);
		osSel.setFocusable(false);
		osSel.setPreferredSize(new Dimension(170,25));
		diffOsWarn = new JLabel("Different OS may not be able to preview font");
		diffOsWarn.setFont(new Font("SansSerif",Font.PLAIN,10));
		diffOsWarn.setForeground(Color.RED);
		diffOsWarn.setBorder(new EmptyBorder(20,5,0,0));
		JPanel osPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		osPanel.add(BorderTool.addTitledBorderFixed(osSel, "Operating System"));
		osPanel.add(diffOsWarn);
		osPanel.setPreferredSize(new Dimension(500,60));
		if(isOnOS((String)osSel.getSelectedItem()))
			diffOsWarn.setVisible(false);
		
		// The initial family list follows the running platform, not the combo entry, while later
		// combo changes follow the combo index.
		if(usingOS.toLowerCase().contains("windows")){
			fontfamily = new JList(LookAndFeel.getWindowsFonts());
		}else{
			fontfamily = new JList(LookAndFeel.getLinuxFonts((String)osSel.getSelectedItem()));
		}
		fontfamily.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		JScrollPane fontfonilyScroll = new JScrollPane(fontfamily,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel fontfamilyPanel = new JPanel(new BorderLayout(3,3));
		fontfamilyPanel.setBorder(new EmptyBorder(3,3,3,3));
		fontfamilyPanel.add(fontfonilyScroll,BorderLayout.CENTER);
		// The text field keeps the default name even when that name is missing from the list, so
		// previewFont still uses it.
		fontfamily.setSelectedValue(defaultFont.getName(),true);
		fontfamilytext = new JTextField(defaultFont.getName());
		fontfamilyPanel.add(fontfamilytext,BorderLayout.NORTH);
		fontfamilytext.addActionListener(this);
		fontfamily.addListSelectionListener(this);

		fontstyle = new JList(fontstyleSelection);
		fontstyle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Style is matched exactly; any value other than plain, bold or italic lands on the fourth
		// entry, which previewFont reads as bold plus italic.
		int style = defaultFont.getStyle();
		if(style==Font.PLAIN){
			fontstyle.setSelectedIndex(0);
		}else if(style==Font.BOLD){
			fontstyle.setSelectedIndex(1);
		}else if(style==Font.ITALIC){
			fontstyle.setSelectedIndex(2);
		}else{
			fontstyle.setSelectedIndex(3);
		}
		fontstyletext = new JTextField((String)fontstyle.getSelectedValue());
		JScrollPane fontstyleScroll = new JScrollPane(fontstyle,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel fontstylePanel = new JPanel(new BorderLayout(3,3));
		fontstylePanel.setBorder(new EmptyBorder(3,3,3,3));
		fontstylePanel.add(fontstyletext,BorderLayout.NORTH);
		fontstylePanel.add(fontstyleScroll,BorderLayout.CENTER);
		fontstyle.addListSelectionListener(this);
		fontstyletext.addActionListener(this);
		
		fontsize = new JList(fontsizeSelection);
		fontsize.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane fontsizeScroll = new JScrollPane(fontsize,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JPanel fontsizePanel = new JPanel(new BorderLayout(3,3));
		fontsizePanel.setBorder(new EmptyBorder(3,3,3,3));
		fontsizePanel.add(fontsizeScroll,BorderLayout.CENTER);
		// getNextMatch is a prefix search, so a size of 1 matches "10" and then setSelectedValue
		// finds no exact "1" and selects nothing; the text field below still shows the real size.
		if(-1!=fontsize.getNextMatch(defaultFont.getSize()+"", 0, Position.Bias.Forward))
			fontsize.setSelectedValue(""+defaultFont.getSize(),true);
		fontsizetext = new JTextField(""+defaultFont.getSize());
		fontsizePanel.add(fontsizetext,BorderLayout.NORTH);
		fontsize.addListSelectionListener(this);
		fontsizetext.addActionListener(this);
		
		JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		fontPanel.add(BorderTool.addTitledBorderFixed(fontfamilyPanel, "Font Family",270,150));
		fontPanel.add(BorderTool.addTitledBorderFixed(fontstylePanel, "Font Style",150,150));
		fontPanel.add(BorderTool.addTitledBorderFixed(fontsizePanel, "Font Size",100,150));
		
		preview = new JLabel("<html>Sample 中文<br>1234</html>");
		preview.setHorizontalAlignment(JLabel.CENTER);

		
		JPanel alignPanel = new JPanel(new GridLayout(3,3,3,3));
		alignGroup = new ButtonGroup();
		// Stays incomplete when either alignment is outside the three listed values, and then no
		// toggle button starts selected.
		String initalign = "";
		if(vertAlign==SwingConstants.TOP)
			initalign = "Top,";
		else if(vertAlign==SwingConstants.CENTER)
			initalign = "Center,";
		else if(vertAlign==SwingConstants.BOTTOM)
			initalign = "Bottom,";
		if(horAlign==SwingConstants.LEFT)
			initalign += "Left";
		else if(horAlign==SwingConstants.CENTER)
			initalign += "Center";
		else if(horAlign==SwingConstants.RIGHT)
			initalign += "Right";
			
		// Button order follows aligntext: row by row, top to bottom, left to right. The tooltip
		// doubles as the value read back in actionPerformed.
		for (int i = 0; i < align.length; i++) {
			align[i] = new JToggleButton("");
			align[i].setEnabled(selectAlign);
			align[i].setFocusable(false);
			if(selectAlign){
				// actionPerformed splits this tooltip on the comma, so changing these texts
				// changes how alignment is parsed.
				align[i].setToolTipText(aligntext[i]);
			}else{
				align[i].setToolTipText("Alignment selection disabled.");
			}
			alignPanel.add(align[i]);
			alignGroup.add(align[i]);
			if(initalign.equals(aligntext[i]))
				align[i].setSelected(true);
			align[i].addActionListener(this);
		}
		
		
		colorPreview = new JLabel();
		colorPreview.setOpaque(true);
		colorPreview.setBackground(defaultFontColor);
		colorPreview.setPreferredSize(new Dimension(80,20));
		colorPreview.setBorder(new LineBorder(Color.LIGHT_GRAY));
		if(selectColor){
			colorPreview.addMouseListener(this);
		}else{
			colorPreview.setToolTipText("Color selection disabled.");
		}
		JPanel aligncolor = new JPanel(new BorderLayout(0,0));
		aligncolor.add(BorderTool.addTitledBorderFixed(alignPanel, "Alignment",150,70),BorderLayout.CENTER);
		aligncolor.add(BorderTool.addTitledBorderFixed(colorPreview, "Color"),BorderLayout.SOUTH);
		

		JPanel lastPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		lastPanel.add(BorderTool.addTitledBorderFixed(preview, "Preview", 350,119));
		lastPanel.add(aligncolor);
		
		this.setLayout(new BorderLayout(0,0));
		this.add(osPanel,BorderLayout.NORTH);
		this.add(fontPanel,BorderLayout.CENTER);
		this.add(lastPanel,BorderLayout.SOUTH);
		

		this.previewFont();
	}
	
	/**
	 * Any combo entry without "windows" is reduced to "Linux" before the check, so "Linux:3.0.0"
	 * matches a platform string containing "Linux". The check against usingOS is case sensitive.
	 */
	private boolean isOnOS(String combo){
		if(!combo.toLowerCase().contains("windows"))
			combo = "Linux";
		if(usingOS.contains(combo))
			return true;
		return false;
	}
	
	/**
	 * Show the selected font, color and alignment in the preview label
	 */
	public void previewFont(){
		int size = defaultFont.getSize();
		// A size that does not parse keeps the size of the previous font.
		try{
			size = Integer.parseInt(fontsizetext.getText());
		}catch(Exception ex){}
		int style;
		// Text that is none of the first three names, including empty text, becomes bold italic.
		if("PLAIN".equals(fontstyletext.getText().toUpperCase()))
			style = Font.PLAIN;
		else if("BOLD".equals(fontstyletext.getText().toUpperCase()))
			style = Font.BOLD;
		else if("ITALIC".equals(fontstyletext.getText().toUpperCase()))
			style = Font.ITALIC;
		else
			style = Font.BOLD + Font.ITALIC;
		
		defaultFont = new Font(fontfamilytext.getText(),style,size);
		preview.setFont(defaultFont);
		preview.setForeground(defaultFontColor);
		preview.setHorizontalAlignment(horAlign);
		preview.setVerticalAlignment(vertAlign);		
	}
	

	/**
	 * Get the font
	 * @return a new font
	 */
	public Font getSelectedFont(){
		int size = defaultFont.getSize();
		try{
			size = Integer.parseInt(fontsizetext.getText());
		}catch(Exception ex){}
		int style;
		if("PLAIN".equals(fontstyletext.getText().toUpperCase()))
			style = Font.PLAIN;
		else if("BOLD".equals(fontstyletext.getText().toUpperCase()))
			style = Font.BOLD;
		else if("ITALIC".equals(fontstyletext.getText().toUpperCase()))
			style = Font.ITALIC;
		else
			style = Font.BOLD + Font.ITALIC;
		
		return new Font(fontfamilytext.getText(),style,size);
	}
	
	/**
	 * Get the selected color
	 * @return the color
	 */
	public Color getSelectedColor(){
		return defaultFontColor;
	}
	
	/**
	 * Get the horizontal alignment
	 * @return the us-in value use by <code>JLabel</code>
	 */
	public int getHorizontalAlignment(){
		return horAlign;
	}

	/**
	 * Get the vertical alignment
	 * @return the us-in value use by <code>JLabel</code>
	 */
	public int getVerticalAlignment(){
		return vertAlign;
	}
	

	@Override
	public void actionPerformed(ActionEvent ae) {
		// Switching platform reloads the family list and selects its first entry, replacing
		// whatever family was chosen.
		if(osSel.equals(ae.getSource())){
			if(osSel.getSelectedIndex()==0)
				fontfamily.setListData(LookAndFeel.getWindowsFonts());
			else
				fontfamily.setListData(LookAndFeel.getLinuxFonts((String)osSel.getSelectedItem()));
			fontfamily.setSelectedIndex(0);
			// Set explicitly because the selection listener reads the list, and this keeps the
			// field in step even if no event fires.
			fontfamilytext.setText((String)fontfamily.getSelectedValue());
			if(isOnOS((String)osSel.getSelectedItem()))
				diffOsWarn.setVisible(false);
			else
				diffOsWarn.setVisible(true);
			this.repaint();
		}else if(fontfamilytext.equals(ae.getSource())){
			// Pressing Enter in a text field only moves the list selection when the text exactly
			// matches an entry; otherwise the list keeps its selection and the typed text is used
			// as is.
			fontfamily.setSelectedValue(fontfamilytext.getText(),true);
			this.repaint();
		}else if(fontstyletext.equals(ae.getSource())){
			fontstyle.setSelectedValue(fontstyletext.getText(),true);
			this.repaint();
		}else if(fontsizetext.equals(ae.getSource())){
			fontsize.setSelectedValue(fontsizetext.getText(),true);
			this.repaint();
		}else if(ae.getSource() instanceof JToggleButton){
			// Disabled buttons carry a tooltip with no comma, but they cannot fire, so only the
			// "Vertical,Horizontal" tooltips reach this split.
			String textalign = ((JToggleButton)ae.getSource()).getToolTipText();
			String horAlignString = textalign.split(",")[1];
			String vertAlignString = textalign.split(",")[0];
			
			if("Left".equals(horAlignString))
				horAlign = SwingConstants.LEFT;
			else if("Center".equals(horAlignString))
				horAlign = SwingConstants.CENTER;
			else if("Right".equals(horAlignString))
				horAlign = SwingConstants.RIGHT;
			
			if("Top".equals(vertAlignString))
				vertAlign = SwingConstants.TOP;
			else if("Center".equals(vertAlignString))
				vertAlign = SwingConstants.CENTER;
			else if("Bottom".equals(vertAlignString))
				vertAlign = SwingConstants.BOTTOM;
				
		}
		// Runs for every source, so each action refreshes the preview from the text fields.
		this.previewFont();
	}
	
	@Override
	public void mouseEntered(MouseEvent me) {	}
	
	@Override
	public void mouseExited(MouseEvent me) {	}
	
	@Override
	public void mousePressed(MouseEvent me) {}
	
	@Override
	public void mouseReleased(MouseEvent me) {	}
	
	@Override
	public void mouseClicked(MouseEvent me) {
		// Only the primary button opens the dialog; a cancelled dialog leaves the color unchanged.
		if(me.getButton()==MouseEvent.BUTTON1){
			if(colorPreview.equals(me.getSource())){
				JColorChooser chooser = new JColorChooser(defaultFontColor);
				int action = JOptionPane.showConfirmDialog(this, chooser, "Select Color", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
				if(JOptionPane.OK_OPTION!=action)
					return;
				defaultFontColor = chooser.getColor();
				colorPreview.setBackground(defaultFontColor);
				this.previewFont();
			}
		}
	}
	

	@Override
	public void valueChanged(ListSelectionEvent lse) {
		if(fontfamily.equals(lse.getSource())){
			// With no selection getSelectedValue returns null, which the text field shows as empty
			// text.
			fontfamilytext.setText((String)fontfamily.getSelectedValue());
			this.repaint();
		}else if(fontstyle.equals(lse.getSource())){
			fontstyletext.setText((String)fontstyle.getSelectedValue());
			this.repaint();
		}else if(fontsize.equals(lse.getSource())){
			fontsizetext.setText((String)fontsize.getSelectedValue());
			this.repaint();
		}
		this.previewFont();
	}

	
	
	
	/**
	 * Get a string that represent the font<br>
	 * The format is "name,style,size"
	 * @param font to use
	 * @return string
	 * @see #parseFont(String)
	 */
	public static String toXmlString(Font font){
		return font.getName()+","+font.getStyle()+","+font.getSize();
	}
	

	/**
	 * To convert a string to font.<br>
	 * Must be in format : "name,style,size"
	 * @param xmlString to use
	 * @return font
	 * @see #toXmlString(Font)
	 */
	public static Font parseFont(String xmlString){
		String[] xmlData = xmlString.split(",");
		return new Font(xmlData[0],Integer.parseInt(xmlData[1]),Integer.parseInt(xmlData[2]));
	}
	
	
	
	
	public static void main(String[] args) {
		JFontChooser jfc = new JFontChooser(true,true);
		int action = JOptionPane.showConfirmDialog(null, jfc,"Select Font",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
		if(action!=JOptionPane.OK_OPTION){
			System.exit(0);
		}
		Font font = jfc.getSelectedFont();
		Color color = jfc.getSelectedColor();
		int hor = jfc.getHorizontalAlignment();
		int vert = jfc.getVerticalAlignment();

		
		System.out.println(jfc.getSelectedFont().getName());
		
		jfc = new JFontChooser(font,color,hor,vert,true,true);
		JOptionPane.showConfirmDialog(null, jfc,"Select Font",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE);
		
		System.out.println(jfc.getSelectedFont().getName());
		System.exit(0);
	}

}
