/*
 * Static helpers that wrap a component in a new non-opaque JPanel and give that panel a titled,
 * underline or empty border. Before wrapping, a JComboBox gets comboboxBorder when
 * addEmptyBorderForCombobox is set. The public static flags are shared by every call and read at
 * call time, so changing them affects only panels built afterwards. The BorderLayout variants
 * stretch the component to fill the panel. The FlowLayout variants keep it at its preferred size,
 * and some force a width or height on the caller's component first.
 */
package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class BorderTool
{
	/**
	 * When true, each titled helper builds its TitledBorder on an anonymous LineBorder that draws
	 * one rounded outline in its line color instead of the default frame.
	 */
	public static boolean useCustomTitledBorder = false;
	
	/**
	 * Together with comboboxBorder, this decides whether a JComboBox passed to any helper has its
	 * own border replaced before it is wrapped.
	 */
	public static boolean addEmptyBorderForCombobox = true;
	/**
	 * The default is a zero-width EmptyBorder, so a combo box given this border takes no border
	 * space and paints no outline of its own.
	 */
	public static Border comboboxBorder = new EmptyBorder(0,0,0,0);
	
	/**
	 * 为一个组件添加带标题的边框，保持与JComboBox一样的高度
	 */
	public static JPanel addTitledBorder(JComponent jc, String title)
	{
		// This changes the caller's component, and the border stays on it even if it is later
		// removed from the returned panel.
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		// With BorderLayout CENTER the component fills the panel's whole inner area, unlike the
		// FlowLayout variants below.
		JPanel panel =  new JPanel(new BorderLayout(0,0));
		panel.setOpaque(false);
		panel.add(jc, BorderLayout.CENTER);
		
		if( !useCustomTitledBorder )
			panel.setBorder(new TitledBorder(title));
		else
			panel.setBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
			{
				// Thickness 2 still gives the border 2-pixel insets on each side, while this
				// override draws only a one-pixel outline. The -1 keeps the right and bottom edges
				// inside the width-by-height area, and 10 is the corner arc width and height.
				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{
					g.setColor(getLineColor());
					g.drawRoundRect(x, y, width-1, height-1, 10, 10);
				}
			}, 
			title));
		
		return panel;
	}
	
	/**
	 * 为一个组件添加带标题的边框，保持与JComboBox一样的高度
	 * @param outerEmpty 是否带外部空白，默认是外部白边，如果不是就在中间添加白边
	 * @param top 顶宽
	 * @param left 左宽
	 * @param down 底宽
	 * @param right 右宽
	 */
	public static JPanel addTitledBorder(JComponent jc, String title, boolean outerEmpty, int top, int left, int down, int right)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		// For example, top 5 and left 10 give a 5-pixel top gap and a 10-pixel left gap.
		EmptyBorder emptyBorder = new EmptyBorder(top, left, down, right);
		
		JPanel panel =  new JPanel(new BorderLayout(0,0));
		panel.setOpaque(false);
		panel.add(jc, BorderLayout.CENTER);
		
		// CompoundBorder paints its first border outside its second. With outerEmpty the empty gap
		// surrounds the titled frame; otherwise it sits between the frame and the component.
		if( outerEmpty )
		{
			if( !useCustomTitledBorder )
			{
				CompoundBorder compound = new CompoundBorder(emptyBorder, new TitledBorder(title));
				panel.setBorder(compound);
			}
			else
			{
				CompoundBorder compound = new CompoundBorder(emptyBorder, new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
					{
						g.setColor(getLineColor());
						g.drawRoundRect(x, y, width-1, height-1, 10, 10);
					}
				}, 
				title));
				panel.setBorder(compound);
			}
		}
		else
		{
			if( !useCustomTitledBorder )
			{
				CompoundBorder compound = new CompoundBorder(new TitledBorder(title), emptyBorder);
				panel.setBorder(compound);
			}
			else
			{
				// This is the same rounded outline as above, placed outside the padding so the gap
				// lies inside the frame.
				CompoundBorder compound = new CompoundBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
					{
						g.setColor(getLineColor());
						g.drawRoundRect(x, y, width-1, height-1, 10, 10);
					}
				}, 
				title), 
				emptyBorder);
				panel.setBorder(compound);
			}
		}
		
		return panel;
	}
	
	/**
	 * FlowLayout with zero gaps keeps the component centred at its preferred size instead of
	 * stretching it, so the panel may be wider than the component.
	 */
	public static JPanel addTitledBorderFixed(JComponent jc, String title)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		panel.add(jc);
		
		if( !useCustomTitledBorder )
			panel.setBorder(new TitledBorder(title));
		else
			panel.setBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
			{
				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{
					g.setColor(getLineColor());
					g.drawRoundRect(x, y, width-1, height-1, 10, 10);
				}
			}, title));
		
		return panel;
	}
	
	public static JPanel addTitledBorderFixed(JComponent jc, String title, int width)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		// Only the width is forced, and the height comes from the current preferred size. For
		// example, width 120 on a combo box preferring 24 pixels high gives 120 by 24. Later font
		// or content changes no longer alter this fixed size.
		jc.setPreferredSize(new Dimension(width, jc.getPreferredSize().height));
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		panel.add(jc);
		
		if( !useCustomTitledBorder )
			panel.setBorder(new TitledBorder(title));
		else
			panel.setBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
			{
				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{
					g.setColor(getLineColor());
					g.drawRoundRect(x, y, width-1, height-1, 10, 10);
				}
			}, title));
		
		return panel;
	}
	
	public static JPanel addTitledBorderFixed(JComponent jc, String title, int width, int height)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		// Both dimensions are fixed whatever the content, which can clip the component's text.
		jc.setPreferredSize(new Dimension(width, height));
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		panel.add(jc);
		
		if( !useCustomTitledBorder )
			panel.setBorder(new TitledBorder(title));
		else
			panel.setBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
			{
				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{
					g.setColor(getLineColor());
					g.drawRoundRect(x, y, width-1, height-1, 10, 10);
				}
			}, title));
		
		return panel;
	}
	
	public static JPanel addTitledBorderDummy(JComponent jc)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		JPanel panel =  new JPanel(new BorderLayout(0,0));
		panel.setOpaque(false);
		panel.add(jc, BorderLayout.CENTER);
		
		// A null title gives the default TitledBorder no caption. The custom branch instead uses a
		// one-space title with an empty paintBorder, so the caption row and 2-pixel insets are
		// kept but nothing is drawn.
		String title = null;
		
		if( !useCustomTitledBorder )
			panel.setBorder(new TitledBorder(title));
		else
			panel.setBorder(new TitledBorder(new LineBorder(Color.LIGHT_GRAY,2,true)
			{
				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
				{
				}
			}, " "));
		
		return panel;
	}
	
	/**
	 * 只有底部有下划线的边框
	 */
	public static JPanel addUnderLineBorder(JComponent jc, Color color)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		JPanel panel =  new JPanel(new BorderLayout(0,0));
		panel.setOpaque(false);
		panel.add(jc, BorderLayout.CENTER);
		
		// Here the title flag is not consulted; only the combo-box flags above apply.
		panel.setBorder(new UnderLineBorder(color));
		
		return panel;
	}
	
	/**
	 * 只有底部有下划线的边框
	 */
	public static JPanel addUnderLineBorderFixed(JComponent jc, Color color, int width)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		// As in addTitledBorderFixed, only the width is forced and the preferred height is kept.
		jc.setPreferredSize(new Dimension(width, jc.getPreferredSize().height));
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		panel.add(jc);
		
		panel.setBorder(new UnderLineBorder(color));
		
		return panel;
	}
	
	public static JPanel addEmptyBorder(JComponent jc, int width, int height, int top, int left, int down, int right)
	{
		// The inner panel holds the margin around the fixed-size component. The outer FlowLayout
		// panel keeps that inner panel at its preferred size, so a parent layout cannot stretch
		// the margin.
		JPanel panel1 = getFixedSizeItem(jc, width, height);
        panel1.setOpaque(false);
        panel1.setBorder(new EmptyBorder(top, left, down, right));
        
        JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
        panel.setOpaque(false);
        panel.add(panel1);
        
        return panel;
	}
	
	public static JPanel addEmptyBorder(JComponent jc, int top, int left, int down, int right)
	{
		// The nesting is the same as above, but the component keeps its own preferred size.
		JPanel panel1 = getFixedSizeItem(jc);
        panel1.setOpaque(false);
        panel1.setBorder(new EmptyBorder(top, left, down, right));
        
        JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
        panel.setOpaque(false);
        panel.add(panel1);
        
        return panel;
	}
	
	public static JPanel getFixedSizeItem(JComponent jc, int width)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		jc.setPreferredSize(new Dimension(width, jc.getPreferredSize().height));
		panel.add(jc);
		
		return panel;
	}
	
	public static JPanel getFixedSizeItem(JComponent jc, int width, int height)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		jc.setPreferredSize(new Dimension(width, height));
		panel.add(jc);
		
		return panel;
	}
	
	/**
	 * This only wraps the component; its preferred size is untouched, and the FlowLayout just
	 * stops it being stretched.
	 */
	public static JPanel getFixedSizeItem(JComponent jc)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		JPanel panel =  new JPanel(new FlowLayout(FlowLayout.CENTER,0,0));
		panel.setOpaque(false);
		panel.add(jc);
		
		return panel;
	}
	
	/**
	 * It returns the same instance so it can be used inline, with the combo border applied when
	 * the flags allow.
	 */
	public static JComponent addComboBoxBorder(JComponent jc)
	{
		if( jc instanceof JComboBox && addEmptyBorderForCombobox )
			jc.setBorder(comboboxBorder);
		
		return jc;
	}
}
