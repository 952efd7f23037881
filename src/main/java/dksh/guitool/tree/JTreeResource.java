/*
 * Base for items shown in the tree. Each instance owns one tree node whose user object is the
 * instance itself, and it supplies its label through toString. It also scores search text against
 * that label. The shared RENDERER draws a resource's own icon and tooltip when they are given, and
 * resources sort by label.
 */
package dksh.guitool.tree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public abstract class JTreeResource implements Comparable<JTreeResource> {

	/**
	 * Higher is a better match; each value is a bucket index in JTreeDatabase.searchNode.
	 */
	public static final int EQUAL_MATCH = 9;
	public static final int NO_CASE_EQUAL_MATCH = 8;
	public static final int START_MATCH = 5;
	public static final int NO_CASE_START_MATCH = 4;
	public static final int CONTAIN_MATCH = 1;
	public static final int NO_CASE_CONTAIN_MATCH = 0;
	public static final int NOT_MATCH = -1;

	/**
	 * Falls back to the default icon and tooltip when a resource returns null for either.
	 */
	public static DefaultTreeCellRenderer RENDERER = new DefaultTreeCellRenderer() {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

			if (value instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				if (node.getUserObject() instanceof JTreeResource) {
					JTreeResource resource = (JTreeResource) node.getUserObject();

					ImageIcon icon = resource.getIcon();
					if (null != icon) {
						setIcon(icon);
					}
					String tips = resource.getToolTip();
					if (null != tips) {
						setToolTipText(tips);
					}
				}
			}
			return this;
		}
	};
	/**
	 * Created once with this instance as its user object. A node has one parent, so a resource
	 * appears in one place at a time.
	 */
	protected final DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(this);
	/**
	 * Separate from the tree node's user object, which is always the resource itself.
	 */
	protected Object userObject;

	public Object getUserObject() {
		return userObject;
	}

	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	/**
	 * Checks run from strictest to loosest and the first hit wins. For label "Alpha" and text
	 * "alp", only the case-free prefix check passes, returning 4. A null text throws
	 * NullPointerException at the second check.
	 */
	public int search(String text) {
		if (toString().equals(text)) {
			return EQUAL_MATCH;
		}
		if (toString().toLowerCase().equals(text.toLowerCase())) {
			return NO_CASE_EQUAL_MATCH;
		}

		if (toString().startsWith(text)) {
			return START_MATCH;
		}
		if (toString().toLowerCase().startsWith(text.toLowerCase())) {
			return NO_CASE_START_MATCH;
		}

		if (toString().contains(text)) {
			return CONTAIN_MATCH;
		}
		if (toString().toLowerCase().contains(text.toLowerCase())) {
			return NO_CASE_CONTAIN_MATCH;
		}

		return NOT_MATCH;
	}

	/**
	 * MUST OVERRIDE
	 */
	@Override
	public abstract String toString();

	public String getToolTip() {
		return null;
	}

	public ImageIcon getIcon() {
		return null;
	}

	public DefaultMutableTreeNode getTreeNode() {
		return treeNode;
	}

	/**
	 * Case-sensitive comparison by label, so "Zeta" sorts before "alpha".
	 */
	public int compareTo(JTreeResource another) {
		return this.toString().compareTo(another.toString());
	}
}
