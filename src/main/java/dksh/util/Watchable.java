package dksh.util;

/**
 * Something a watcher polls at its own requested rate, grouped by getGroup().
 */
public interface Watchable {
	
	/** high refresh speed, for important components */
	public final static int REFRESH_HIGH = 100;
	
	/** normal refresh speed, for most components */
	public final static int REFRESH_NORM = 1000;
	
	/** low refresh speed, for less important components, or for those may be idle for long time */
	public final static int REFRESH_LOW = 10000;

	/** @return identification name / hostname / common name to group the watchables */
	public String getGroup();
	
	/** @return when you do implements this method, you can advise at which speed you want to refresh */
	public int replyRefreshRate();
	
	/** @return flag you've finished and want to remove the watchable, 
	 * as well as any similar watchable objects under the group from the Watch List */
	public boolean isWatchEnded();
}
