package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** 
 * 添加透明度设定工具的颜色选择器
 */ 
public class AlphaColorChooser extends JPanel implements ChangeListener
{
	private JSlider slider;
	private JColorChooser chooser;
	
	public AlphaColorChooser()
	{
		this(null);
	}
	
	public AlphaColorChooser(Color color)
	{
		super(new BorderLayout(5,5));
		
		//构造选择器
		if (null != color)
			chooser = new JColorChooser(color);
		else
			chooser = new JColorChooser();
		
		//a slider for alpha
		if (null != color)
			slider = new JSlider(JSlider.HORIZONTAL, 0, 255, color.getAlpha());
		else
			slider = new JSlider(JSlider.HORIZONTAL, 0, 255, 255);
		
		// 85 and 17 divide 255 evenly, giving major ticks at 0, 85, 170, 255 and minor ticks every
		// 17.
		slider.setMajorTickSpacing(85);
		slider.setMinorTickSpacing(17);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.addChangeListener(this);
		
		//set slider to the preview panel of color chooser
		if( LookAndFeel.getOS().toLowerCase().contains("windows") )
		{
			slider.setBorder(BorderFactory.createTitledBorder("透明度 (Alpha)"));
			slider.setSize(164,70);
			slider.setLocation(90,0);
			slider.setOpaque(true);
			
			JPanel newPreview = (JPanel)chooser.getPreviewPanel();
			// Null layout means the slider's size and location set above are its only placement;
			// changing them moves it within the preview.
			newPreview.setLayout(null);
			newPreview.add(slider);
			chooser.setPreviewPanel(newPreview);
		}
		else if( LookAndFeel.getOS().toLowerCase().contains("linux"))
		{
			slider.setSize(170,70);
			slider.setLocation(40,0);
			
			JLabel label = new JLabel("<html>透明度 <br>(Alpha)</html>");
			label.setSize(80, 35);
			label.setLocation(0, 0);
			
			JPanel sliderPanel = new JPanel();
			sliderPanel.setLayout(null);
			sliderPanel.add(slider);
			sliderPanel.add(label);
			sliderPanel.setSize(210,70);
			sliderPanel.setLocation(90,0);
			
			JPanel newPreview = (JPanel)chooser.getPreviewPanel();
			newPreview.setLayout(null);
			newPreview.add(sliderPanel);
			chooser.setPreviewPanel(newPreview);
		}
		
		add(chooser, BorderLayout.CENTER);
	}
	
	/**
	 * Applies the slider's alpha value to the color in the chooser.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		//change alpha of color in chooser.
		Color color = chooser.getColor();
		// Rebuilds the color with the slider's alpha because JColorChooser panels report colors
		// without the alpha the slider holds.
		chooser.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), slider.getValue()));
		
		//repaint the preview
		chooser.repaint();
	}
	
	/**
	 * Gets a color object with the value/alpha currently displayed by the
	 * wrapper.
	 * @return a color object representing all information
	 */
	public Color getColor()
	{
		Color color = chooser.getColor();
		// Alpha comes from the slider, not the chooser, so the slider is the single source of
		// alpha.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), slider.getValue());
	}
	
	/**
	 * Converts this color to a string suitable for XML
	 * @param color a color to convert to XML string
	 * @return a string that represents the color in XML
	 */
	public static String toXmlString(Color color)
	{
		return color.getRed()+","+color.getGreen()+","+color.getBlue()+","+color.getAlpha();
	}
	
	public static String toXmlString(Color color, boolean opaque)
	{
		// When opaque is false the alpha field is written as 0, which parseColor reads back as
		// null.
		if( opaque )
			return color.getRed()+","+color.getGreen()+","+color.getBlue()+","+color.getAlpha();
		else
			return color.getRed()+","+color.getGreen()+","+color.getBlue()+",0";
	}
	
	/**
	 * Parses an XML string to its color
	 * @param xmlString a string representing a color in XML
	 * @return the represented color
	 */
	public static Color parseColor(String xmlString)
	{
		String[] xmlData = xmlString.split(",");
		
		// A string whose fourth field is exactly "0" yields null rather than a transparent color,
		// so toXmlString(color, false) round-trips to null. Fewer than four fields throws
		// ArrayIndexOutOfBoundsException.
		if( "0".equals(xmlData[3]) )
		{
			return null;
		}
		
		return new Color(Integer.parseInt(xmlData[0]), Integer.parseInt(xmlData[1]), 
				Integer.parseInt(xmlData[2]), Integer.parseInt(xmlData[3]));
	}
	
	/**
	 * 随机颜色
	 */
	public static Color randomColor()
	{
		int R = (int) (Math.random()*256.0);
		int G = (int) (Math.random()*256.0);
		int B = (int) (Math.random()*256.0);
		
		Color color = new Color(R,G,B);
		
		Random random = new Random();
		float hue = random.nextFloat();//0 to 1.0
		float saturation = (float)0.9; //1.0 for brilliant, 0.0 for dull
		float luminance = (float)1.0; //1.0 for brighter, 0.0 for black
		
		// The RGB color built above is discarded; the result is always a fully saturated-ish
		// bright HSB color, so only the hue is random.
		color = Color.getHSBColor(hue, saturation, luminance);
		
		return color;
	}
	
	/**
	 * A method to test this class by showing the chooser in a dialog.
	 * @param args don't need.
	 */
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		JOptionPane.showConfirmDialog(null, new AlphaColorChooser(), "Select Color", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
	
}
