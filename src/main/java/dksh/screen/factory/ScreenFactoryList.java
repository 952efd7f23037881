/*
 * Lists one ScreenFactortListPanel row per panel name from the current layout, and records the row
 * height used for wheel scrolling.
 */
package dksh.screen.factory;

import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class ScreenFactoryList extends JPanel 
{
	ScreenFactory factory;
	int size = 0;
	int eachHeight = 1;
	
	public ScreenFactoryList(ScreenFactory factory)
	{
		this.factory = factory;
		setLayout(new FlowLayout(FlowLayout.LEADING));
	}
	
	public void refreshPanels()
	{
		close();
		
		String[] names = factory.action.layout.getPanelNames();
		size = names.length;
		int ysize = 5;
		// eachHeight ends as the smallest row height plus the 5-pixel gap, e.g. 63 for 58-pixel
		// rows; with no panels it stays 999.
		eachHeight = 999;
		for(int i=0 ; i<names.length ; i++)
		{
			ScreenFactortListPanel newPanel = new ScreenFactortListPanel(ScreenFactoryList.this, names[i]);
			add(newPanel);
			ysize += newPanel.getPreferredSize().getHeight() + 5;
			
			if(newPanel.getPreferredSize().getHeight() + 5 < eachHeight)
			{
				eachHeight = (int)newPanel.getPreferredSize().getHeight() + 5;
			}
		}
		
		// Height is 5 plus each row and its gap.
		setPreferredSize(new Dimension(50, ysize));
		
		//Refresh
		validate();
		repaint();
	}
	
	public void close()
	{
		removeAll();
		
		//Refresh
		validate();
		repaint();
	}
}
