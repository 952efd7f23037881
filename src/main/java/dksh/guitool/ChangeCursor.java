package dksh.guitool;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 *  改变鼠标的样式
 */
public class ChangeCursor
{
	private static Robot robot;
	
	/**
	 * 让鼠标移动到指定坐标上
	 * @param x 指定点x坐标
	 * @param y 指定点y坐标
	 */
	public static void location(int x, int y)
	{
		try
		{
			// The Robot is created lazily once and reused; any failure, such as a headless
			// environment, is swallowed and the mouse is not moved.
			if( null == robot )
				robot = new Robot();
			
			robot.mouseMove(x, y);
		}
		catch(Exception e){}
	}
	
	/**
	 * 空白（隐藏）鼠标样式
	 * @param c 欲设置鼠标的组件
	 */
	public static void blank(Component c)
	{
		// A fresh ARGB image is fully transparent, so the custom cursor draws nothing.
		BufferedImage cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

		// Create a new blank cursor.
		Cursor blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(
		cursorImg, new Point(0, 0), "blank cursor");

		c.setCursor(blankCursor);
	}
	
	/**
	 * 正常箭头样式 Cursor.DEFAULT_CURSOR = 0
	 * @param c 欲设置鼠标的组件
	 */
	public static void normal(Component c)
	{
		c.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * 忙等待样式 Cursor.WAIT_CURSOR = 3
	 * @param c 欲设置鼠标的组件
	 */
	public static void busy(Component c)
	{
		c.setCursor(new Cursor(Cursor.WAIT_CURSOR));
	}
	
	/**
	 * 手形样式 Cursor.HAND_CURSOR = 12
	 * @param c 欲设置鼠标的组件
	 */
	public static void hand(Component c)
	{
		c.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}
	
	/**
	 * 移动样式 Cursor.MOVE_CURSOR = 13
	 * @param c 欲设置鼠标的组件
	 */
	public static void move(Component c)
	{
		c.setCursor(new Cursor(Cursor.MOVE_CURSOR));
	}
	
	/**
	 * 十字样式 Cursor.CROSSHAIR_CURSOR = 1
	 * @param c 欲设置鼠标的组件
	 */
	public static void cross(Component c)
	{
		c.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
	}
	
	/**
	 * 上下 Cursor.S_RESIZE_CURSOR = 8
	 * @param c 欲设置鼠标的组件
	 */
	public static void vertAdjust(Component c)
	{
		c.setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
	}
}
