/*
 * Callback that receives the resource selected in a JSearchTree, or null when the selection
 * clears.
 */
package dksh.guitool.tree;

public interface JSearchTreeListener {

	public void resourceSelected(JTreeResource resource);
}
