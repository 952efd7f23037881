package dksh.util;

import dksh.util.task.AbstractTask;

import javax.swing.JComponent;

/**
 * This is an Enum Class for Task Type provided by the Scheduler. The method getTask
 * is just a factory method to generate an instance of the corresponding task by 
 * the type of the enum.
 */
public enum SchedulableTaskType {
	
	/** File Archiving Task */
	FileArchiver,
	/** File Garbage Removing Task */
	FileSweeper,
	/** File Transfer Folder Managing Task */
	FileUploader,
	/** Task to get Internet Time and Change PC Time */
	NetTimeSynchronizer,
	/** SQL Script Executing Task */
	SqlExecutor,
	/** Daily Tariff Task */
	TariffDailyTask;
	
	/**
	 * The tag is the constant's declared name, which getTask and getConfigPanel use as the class
	 * name under dksh.util.task.
	 */
	private final String tag = super.toString();
	
	public String getTag() {
		return this.tag;
	}
	
	/**
	 * Returns the tags in declaration order, one per constant.
	 */
	public static String[] getTags() {
		String[] tags = new String[values().length];
		for (int i=0 ; i<tags.length ; i++) tags[i] = values()[i].getTag();
		return tags;
	}
	
	/**
	 * Looks up the enum constant whose tag or name matches the given string.
	 * @return the matching task type, or null if none matches
	 */
	public static SchedulableTaskType getEnum(String tag) {
		// Tag and toString() match the same text unless toString is overridden, so either spelling
		// finds the constant.
		for (int i=0 ; i<values().length ; i++) {
			if (values()[i].getTag().equals(tag)) return values()[i];
			else if (values()[i].toString().equals(tag)) return values()[i];
		}
		// Unknown or null input gives null rather than an exception.
		return null;
	}

	/**
	 * This is a factory method to generate an instance of the corresponding 
	 * task by the type of the enum.
	 * @param xmlData the data obtained from the application configuration xml
	 * @return an instance implementing a task
	 */
	public AbstractTask getTask(String xmlData) {
		try {
			// The class dksh.util.task.<tag> must have a public (String, String) constructor
			// taking the tag and then the XML data.
			Object obj = Class.forName("dksh.util.task." + this.tag)
					.getConstructor(String.class, String.class)
					.newInstance(this.tag, xmlData) ;
			if (!(obj instanceof AbstractTask)) return null;
			else return (AbstractTask) obj;
		} catch (Exception e) {
			// Any reflection or constructor failure is swallowed, so a null return can mean a
			// missing class, a wrong constructor or a throwing constructor.
			return null;
		}
	}
	
	/**
	 * This is a factory method to generate an instance of the corresponding 
	 * swing component that can allow editing the relative setting in the GUI
	 * by the type of the enum.
	 * @return a component editing the settings of the task
	 * @throws Exception
	 */
	public JComponent getConfigPanel() throws Exception {
		// Needs dksh.util.task.gui.<tag>Config with a public no-argument constructor; a class that
		// is not a JComponent fails with ClassCastException.
		return (JComponent) Class.forName("dksh.util.task.gui." + this.tag + "Config")
				.getConstructor().newInstance();
	}
	
}
