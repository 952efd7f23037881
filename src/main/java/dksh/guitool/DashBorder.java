/*
 * A LineBorder subclass that draws each side as a dashed or solid line in its line color. Each
 * side has its own dash length and its own offset inward from the painted area's edge. The
 * constructors only set these two groups of fields, and paintBorder reads them on every paint, so
 * setter changes show at the next repaint.
 */
package dksh.guitool;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.LineBorder;

/** 
 * 虚线边框（每一边虚线大小、空格大小都可以自己设定）
 */ 
public class DashBorder extends LineBorder
{
	/**
	 * This is the dash length in pixels for each side, and the gap after each dash is the same
	 * length. A value of 0 draws that side as one solid line.
	 */
	protected int dashSizeTop = 0;
	protected int dashSizeLeft = 0;
	protected int dashSizeBottom = 0;
	protected int dashSizeRight = 0;
	
	/**
	 * These are the offsets of each line from the painted area's edges. They do not change the
	 * insets LineBorder reports, which stay at its thickness.
	 */
	protected int bottom = 0;
	protected int left = 0;
	protected int right = 0;
	protected int top = 0;
	
	public DashBorder(Color color, int dashSize)
	{
		super(color);
		setDashSize(dashSize);
	}
	
	public DashBorder(Color color, int dashSizeTop, int dashSizeLeft, int dashSizeBottom, int dashSizeRight)
	{
		super(color);
		setDashSize(dashSizeTop, dashSizeLeft, dashSizeBottom, dashSizeRight);
	}
	
	public DashBorder(Color color, int dashSize, int top, int left, int bottom, int right)
	{
		super(color);
		setDashSize(dashSize);
		setInsets(top, left, bottom, right);
	}
	
	public DashBorder(Color color, int dashSizeTop, int dashSizeLeft, int dashSizeBottom, int dashSizeRight, 
			int top, int left, int bottom, int right)
	{
		super(color);
		setDashSize(dashSizeTop, dashSizeLeft, dashSizeBottom, dashSizeRight);
		setInsets(top, left, bottom, right);
	}
	
	public void setDashSize(int dashSize)
	{
		dashSizeTop = dashSize;
		dashSizeLeft = dashSize;
		dashSizeBottom = dashSize;
		dashSizeRight = dashSize;
	}
	
	public void setDashSize(int dashSizeTop, int dashSizeLeft, int dashSizeBottom, int dashSizeRight)
	{
		this.dashSizeTop = dashSizeTop;
		this.dashSizeLeft = dashSizeLeft;
		this.dashSizeBottom = dashSizeBottom;
		this.dashSizeRight = dashSizeRight;
	}
	
	/**
	 * The array is in top, left, bottom, right order, the same order the setters take. A new array
	 * is returned each call, so editing it changes nothing.
	 */
	public int[] getDashSize()
	{
		return new int[]{dashSizeTop, dashSizeLeft, dashSizeBottom, dashSizeRight};
	}
	
	public void setInsets(int top, int left, int bottom, int right)
	{
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
	
	public int[] getInsets()
	{
		return new int[]{top, left, bottom, right};
	}
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(lineColor);
		if( dashSizeTop != 0 )
		{
			//top
			for(int i = left; i < width-right; i+=dashSizeTop, i+=dashSizeTop )
		    {
		        g.drawLine(i, 0+top, i+dashSizeTop-1, 0+top);
		    }
		}
		else
		{
			//top
			g.drawLine(left, 0+top, width-right-1, 0+top);
		}
		
		if( dashSizeBottom != 0 )
		{
		    //bottom
			for(int i = width-1-right; i >= left; i-=dashSizeBottom, i-=dashSizeBottom)
		    {
		        g.drawLine(i, height-1-bottom, i-dashSizeBottom+1, height-1-bottom);
		    }
		}
		else
		{
			//bottom
			g.drawLine(width-right-1, height-1-bottom, left, height-1-bottom);
		}
		
		if( dashSizeRight != 0 )
		{
		    //right
			for(int i = top; i < height-bottom; i+=dashSizeRight, i+=dashSizeRight)
		    {
		        g.drawLine(width-1-right, i, width-1-right, i+dashSizeRight-1);
		    }
		}
		else
		{
			//right
			g.drawLine(width-1-right, top, width-1-right, height-1-bottom);
		}
		
		if( dashSizeLeft != 0 )
		{
		    //left
			for(int i = height-1-bottom; i >= top; i-=dashSizeLeft, i-=dashSizeLeft)
		    {
		        g.drawLine(0+left, i, 0+left, i-dashSizeLeft+1);
		    }
		}
		else
		{
			//left
			g.drawLine(left, height-1-bottom, left, top);
		}
	}
	
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		JLabel label = new JLabel(" DashBorder ");
		label.setBorder(new DashBorder(Color.GRAY, 5));
		
		JLabel label2 = new JLabel(" DashBorder ");
		// Dash size 1 gives one-pixel dots on every second pixel. The -1 offsets put the top, left
		// and right lines one pixel outside the area, and the bottom line sits on its last row.
		label2.setBorder(new DashBorder(Color.RED, 1, -1, -1, 0, -1));
		
		JFrame jf = new JFrame("DashBorder");
		
		jf.setLayout(new FlowLayout());
		jf.add(label);
		jf.add(label2);
		jf.setSize(300, 200);
		
		jf.setLocationRelativeTo(null);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.setVisible(true);
	}
}
