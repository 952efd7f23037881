/*
 * Builds one row of the panel list: the panel's name over four small buttons that show, hide, or
 * move that panel forward or backward. Each click is passed, with the label text as the panel
 * name, to the layout reached through the owning list's factory and its action.
 */
package dksh.screen.factory;

import dksh.guitool.LookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

@SuppressWarnings("serial")
public class ScreenFactortListPanel extends JPanel implements ActionListener
{
	private final ScreenFactoryList list;
	JLabel panelname;
	JButton show;
	JButton hide;
	JButton forward;
	JButton backward;
	
	public ScreenFactortListPanel(ScreenFactoryList list, String panelname)
	{
		this.list = list;
		this.panelname = new JLabel(panelname);
		
		show = new JButton("S");
		show.setToolTipText("Show Panel");
		hide = new JButton("H");
		hide.setToolTipText("Hide Panel");
		forward = new JButton("F");
		forward.setToolTipText("Move Forward");
		backward = new JButton("B");
		backward.setToolTipText("Move Backward");
		
		// The three other buttons reuse this 9-point font.
		show.setFont(new Font(show.getFont().getName(), show.getFont().getStyle(), 9));
		hide.setFont(show.getFont());
		forward.setFont(show.getFont());
		backward.setFont(show.getFont());
		
		forward.setFocusable(false);
		backward.setFocusable(false);
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(show);
		buttonPanel.add(hide);
		buttonPanel.add(forward);
		buttonPanel.add(backward);
		
		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.add(this.panelname);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(namePanel);
		add(buttonPanel);
		
		setAlignmentX(0.5f);
		setBorder(new LineBorder(Color.LIGHT_GRAY, 1, true));
		// Fixes the width at 200 while keeping the height the box layout already computed for the
		// name and button rows.
		setPreferredSize(new Dimension(200, (int)getPreferredSize().getHeight()));
		
		show.addActionListener(this);
		hide.addActionListener(this);
		forward.addActionListener(this);
		backward.addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		// Clicks do nothing until a layout is loaded.
		if(null != list.factory.action.layout)
		{
			if(hide.equals(ae.getSource()))
			{
				list.factory.action.layout.hidePanel(panelname.getText());
			}
			else if(show.equals(ae.getSource()))
			{
				list.factory.action.layout.showPanel(panelname.getText());
				// Show also calls selectPanel on the same name.
				list.factory.action.layout.selectPanel(panelname.getText());
			}
			else if(forward.equals(ae.getSource()))
			{
				list.factory.action.layout.moveForwardPanel(panelname.getText());
				// Reordering changes the layout's panel order, so the list rebuilds every row,
				// this one included.
				list.refreshPanels();
			}
			else if(backward.equals(ae.getSource()))
			{
				list.factory.action.layout.moveBackwardPanel(panelname.getText());
				list.refreshPanels();
			}
		}
	}
	
	/**
	 * Shows a lone row in a frame, with no list attached.
	 */
	public static void main(String[] args) 
	{
		LookAndFeel.setDefault();
		
		JFrame frame = new JFrame();
		frame.add(new ScreenFactortListPanel(null, "Test"));
		frame.pack();
		frame.setVisible(true);
	}
}
