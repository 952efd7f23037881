/*
 * Wraps a searchable tree in a scrolled panel, with an optional search field below it. A
 * JTreeSearcher owns both the JTree and the field. This panel builds or refreshes that tree from
 * the database view and listens to the tree's selection, mouse and key events. It forwards each
 * selected resource to the registered listeners, one new thread per listener. The searcher's
 * refreshing flag is shared, so selection and key events raised while the tree reloads are
 * ignored.
 */
package dksh.guitool.tree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class JSearchTree extends JPanel implements TreeSelectionListener, MouseListener, KeyListener {

	/**
	 * Holds the JTree in its tree field, which stays null until the first refreshTree call builds
	 * it.
	 */
	private final JTreeSearcher search;
	private final JScrollPane treeScroll;
	private final JTreeDatabase db;

	/**
	 * addSearchListener skips a listener already present, so each listener is notified once per
	 * selection change.
	 */
	private final ArrayList<JSearchTreeListener> listeners = new ArrayList<JSearchTreeListener>();

	public JSearchTree(JTreeDatabase db) {
		this(db, true);
	}

	public JSearchTree(JTreeDatabase db, boolean withSearch) {
		super(new BorderLayout(5, 5));

		this.db = db;
		search = new JTreeSearcher(this.db);

		setOpaque(false);

		treeScroll = new JScrollPane();
		treeScroll.getViewport().setOpaque(false);
		treeScroll.setViewportBorder(BorderFactory.createEmptyBorder());
		treeScroll.addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				// Scrolls the vertical bar 20 units per notch while it is visible, otherwise the
				// horizontal bar 30 per notch; with value 100 and rotation 1 the vertical bar goes
				// to 100 + 20 - 1 = 119.
				if (treeScroll.getVerticalScrollBar().isVisible()) {
					JScrollBar bar = treeScroll.getVerticalScrollBar();
					bar.setValue(bar.getValue() + 20 * mwe.getWheelRotation() - 1);
				} else {
					JScrollBar bar = treeScroll.getHorizontalScrollBar();
					bar.setValue(bar.getValue() + 30 * mwe.getWheelRotation() - 1);
				}
			}
		});
		treeScroll.setOpaque(false);

		treeScroll.setFocusable(false);

		add(treeScroll, BorderLayout.CENTER);

		if (withSearch) {
			add(search.getSearchField(), BorderLayout.SOUTH);
		}

		// The tree is still null here, so this call takes the first branch and creates it.
		refreshTree();

		// Width comes from the shared constant, read once at construction, while height keeps what
		// the layout computed.
		this.setPreferredSize(new Dimension(JTreeViewConstants.TREE_VIEW_PREFERRED_WIDTH, this.getPreferredSize().height));
	}

	public void refreshTree() {
		refreshTree(JTreeResource.RENDERER);
	}

	/**
	 * Picks one of three paths: no tree yet builds it and wires the listeners; a model whose root
	 * is still the database's showing node is reloaded in place; any other root gets a fresh
	 * model. Calling db.getView() in the condition also refills the showing node's children, which
	 * reload() then publishes.
	 */
	public void refreshTree(TreeCellRenderer render) {
		if (null == search.tree) {///First Time Creates
			search.getSearchField().getField().setText("");
			if (null != search.tree) {
				search.tree.clearSelection();
				search.tree.removeTreeSelectionListener(this);
				search.tree.removeMouseListener(this);
				search.tree.removeKeyListener(this);
			}
			search.createSearchableTree(render);
			if (null != search.tree) {
				search.tree.addTreeSelectionListener(this);
				search.tree.addMouseListener(this);
				search.tree.addKeyListener(this);
			}
			treeScroll.setViewportView(search.tree);
		} else if (search.tree.getModel().getRoot().equals(db.getView())) {///Refresh the content
			// Set before reload() so the searcher's structure-change handler, queued by reload,
			// finds refreshing true and skips its search. It is cleared only in the later
			// runnable, after the old selection is restored.
			search.refreshing = true;

			// Captured before the reload so the same paths can be selected and expanded again
			// afterwards.
			final TreePath[] paths = search.tree.getSelectionPaths();

			((DefaultTreeModel) search.tree.getModel()).reload();

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					search.tree.setExpandsSelectedPaths(true);
					if (null != paths) {
						for (TreePath path : paths) {
							// A path that no longer fits the reloaded model is dropped without
							// stopping the remaining ones.
							try {
								search.tree.setSelectionPath(path);
								search.tree.expandPath(path);
							} catch (Exception ex) {
							}
						}
					}
					search.refreshing = false;
				}
			});

		} else {///Refresh the whole tree
			search.tree.setModel(new DefaultTreeModel(db.getView()));
		}

		repaint();
	}

	public JTree getTree() {
		return search.tree;
	}

	/**
	 * Only the search field takes the font, because super is not called. The null checks cover
	 * calls made before the constructor assigns search, such as during the superclass's UI setup.
	 */
	@Override
	public void setFont(Font font) {
		if (null != search && null != search.getSearchField()) {
			search.getSearchField().setFont(font);
		}
	}

	public void addSearchListener(JSearchTreeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeSearchListener(JSearchTreeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Each mouse and key event below calls keepRootExpand, so the visible root cannot stay
	 * collapsed after user interaction.
	 */
	@Override
	public void mouseEntered(MouseEvent me) {
		keepRootExpand();
	}

	@Override
	public void mouseExited(MouseEvent me) {
		keepRootExpand();
	}

	@Override
	public void mousePressed(MouseEvent me) {
		keepRootExpand();
	}

	@Override
	public void mouseReleased(MouseEvent me) {
		keepRootExpand();
	}

	@Override
	public void mouseClicked(MouseEvent me) {
		keepRootExpand();
	}

	@Override
	public void keyPressed(KeyEvent ke) {
		keepRootExpand();
	}

	@Override
	public void keyReleased(KeyEvent ke) {
		keepRootExpand();
	}

	@Override
	public void keyTyped(KeyEvent ke) {
		keepRootExpand();
	}

	/**
	 * With the root shown it is row 0, and expanding it keeps its children visible. Nothing
	 * happens during a refresh or before the tree exists.
	 */
	private void keepRootExpand() {
		if (search.refreshing) {
			return;
		}
		if (db.showRoot && null != search.tree && search.tree.isCollapsed(0)) {
			search.tree.expandRow(0);
		}
	}

	/**
	 * Only sets the field text; any search then comes from the field's own listener.
	 */
	public void search(String text) {
		search.getSearchField().getField().setText(text);
	}

	public String getSearchText() {
		return search.getSearchField().getField().getText();
	}

	@Override
	public void valueChanged(TreeSelectionEvent tse) {
		if (search.refreshing) {
			return;
		}
		if (null != search.tree && !search.tree.isSelectionEmpty() && tse.isAddedPath()) {
			TreePath path = search.tree.getSelectionPath();
			DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
			Object userObject = selectedNode.getUserObject();

			if (userObject instanceof JTreeResource) {

				final JTreeResource resource = (JTreeResource) userObject;

				for (final JSearchTreeListener listener : listeners) {

					new Thread("JTreeView Thread") {
						public void run() {
							try {
								if (null != listener) {
									listener.resourceSelected(resource);
								}
							} catch (Exception ex) {
							}
						}
					}.start();
				}
			}
		} else {
			for (final JSearchTreeListener listener : listeners) {

				new Thread("JTreeView Thread") {
					public void run() {
						try {
							if (null != listener) {
								listener.resourceSelected(null);
							}
						} catch (Exception ex) {
						}
					}
				}.start();
			}
		}
	}
}
