/*
 * Callback that IOBoardListenerThread invokes for each dequeued event and for each hold warning.
 */
package dksh.io;

import java.util.EventListener;

public interface IOBoardListener extends EventListener{
	public void ioStatusChanged(IOBoardEvent ioe);
}
