/*
 * Holds one screen panel: a fixed-size, absolutely positioned container whose children are each
 * cast to ScreenObject and found by object name. A null background color marks the panel
 * transparent, and getBackground reports that as alpha 0. The show, refresh and lookup methods
 * scan getComponents in order, and getXmlString saves the title, bounds, color and each child's
 * XML.
 */
package dksh.screen;

import dksh.guitool.AlphaColorChooser;
import dksh.util.Xml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ScreenPanel extends JPanel 
{
	public String title;
	public Color defaultColor;

	public ScreenPanel(String title, ScreenRectangle rect, Color backgroundColor) 
	{
		super(null, true);
		this.title = title;
		
		// Captured before setColor runs, so a later setColor(null) can restore this default.
		defaultColor = getBackground();
		setColor(backgroundColor);
		
		// Equal preferred, minimum and maximum sizes keep surrounding layouts from resizing the
		// panel; it stays hidden until showPanel is called.
		setPreferredSize(rect.getSize());
		setMinimumSize(rect.getSize());
		setMaximumSize(rect.getSize());
		setBounds(rect);
		setVisible(false);
		
		setFocusCycleRoot(false);
	}
	
	@Override
	public boolean isDoubleBuffered()
	{
		return true;
	}
	
	protected void showPanel()
	{
		refreshAll();
		setVisible(true);
	}
	
	protected void showPanel(boolean withAllObjects)
	{
		// Makes every child visible again, undoing showBlankPanel, before the refresh.
		if(withAllObjects)
    	{
    		Component[] cs = getComponents();
			for(int i=0 ; i<cs.length ; i++)
			{
				((JComponent)cs[i]).setVisible(true);
			}
    	}
		refreshAll();
		setVisible(true);
	}
	
	protected void showBlankPanel()
	{
		Component[] cs = getComponents();
		for(int i=0 ; i<cs.length ; i++)
		{
			((JComponent)cs[i]).setVisible(false);
		}
		setVisible(true);
	}
	
	protected boolean refreshObject(String objectName)
	{
		boolean result = false;
		
		Component[] cs = getComponents();
		// A child that is not a ScreenObject makes this cast throw ClassCastException; every child
		// with the name is refreshed, and true means at least one matched.
		for(int i=0 ; i<cs.length ; i++)
		{
			if(objectName.equals(((ScreenObject)cs[i]).getObjectName()))
			{
				((ScreenObject)cs[i]).refreshText();
				result = true;
			}
		}
		
		// Repaints the whole window when the panel is attached to one, otherwise only the panel.
		if(null != getTopLevelAncestor())
		{
			getTopLevelAncestor().repaint();
		}
		else
		{
			repaint();
		}
		
		return result;
	}
	
	protected void refreshAll()
	{
		setBorder(null);
		
		Component[] cs = getComponents();
		for(int i=0 ; i<cs.length ; i++)
		{
			((JComponent)cs[i]).setBorder(null);
			((ScreenObject)cs[i]).refreshText();
		}
		
		if(null != getTopLevelAncestor())
		{
			getTopLevelAncestor().repaint();
		}
		else
		{
			repaint();
		}
	}
	
	public String getTitle()
	{
		return title;
	}
	
	@Override
	public Color getBackground()
	{
		Color color = super.getBackground();
		
		// A transparent panel keeps its RGB but reports alpha 0, e.g. 200,10,10 becomes
		// 200,10,10,0, so the saved color carries the transparency.
		if(null != color && !isOpaque())
		{
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
		}
		
		return color;
	}
	
	public ScreenRectangle getRect()
	{
		return new ScreenRectangle(getBounds());
	}
	
	public void setColor(Color backgroundColor)
	{
		// Null means transparent: the background is not painted and the captured default color is
		// restored.
		if(null == backgroundColor)
		{
			setOpaque(false);
			setBackground(defaultColor);
		}
		else
		{
			setOpaque(true);
			setBackground(backgroundColor);
		}
		
		repaint();
	}
	
	protected String[] getObjectNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		
		Component[] cs = getComponents();
		for(int i=0 ; i<cs.length ; i++)
		{
			names.add((i+1) + ": " + ((ScreenObject)cs[i]).getObjectName());
		}
		
		String[] result = new String[names.size()];
		
		return names.toArray(result);
	}
	
	protected boolean setObjectVisible(String objectName, boolean show)
	{
		Component[] cs = getComponents();
		boolean result = false;
        for(int i=0 ; i<cs.length ; i++)
        {
            if(objectName.equals(((ScreenObject)cs[i]).getObjectName()))
            {
                cs[i].setVisible(show);
                result = true; 
            }
        }
        
        return result;
	}
	
	protected Dimension getObjectSize(String objectName)
	{
		Component[] cs = getComponents();
        for(int i=0 ; i<cs.length ; i++)
        {
            // Only the first match is returned; null means no child has that name.
            if(objectName.equals(((ScreenObject)cs[i]).getObjectName()))
            {
                return cs[i].getSize();
            }
        }
        
        return null;
	}
	
	protected JComponent getObject(String objectName)
	{
		Component[] cs = getComponents();
        for(int i=0 ; i<cs.length ; i++)
        {
            if(objectName.equals(((ScreenObject)cs[i]).getObjectName()))
            {
                return (JComponent)cs[i];
            }
        }
        
        return null;
	}
	
	protected void resetObject(int object)
	{
		// getComponent throws for an index outside the child count; the chosen object moves to
		// 0,0.
		Component cs = getComponent(object);
        cs.setLocation(0, 0);
	}
	
	protected String getXmlString()
	{
		String line = "\r\n\t\t\t";
		String xmlData = line;
		
		xmlData += Xml.add(getTitle(), "Title") + line;
		xmlData += Xml.add(getRect().toXmlString(), "PosSize") + line;
		xmlData += Xml.add(AlphaColorChooser.toXmlString(getBackground(), isOpaque()), "Color") + line;
		
		String panelObjects = line;
		int objCount = 1;
		
		Component[] cs = getComponents();
		// Children are written last to first, so Object1 is the last component, the one Swing
		// paints beneath the others.
		for(int i=cs.length-1 ; i>=0 ; i--)
		{
			panelObjects += "\t";
			String objdata = ((ScreenObject)cs[i]).getXmlString();
			panelObjects += Xml.add(objdata, "Object" + (objCount++)) + line;
		}
		
		xmlData += Xml.add(panelObjects, "PanelObjects") + "\r\n\t\t";
		
		return xmlData;
	}
}
