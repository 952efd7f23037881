package dksh.guitool;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A simple way to create a JButton that using image as the look instead of default look
 */
public class JImageButton extends JButton {
	/**
	 * Create a JImageButton
	 * @param buttonCaption the name of the button in text (if want button without text, pass null)
	 * @param imagefile the image file to be used as button
	 * @param imageWidth the button width
	 * @param imageHeight the button height
	 */
	public JImageButton(String buttonCaption,String imagefile,int imageWidth,int imageHeight){
		this(buttonCaption, ImageTool.getImageIcon(imagefile, imageWidth, imageHeight));
	}
	
	/**
	 * Create a JImageButton
	 * @param buttonCaption the name of the button in text (if want button without text, pass null)
	 * @param imagefile the image file to be used as button
	 * @param imagefilepressed the image to be displayed when pressed
	 * @param imageWidth the button width
	 * @param imageHeight the button height
	 */
	public JImageButton(String buttonCaption,String imagefile,String imagefilepressed,int imageWidth,int imageHeight){
		this(buttonCaption, ImageTool.getImageIcon(imagefile, imageWidth, imageHeight),ImageTool.getImageIcon(imagefilepressed, imageWidth, imageHeight));
	}
	
	/**
	 * Create a JImageButton  
	 * @param buttonCaption the name of the button in text (if want button without text, pass null)
	 * @param icon the image icon to be used as button
	 */
	public JImageButton(String buttonCaption,ImageIcon icon){
		this(buttonCaption,icon,null);
	}
	
	/**
	 * Create a JImageButton  
	 * @param buttonCaption the name of the button in text (if want button without text, pass null)
	 * @param icon the image icon to be used as button
	 * @param pressIcon the icon to be displayed when click on (if null will generate one with gray)
	 */
	public JImageButton(String buttonCaption,ImageIcon icon,ImageIcon pressIcon){
		super(buttonCaption);
		this.setHorizontalTextPosition(JButton.CENTER);
		if(null!=icon){
			this.setIcon(icon);
			// With no caption the button shows only the image: no border, margin, focus mark or
			// filled background.
			if(null==buttonCaption){
				this.setBorder(null);
				this.setBorderPainted(false);
				this.setMargin(new Insets(0,0,0,0));
				this.setFocusPainted(false);
				this.setContentAreaFilled(false);
			}else{
				// With a caption, the text sits centered below the image.
				this.setVerticalTextPosition(JButton.BOTTOM);
			}
			
			if(null!=pressIcon){
				this.setPressedIcon(pressIcon);
			}else{
				// Without a pressed icon, a gray copy of the normal image is used. The image is
				// drawn one pixel right and down, so the pressed look shifts slightly and loses
				// its last row and column.
				Image oriImg = icon.getImage();
		        // getWidth(null) returns -1 for an image not yet loaded, which makes this
		        // constructor throw.
		        BufferedImage buffImage = new BufferedImage(oriImg.getWidth(null), oriImg.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		        Graphics g = buffImage.getGraphics();
		        g.drawImage(oriImg, 1, 1, null);  
		        g.dispose();

		        BufferedImage grayImage = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(buffImage, null);  
				this.setPressedIcon(new ImageIcon(grayImage));
			}
		}
	}
}
