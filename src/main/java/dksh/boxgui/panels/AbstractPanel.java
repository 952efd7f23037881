/*
 * Base class for content panels: a transparent BorderLayout panel with a 10-pixel border whose
 * background press hides the PBackPane popup. Subclasses build an optional title bar (showTitle),
 * title buttons (addTitleBarButton), an optional scroll pane (showScroll) and swap their main
 * content with setPanel. Content goes into the scroll pane if one exists, else into
 * defaultLayoutPanel, else directly into this panel, so the order of these calls decides where it
 * ends up. addTitleBarButton needs showTitle first, because showTitle creates the button row.
 */
package dksh.boxgui.panels;

import dksh.boxgui.elements.PActionEvent;
import dksh.boxgui.elements.PActionListener;
import dksh.boxgui.elements.PBackPane;
import dksh.boxgui.elements.PDock;
import dksh.boxgui.elements.PDockButton;
import dksh.boxgui.elements.PFunction;
import dksh.boxgui.elements.PFunctionPanel;
import dksh.boxgui.elements.PVars;
import dksh.guitool.ImageTool;
import dksh.guitool.JImageButton;
import dksh.guitool.UnderLineBorder;
import dksh.sound.MainSound;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public abstract class AbstractPanel extends JPanel implements PFunctionPanel, PActionListener, ActionListener, MouseListener {
	/**
	 * Created in every instance; getTaskDock returns it unless customDock has been set.
	 */
	protected final PDock dock;
	protected PDock customDock = null;
	protected PBackPane backPane;
	
	protected JPanel titlePanel;
	protected boolean titlePanelShowClock = false;
	protected JPanel titleButtonPanel;
	protected final ArrayList<JButton> titleButtons = new ArrayList<JButton>();
	
	protected JLabel editorTitle;
	protected JPanel defaultLayoutPanel;
	protected JComponent customPanel; // basic panel
	protected JScrollPane scrollPane;
	public AbstractPanel() {
		super(new BorderLayout(10, 0));
		setOpaque(false);
		setBorder(new EmptyBorder(10, 10, 10, 10));
		this.addMouseListener(this);
		dock = new PDock(backPane);
	}
	public AbstractPanel(PBackPane backPane) {
		this();
		this.backPane = backPane;
		// Only this constructor adds the left menu dock button, so subclasses that call super()
		// get none.
		backPane.addLeftDockButton(dock, new PDockButton(PFunction.MENU, null));
	}
	/**
	 * Replaces only the width, with the reference width for WEST or EAST, and keeps the current
	 * preferred height; other positions leave the component unchanged.
	 */
	protected void setPreferredSize(Component component, String ypos) {
		if (BorderLayout.WEST.equals(ypos))
			component.setPreferredSize(new Dimension(PVars.PANEL_WEST_REFERENCE_WIDTH, (int)component.getPreferredSize().getHeight()));
		else if (BorderLayout.EAST.equals(ypos))
			component.setPreferredSize(new Dimension(PVars.PANEL_EAST_REFERENCE_WIDTH, (int)component.getPreferredSize().getHeight()));
	}
	
	public PDock getTaskDock() {
		if (null != customDock) return customDock;
		return dock;
	}
	/**
	 * Returns true to allow closing; subclasses that hold resources override it.
	 */
	public boolean close() {
		return true;
	}
	/**
	 * Plays nothing when sound is disabled.
	 */
	protected void sound(boolean ok) {
		if (ok && PVars.SOUND_ENABLE) MainSound.ok();
		else if (!ok && PVars.SOUND_ENABLE) MainSound.cancel();
	}
	public void pActionPerformed(PActionEvent pae) {}
	public void actionPerformed(ActionEvent ae) {
		if (titleButtons.contains(ae.getSource())) {
			if (((JButton)ae.getSource()).getToolTipText().equals("")) {
			}
		}
	}
	public void panelSwitching(){}
	public void panelSwitched(){}
	
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	public void mousePressed(MouseEvent me) {
		PBackPane.hidePopup();
	}
	public void mouseReleased(MouseEvent me) {}
	public void mouseClicked(MouseEvent me) {}
	public void getFocus() {}
	
	/**
	 * The old component is removed from the container chosen by the current
	 * scrollPane/defaultLayoutPanel state, then the new one goes into the container chosen the
	 * same way; passing null just clears the content.
	 */
	protected void setPanel(JComponent panel) {
		if (null != customPanel) {
			if (null != scrollPane) scrollPane.setViewportView(null);
			else if (null != defaultLayoutPanel) defaultLayoutPanel.remove(customPanel);
			else remove(customPanel);
		}
		customPanel = panel;
		if (null != customPanel) {
			if (null != scrollPane) scrollPane.setViewportView(customPanel);
			else if (null != defaultLayoutPanel) defaultLayoutPanel.add(customPanel, BorderLayout.CENTER);
			else add(customPanel, BorderLayout.CENTER);
		}
		validate();
		repaint();
	}
	protected void setTitleEnabled(boolean enable) {
		// Does nothing until showTitle has built the title panel; showTitle also creates
		// defaultLayoutPanel, which this method then relies on.
		if (null == titlePanel) return;
		if (enable && !defaultLayoutPanel.equals(titlePanel.getParent())) defaultLayoutPanel.add(titlePanel, BorderLayout.NORTH);
		else if (!enable && defaultLayoutPanel.equals(titlePanel.getParent())) defaultLayoutPanel.remove(titlePanel);
	}
	protected void showTitle(String title) {
		// Four cases: null title with no label does nothing, null title with an existing panel
		// removes it, an existing label is updated and shown again, otherwise the title bar is
		// built.
		if (null == title && null == editorTitle) return; // default
		if (null == title && null != titlePanel) {
			defaultLayoutPanel.remove(titlePanel);
			return;
		} // hide
		
		if (null != editorTitle) { // modify
			// The leading space pads the text away from the left edge; a null title is passed to
			// setText as null.
			if (null != title) title = " " + title;
			editorTitle.setText(title);
			setTitleEnabled(true);
			validate();
			repaint();
			return;
		}
		
		editorTitle = new JLabel(" " + title);
		editorTitle.setFont(PVars.PANEL_TITLE_FONT);
		editorTitle.setForeground(PVars.PANEL_TITLE_COLOR);
		
		titleButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
		titleButtonPanel.setOpaque(false);
		titlePanel = new JPanel(new BorderLayout());
		// While the pointer is over the title panel, backPane.drawClockOnThis points at it; on
		// exit it is cleared and the panel repainted.
		titlePanel.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {
				backPane.drawClockOnThis = titlePanel;
			}
			public void mouseExited(MouseEvent e) {
				backPane.drawClockOnThis = null;
				titlePanel.repaint();
			}
		});
		titlePanel.setOpaque(false);
		titlePanel.setBorder(new UnderLineBorder(PVars.PANEL_UNDERLINE_COLOR));
		titlePanel.add(editorTitle, BorderLayout.CENTER);
		titlePanel.add(titleButtonPanel, BorderLayout.EAST);
		// Created here only if showScroll has not already made it.
		if (null == defaultLayoutPanel) {
			defaultLayoutPanel = new JPanel(new BorderLayout());
			defaultLayoutPanel.setOpaque(false);
			add(defaultLayoutPanel, BorderLayout.CENTER);
		}
		defaultLayoutPanel.add(titlePanel, BorderLayout.NORTH);
		validate();
		repaint();
	}
	protected JImageButton addTitleBarButton(String imagePath, String tip) {
		// Returns null before showTitle has run or when loading the icon or building the button
		// throws.
		if (null == titleButtonPanel) return null;
		try {
			JImageButton imgBtn = new JImageButton(null, ImageTool.getImageIcon(imagePath, 0, 0));
			imgBtn.setToolTipText(tip);
			imgBtn.setFocusable(false);
			imgBtn.setAlignmentY(Component.BOTTOM_ALIGNMENT);
			imgBtn.addActionListener(this);
			titleButtons.add(imgBtn);
			titleButtonPanel.add(imgBtn);
			// Top inset = title label height − button height − 3, bottom 3, which aligns the
			// button's bottom with the label's; e.g. a 30-pixel label and a 20-pixel button give a
			// top inset of 7.
			titleButtonPanel.setBorder(new EmptyBorder(editorTitle.getPreferredSize().height - imgBtn.getPreferredSize().height -3, 0, 3, 10));
			return imgBtn;
		} catch (Exception ex) {
			return null;
		}
	}
	
	protected void showScroll() {
		// Runs once; later calls return at once.
		if (null != scrollPane) return;
		if (null != customPanel) remove(customPanel);
		if (null == defaultLayoutPanel) {
			defaultLayoutPanel = new JPanel(new BorderLayout());
			defaultLayoutPanel.setOpaque(false);
			add(defaultLayoutPanel, BorderLayout.CENTER);
		}
		// customPanel may be null here, leaving the viewport empty until setPanel fills it.
		scrollPane = new JScrollPane(customPanel);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				if (scrollPane.getVerticalScrollBar().isVisible()) {
					JScrollBar bar = scrollPane.getVerticalScrollBar();
					// Each wheel notch moves 20 pixels minus 1, e.g. value 100 with rotation 1
					// becomes 119, with −1 becomes 79; with no vertical bar visible, the
					// horizontal bar moves by 30 instead.
					bar.setValue(bar.getValue() + 20 * mwe.getWheelRotation() -1);
				}
				else {
					JScrollBar bar = scrollPane.getHorizontalScrollBar();
					bar.setValue(bar.getValue() + 30 * mwe.getWheelRotation() -1);
				}
			}
		});
		scrollPane.setOpaque(false);
		scrollPane.setFocusable(false);
		defaultLayoutPanel.add(scrollPane, BorderLayout.CENTER);
		validate();
		repaint();
	}
}
