package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * An integer field with up and down buttons that step the value within a range. The up and down
 * keys and the mouse wheel step it as well. Every change made through the buttons, the keys or
 * setValue sends an action event from the field (getField()), as pressing Enter in it does.
 */
public class JIntegerChooser extends JPanel implements ActionListener {

	private final JIntegerField field;
	private final BasicArrowButton up = new BasicArrowButton(SwingConstants.NORTH);
	private final BasicArrowButton down = new BasicArrowButton(SwingConstants.SOUTH);
	private final int step;


	/**
	 * @param value
	 *            starting value
	 * @param min
	 *            minimum value
	 * @param max
	 *            maximum value
	 * @param step
	 *            change made by one press of a button
	 */
	public JIntegerChooser(int value, int min, int max, int step) {
		super(new BorderLayout(0, 0));
		this.step = step;
		field = new JIntegerField(value, min, max);
		// Width follows the digits of max, kept between 3 and 10 columns; e.g. max 65535 gives 5.
		field.setColumns(Math.max(3, Math.min(10, String.valueOf(max).length())));
		add(field, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new GridLayout(2, 1, 0, 0));
		up.setFocusable(false);
		down.setFocusable(false);
		up.addActionListener(this);
		down.addActionListener(this);
		buttons.add(up);
		buttons.add(down);
		add(buttons, BorderLayout.EAST);

		field.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_UP) {
					// Key steps also send an action event, through setValue.
					stepValue(1);
				} else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
					stepValue(-1);
				}
			}
		});
		field.addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				// Turning the wheel up gives a negative rotation, so the sign is flipped to step
				// up. A disabled field is not stepped.
				if (field.isEnabled())
					stepValue(-mwe.getWheelRotation());
			}
		});
	}


	/**
	 * Moves the value by the given number of steps, kept within the range.
	 */
	private void stepValue(int steps) {
		// Worked in long so value + steps × step can't overflow int before fit() clamps it to the
		// range.
		setValue(field.fit((long) getValue() + (long) steps * step));
	}


	@Override
	public void actionPerformed(ActionEvent ae) {
		// A disabled chooser ignores presses of its buttons.
		if (!isEnabled())
			return;
		if (ae.getSource() == up)
			stepValue(1);
		else if (ae.getSource() == down)
			stepValue(-1);
	}


	/**
	 * @return the value, kept within the range
	 */
	public int getValue() {
		return field.getValue();
	}


	/**
	 * Sets the value (kept within the range) and sends an action event from the field.
	 */
	public void setValue(int value) {
		field.setValue(value);
		// Sent on every call, even when the value was already at the limit and did not change.
		field.postActionEvent();
	}


	/**
	 * Sets the value (kept within the range) without sending any event.
	 */
	public void setValueWithoutEvent(int value) {
		field.setValue(value);
	}


	/**
	 * @return the text field holding the value
	 */
	public JIntegerField getField() {
		return field;
	}


	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		field.setEnabled(enabled);
		up.setEnabled(enabled);
		down.setEnabled(enabled);
	}


	/**
	 * Focus goes to the field, so its focus listeners are the chooser's.
	 */
	@Override
	public synchronized void addFocusListener(FocusListener l) {
		// field is null while the superclass constructor runs; such early calls go to the panel
		// itself.
		if (null == field)
			super.addFocusListener(l);
		else
			field.addFocusListener(l);
	}


	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// field is null while the superclass constructor runs, so only the panel gets the text
		// then.
		if (null != field)
			field.setToolTipText(text);
	}
}
