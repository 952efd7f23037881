/*
 * Recognizes a plate string from one photo, several photos or a queued task.
 */
package dksh.lpr;

import java.io.File;
import java.util.ArrayList;

public interface LPREngine {
	public String recognize(File photo);
	public String recognize(File[] photo);
	public String recognize(LPRTask photo);
	public String recognize(ArrayList<File> photo);
}
