/*
 * Owns the JTree and a search field and runs a search as the text changes. createSearchableTree
 * builds the tree over the database view and installs this object as its model listener. Non-empty
 * text runs db.searchNode, shows a result count and selects the best match; the search button then
 * steps through the other matches. The refreshing flag, set by JSearchTree during a reload,
 * suppresses searching. A structure change collapses the tree and reruns the current search.
 */
package dksh.guitool.tree;

import dksh.guitool.JSearchField;
import dksh.guitool.SearchListener;
import dksh.util.CommonUILanguage;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class JTreeSearcher implements SearchListener, TreeModelListener {

	private final JTreeDatabase db;
	private final JSearchField searchField;
	/**
	 * Index into lastResult of the match shown; reset to 0 by each new search.
	 */
	private int resultPointer;
	private ArrayList<JTreeResource> lastResult;
	/**
	 * Thread that ran the previous search off the event thread, joined so searches run one after
	 * another.
	 */
	private Thread lastThread;

	protected JTree tree;

	protected boolean refreshing = false;

	public JTreeSearcher(JTreeDatabase db) {
		super();

		this.db = db;
		this.searchField = new JSearchField("images/search.png");
		searchField.addSearchListener(this);
		searchField.setSearchResult(" ");
		searchField.getLabel().setForeground(JTreeViewConstants.TREE_VIEW_SEARCH_RESULT_COLOR);

	}

	public JTree createSearchableTree(TreeCellRenderer render) {
		return createSearchableTree(this, render);
	}

	/**
	 * Unregisters the old tree from the tooltip manager first. With no database it returns a bare
	 * JTree that is not stored in tree.
	 */
	private JTree createSearchableTree(final JTreeSearcher searcher, TreeCellRenderer render) {

		if (null != tree) {
			ToolTipManager.sharedInstance().unregisterComponent(tree);
			tree = null;
		}

		if (null == db) {
			return new JTree();
		}

		// The JTree registers this searcher instead of its own model handler, so model events
		// reach the handlers below in its place.
		tree = new JTree(db.getView()) {
			protected TreeModelListener createTreeModelListener() {
				return searcher;
			}
		};

		tree.setRootVisible(db.showRoot);
		// Replaces the shared showing node's user object, so the renderer draws the root resource.
		if (db.showRoot && null != db.rootResource) {
			DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
			DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
			root.setUserObject(db.rootResource);
			model.nodeChanged(root);
		}
		tree.setCellRenderer(render);
		// Single selection matches valueChanged, which reads only one selection path.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		ToolTipManager.sharedInstance().registerComponent(tree);

		return tree;
	}

	public JSearchField getSearchField() {
		return searchField;
	}

	/**
	 * Runs on the event thread; expanding the parent makes the node reachable before scrolling to
	 * it, and failures are ignored.
	 */
	public void showNode(final TreePath path) {
		if (null == tree) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					tree.setSelectionPath(path);
					tree.expandPath(path.getParentPath());
					tree.scrollPathToVisible(path);
				} catch (Exception ex) {
				}
			}
		});
	}

	public synchronized void searchValueChanged(final String text) {
		if (refreshing) {
			return;
		}

		// Empty text forgets the results, blanks the count and clears the selection.
		if ("".equals(text)) {
			lastResult = null;
			searchField.setSearchResult(" ");

			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					try {
						tree.clearSelection();
					} catch (Exception ex) {
					}
				}
			});


		} else {

			if (null != db) {
				try {
					// Waits for the previous searching thread to finish, but a thread never joins
					// itself.
					if (null != lastThread && lastThread != Thread.currentThread()) {
						lastThread.join();
					}
					// The event thread never ends, so it is not kept for a later search to join.
					lastThread = SwingUtilities.isEventDispatchThread() ? null : Thread.currentThread();
					lastResult = db.searchNode(text);

					if (null != lastResult) {///ALWAY RESULT OR NULL IF PROBLEM
						resultPointer = 0;

						if (lastResult.size() <= 0) {///THERE IS NO RESULT
							searchField.setSearchResult(" " + CommonUILanguage.TREE_VIEW_SEARCH_NO_RESULT);

							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									try {
										tree.clearSelection();
									} catch (Exception ex) {
									}
								}
							});

							return;
						} else if (lastResult.size() > 0) {///DOES HAVE RESULT
							if (lastResult.size() == 1) {
								// One match uses the singular message and more use the plural one,
								// with %no% replaced by the count, e.g. 3.
								searchField.setSearchResult(" " + CommonUILanguage.TREE_VIEW_SEARCH_RESULT.replaceAll("%no%", "" + lastResult.size()));
							} else {
								searchField.setSearchResult(" " + CommonUILanguage.TREE_VIEW_SEARCH_RESULTS.replaceAll("%no%", "" + lastResult.size()));
							}
							// Index 0 holds the best-scoring match, since results are merged from
							// the highest score down.
							TreePath path = new TreePath(lastResult.get(resultPointer).treeNode.getPath());
							showNode(path);
						}
					} else {
						searchField.setSearchResult(" ");
					}
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Steps to the next match and wraps: with 3 results, pointer 2 becomes 3 and resets to 0.
	 */
	public void searchButtonPressed(ActionEvent ae) {
		if (null != lastResult && lastResult.size() != 0) {
			resultPointer++;
			if (resultPointer >= lastResult.size()) {
				resultPointer = 0;
			}

			TreePath path = new TreePath(lastResult.get(resultPointer).treeNode.getPath());
			showNode(path);
		}
	}

	@Override
	public void treeNodesChanged(TreeModelEvent tme) {
	}

	@Override
	public void treeNodesInserted(TreeModelEvent tme) {
	}

	@Override
	public void treeNodesRemoved(TreeModelEvent tme) {
	}

	/**
	 * Queued on the event thread: collapses everything below the root, then reruns the search with
	 * the current text so the selection points at nodes in the new structure.
	 */
	@Override
	public void treeStructureChanged(TreeModelEvent tme) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					collapseAll(tree, new TreePath((TreeNode) tree.getModel().getRoot()), false);
					searchValueChanged(searchField.getField().getText());
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Collapses the children depth-first before their parent. The top call passes false, so the
	 * starting path itself stays expanded.
	 */
	private static void collapseAll(JTree tree, TreePath parent, boolean action) {
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				collapseAll(tree, path, true);
			}
		}
		if (action) {
			tree.collapsePath(parent);
		}
	}
}
