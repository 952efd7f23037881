/*
 * Keeps the top-level resources as a list and shows them under one shared root node. getView
 * re-parents each resource's node under that root on every call. searchNode walks the whole
 * subtree, scores each resource with its search method into ten buckets, and returns them with the
 * best score first.
 */
package dksh.guitool.tree;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class JTreeDatabase extends ArrayList<JTreeResource> {

	/**
	 * One instance is reused for the life of the database. JSearchTree compares the tree's model
	 * root to it to choose a reload over a new model.
	 */
	private DefaultMutableTreeNode showingNode;

	/**
	 * Read by JTreeSearcher: when showRoot is true, this becomes the visible root node's user
	 * object.
	 */
	JTreeResource rootResource = null;
	boolean showRoot = false;

	public JTreeDatabase() {
		super();

		showingNode = new DefaultMutableTreeNode();
	}

	public void setRootResource(JTreeResource rootResource) {
		this.rootResource = rootResource;
	}

	public void setShowRoot(boolean showRoot) {
		this.showRoot = showRoot;
	}

	public boolean isShowRoot() {
		return showRoot;
	}

	/**
	 * Rebuilds the children in list order on every call. DefaultMutableTreeNode.add detaches a
	 * node from any earlier parent, so each resource node is moved here.
	 */
	public DefaultMutableTreeNode getView() {
		showingNode.removeAllChildren();
		for (JTreeResource resource : this) {
			showingNode.add(resource.treeNode);
		}

		return showingNode;
	}

	public DefaultMutableTreeNode getShowingNode() {
		return showingNode;
	}

	public ArrayList<JTreeResource> searchNode(String text) {
		if (null == showingNode) {
			return null;
		}

		// Bucket index equals the score constant, 0 to 9; EQUAL_MATCH 9 lands in the last bucket.
		final ArrayList<ArrayList<JTreeResource>> results = new ArrayList<ArrayList<JTreeResource>>();
		for (int i = 0; i <= 9; i++) {
			results.add(new ArrayList<JTreeResource>());
		}

		searchNode(showingNode, text, results);

		if (null == results) {
			return null;
		}

		///MERGE, BEST MATCH FIRST
		ArrayList<JTreeResource> finalResults = new ArrayList<JTreeResource>();
		// Merges from bucket 9 down. Searching "foo" over "Foobar", "xfoo" and "foo" gives "foo"
		// (9), "Foobar" (4), then "xfoo" (1).
		for (int i = results.size() - 1; i >= 0; i--) {
			finalResults.addAll(results.get(i));
		}

		return finalResults;
	}

	/**
	 * Depth-first over every descendant, so resources nested inside containers are scored too. A
	 * NOT_MATCH score of -1 fails the range check and is dropped.
	 */
	protected void searchNode(DefaultMutableTreeNode node, String text, ArrayList<ArrayList<JTreeResource>> results) {
		Enumeration nodes = node.children();
		while (nodes.hasMoreElements()) {///FOR ALL NODES

			Object nodeObj = nodes.nextElement();
			if (nodeObj instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode defaultNode = (DefaultMutableTreeNode) nodeObj;

				if (defaultNode.getUserObject() instanceof JTreeResource) {///IF defaultNode HOLDS A RESOURCE
					JTreeResource resource = (JTreeResource) defaultNode.getUserObject();
					int result = resource.search(text);

					if (result >= 0 && result < results.size()) {///VALUE IN 0->9
						results.get(result).add(resource);
					}
				}

				if (!defaultNode.isLeaf()) {///THEN FIND CONTAIN OF THIS NODE
					searchNode(defaultNode, text, results);///RECURSIVE
				}
			}

			Thread.currentThread();
			// An interrupt stops the scan of this node's remaining children, and interrupted()
			// clears the flag as it reads it.
			if (Thread.interrupted()) {
				break;
			}
		}
	}
}
