/*
 * Carries one IO board change to listeners as public final fields: the trigger source, the trigger
 * type and two untyped extras, which the shorter constructors set to null.
 */
package dksh.io;

import dksh.DeviceEvent;

public class IOBoardEvent extends DeviceEvent {
	public final IOBoardTriggerSource triggerSource;
	public final IOBoardTriggerType triggerType;
	public final Object extraInfo1, extraInfo2;
	public IOBoardEvent(IOBoardTriggerSource triggerSource, IOBoardTriggerType triggerType, Object extraInfo1, Object extraInfo2) {
		this.triggerSource = triggerSource;
		this.triggerType = triggerType;
		this.extraInfo1 = extraInfo1;
		this.extraInfo2 = extraInfo2;
	}
	public IOBoardEvent(IOBoardTriggerSource triggerSource, IOBoardTriggerType triggerType, Object extraInfo1) {
		this(triggerSource, triggerType, extraInfo1, null);
	}
	public IOBoardEvent(IOBoardTriggerSource triggerSource, IOBoardTriggerType triggerType) {
		this(triggerSource, triggerType, null, null);
	}
	/**
	 * Returns the source's display tag; a null source makes this throw NullPointerException.
	 */
	public String getSourceString() {
		return triggerSource.getTag();
	}
}
