/*
 * A resource holding child resources that keeps its list and its own tree node's children in step.
 * Every method that changes them is synchronized on the container.
 */
package dksh.guitool.tree;

import java.util.ArrayList;
import java.util.Collections;

public class JTreeResourceContainer extends JTreeResource {

	protected final ArrayList<JTreeResource> resources = new ArrayList<JTreeResource>();

	/**
	 * The list rejects duplicates, but the node is always added. Re-adding an existing child moves
	 * its node to the last position. Always returns true.
	 */
	public synchronized boolean addResource(JTreeResource resource) {
		if (!resources.contains(resource)) {
			resources.add(resource);
		}

		treeNode.add(resource.treeNode);

		return true;
	}

	public synchronized boolean removeResource(JTreeResource resource) {
		if (!resources.contains(resource)) {
			// The node is removed even when the resource is not listed, if it is a child of this node.
			if (resource.treeNode.getParent() == treeNode) {
				treeNode.remove(resource.treeNode);
			}

			return false;
		}
		resources.remove(resource);
		treeNode.remove(resource.treeNode);

		return true;
	}

	/**
	 * Sorts the list by label, then rebuilds the node's children in that order so the tree matches
	 * the list.
	 */
	public synchronized void sort() {
		Collections.sort(resources);

		treeNode.removeAllChildren();
		for (JTreeResource resource : resources) {
			treeNode.add(resource.treeNode);
		}
	}

	public synchronized void clearResource() {
		resources.clear();
		treeNode.removeAllChildren();
	}

	@Override
	public String toString() {
		// Placeholder label; subclasses supply their own name here.
		return "Override toString() method to change name";
	}
}
