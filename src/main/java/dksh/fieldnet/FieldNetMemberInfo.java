package dksh.fieldnet;

import dksh.CarParkUnitType;
import dksh.util.Watchable;

/**
 * Identity of one network member as shown in the watch list; all fields are final so an instance
 * never changes after construction.
 */
public class FieldNetMemberInfo implements Watchable {
	
	/** Car Park Number */
	public final int cpno;
	/** Field Unit ID */
	public final int fuid;
	/** Car Park Unit Type */
	public final CarParkUnitType type;
	
	/** 
	 * Create an instance of <code>FieldNetMemberInfo</code>
	 * @param cpno Car Park Number
	 * @param fuid Field Unit ID
	 * @param type {@link dksh.CarParkUnitType Car Park Unit Type}
	 */
	public FieldNetMemberInfo (int cpno, int fuid, CarParkUnitType type) {
		this.cpno = cpno;
		this.fuid = fuid;
		this.type = type;
	}

	@Override
	public String toString () {
		// Renders as e.g. "CP3 FU12 " plus the type tag; type must not be null or this throws.
		return "CP" + cpno + " FU" + fuid + " " + type.getTag();
	}

	@Override
	public String getGroup () {
		return "Network";
	}

	@Override
	public boolean isWatchEnded () {
		// Never ends, so the entry stays watched for the life of the program.
		return false;
	}

	@Override
	public int replyRefreshRate () {
		return 1000;
	}
}
