package dksh.guitool;

import java.awt.event.ActionEvent;

/**
 * Listener of a JSearchField.
 */
public interface SearchListener {

	/**
	 * The text of the search field changed. Called on a new thread for each change, so a search
	 * may take its time without holding up typing.
	 */
	public void searchValueChanged(String text);

	/**
	 * The search button was pressed, or Enter was pressed in the field.
	 */
	public void searchButtonPressed(ActionEvent ae);
}
