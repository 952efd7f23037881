package dksh.webscreen;

/**
 * The listener to interface about ActionPerformed method.
 */
public interface WebScreenListener {
	/**
	 * Called by the web screen when an action event is raised.
	 */
	public void webScreenActionPerformed(WebScreenEvent evt);
}
