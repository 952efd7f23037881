/*
 * Mutable static defaults for the panel width and search-result label colour, read when each panel
 * or searcher is constructed.
 */
package dksh.guitool.tree;

import java.awt.Color;

public class JTreeViewConstants {

	public static int TREE_VIEW_PREFERRED_WIDTH = 250;
	public static Color TREE_VIEW_SEARCH_RESULT_COLOR = Color.DARK_GRAY;
}
