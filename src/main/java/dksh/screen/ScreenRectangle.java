/*
 * A Rectangle that reads and writes itself as "x,y,width,height".
 */
package dksh.screen;

import java.awt.Rectangle;

@SuppressWarnings("serial")
public class ScreenRectangle extends Rectangle 
{
	public ScreenRectangle(Rectangle rect)
	{
		super(rect);
	}
	
	public ScreenRectangle(String rectStr)
	{
		// Any text without exactly four comma-separated parts leaves 0,0,0,0.
		if(rectStr.contains(","))
		{
			String[] data = rectStr.split(",");
			if(data.length == 4)
			{
				x = Integer.parseInt(data[0]);
				y = Integer.parseInt(data[1]);
				width = Integer.parseInt(data[2]);
				height = Integer.parseInt(data[3]);
			}
		}
	}
	
	public void relativeTo(int oldX, int oldY, int newX, int newY)
	{
		// Scales with integer division, e.g. x 100 moved from width 800 to 1024 gives 128.
		x = x * newX / oldX;
		y = y * newY / oldY;
		width = width * newX / oldX;
		height = height * newY / oldY;
	}
	
	public String toXmlString()
	{
		return x+","+y+","+width+","+height;
	}
}
