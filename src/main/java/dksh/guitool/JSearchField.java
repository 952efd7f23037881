package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A search box: a text field with a search button, and a label under them for the result of the
 * search. Each change of the text is passed to the listeners on a new thread, in order; the button and
 * Enter in the field are passed as searchButtonPressed.
 */
public class JSearchField extends JPanel implements ActionListener, DocumentListener {

	private final JTextField field = new JTextField();
	private final JButton button;
	private final JLabel label = new JLabel(" ");
	private final ArrayList<SearchListener> listeners = new ArrayList<SearchListener>();
	private Thread lastChange;


	/**
	 * @param iconPath
	 *            image file of the search button; the button says "Search" when the image cannot
	 *            be read
	 */
	public JSearchField(String iconPath) {
		super(new BorderLayout(2, 2));
		setOpaque(false);

		ImageIcon icon = new ImageIcon(iconPath);
		// An image that cannot be loaded reports a width of -1.
		if (icon.getIconWidth() > 0) {
			button = new JButton(icon);
		} else {
			button = new JButton("Search");
		}
		button.setMargin(new Insets(1, 3, 1, 3));
		// The button takes no focus, so clicking it leaves the caret in the field.
		button.setFocusable(false);
		button.addActionListener(this);
		field.addActionListener(this);
		field.getDocument().addDocumentListener(this);

		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		add(label, BorderLayout.SOUTH);
	}


	public JTextField getField() {
		return field;
	}


	/**
	 * @return the label that shows the search result
	 */
	public JLabel getLabel() {
		return label;
	}


	public void setSearchResult(String result) {
		label.setText(result);
	}


	public synchronized void addSearchListener(SearchListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}


	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The JPanel constructor calls setFont while the fields are still unset, so null must be
		// handled.
		if (null != field) {
			field.setFont(font);
			label.setFont(font);
		}
	}


	@Override
	public void actionPerformed(ActionEvent ae) {
		ArrayList<SearchListener> copy;
		synchronized (this) {
			// Listeners are called on a copy, so one may be added while others are being notified.
			copy = new ArrayList<SearchListener>(listeners);
		}
		for (SearchListener listener : copy) {
			listener.searchButtonPressed(ae);
		}
	}


	/**
	 * Each change gets its own thread, which first waits for the thread of the change before, so
	 * the listeners see the changes in the order they were made.
	 */
	private void textChanged() {
		// The text is read now, so each thread reports the text as it was at its own change.
		final String text = field.getText();
		final ArrayList<SearchListener> copy;
		synchronized (this) {
			copy = new ArrayList<SearchListener>(listeners);
		}
		final Thread previous = lastChange;
		lastChange = new Thread("Search Field Thread") {
			@Override
			public void run() {
				try {
					if (null != previous) {
						// Joining the previous thread chains the threads, so the listeners run for
						// one change at a time.
						previous.join();
					}
				} catch (InterruptedException e) {
					// An interrupted thread skips its change. The next thread's join then returns,
					// so the chain goes on.
					return;
				}
				for (SearchListener listener : copy) {
					listener.searchValueChanged(text);
				}
			}
		};
		lastChange.start();
	}


	@Override
	public void insertUpdate(DocumentEvent de) {
		textChanged();
	}


	@Override
	public void removeUpdate(DocumentEvent de) {
		textChanged();
	}


	@Override
	public void changedUpdate(DocumentEvent de) {
	}
}
