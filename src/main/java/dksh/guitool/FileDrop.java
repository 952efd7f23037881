package dksh.guitool;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;

import dksh.debug.Debug;
import dksh.debug.DebugItem;

/**
 * Lets files be dropped on a component (from a file manager, for example); the dropped files are
 * passed to the listener.
 */
public class FileDrop {

	/**
	 * Receives the files dropped on the component.
	 */
	public static interface Listener {
		public void filesDropped(File[] files);
	}


	/**
	 * Makes the component a drop target for files.
	 */
	public FileDrop(final Component component, final Listener listener) {
		// The DropTarget attaches itself to the component, so the new object need not be kept. It
		// accepts copies only.
		new DropTarget(component, DnDConstants.ACTION_COPY, new DropTargetAdapter() {

			@Override
			public void dragEnter(DropTargetDragEvent dtde) {
				// Only file lists are accepted; dragged text or other data is refused on entry.
				if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					dtde.acceptDrag(DnDConstants.ACTION_COPY);
				} else {
					dtde.rejectDrag();
				}
			}


			@Override
			public void drop(DropTargetDropEvent dtde) {
				if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					dtde.rejectDrop();
					return;
				}
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					// javaFileListFlavor data is a java.util.List of File.
					List<?> list = (List<?>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					File[] files = list.toArray(new File[list.size()]);
					// The drop is reported complete before the listener runs, so the drag ends
					// without waiting for the listener's work.
					dtde.dropComplete(true);
					listener.filesDropped(files);
				} catch (Exception e) {
					Debug.setLog(DebugItem.UTIL, e);
					dtde.dropComplete(false);
				}
			}
		}, true);
	}
}
