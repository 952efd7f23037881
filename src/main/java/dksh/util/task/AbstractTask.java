package dksh.util.task;

import dksh.util.TimerThread;

import java.util.Date;

/**排程工作執行緒
 * 
 *
 */
public abstract class AbstractTask extends TimerThread {
	
	/**
	 * Never set by the constructor here, so it stays null unless a subclass fills it.
	 */
	protected String[] parameters;
	
	/**設定排程執行緒名稱。
	 * 
	 * @param taskName 執行緒名稱
	 * @param parameters XML字串
	 */
	public AbstractTask(String taskName, String parameters) {
		// The parameters argument is not stored; subclasses that need it must keep it themselves.
		super(taskName);
	}

	/**得到執行緒第一次執行方式，如此設定必須設定正確，否則無法正常執行循環排程。
	 * 
	 * @return 0: 指定時間執行
	 * @return 1: 固定大約時間後執行
	 * @return 2: 立刻執行
	 */
	public abstract int getFirstType();
	
	/**設定排程執行緒第一次執行的時間，此時間在此類方法{@link AbstractTask#getFirstType()}回傳0時才設定生效。
	 * 
	 * @return 第一次執行時間，{@link java.util.Date}物件
	 */
	public abstract Date getFirstRun();
	
	/**設定執行緒執行時間，此時間在此類方法{@link AbstractTask#getFirstType()}回傳1時才設定生效。
	 * 
	 * @return 延遲時間，單位毫秒
	 */
	public abstract long getDelay();
	
	/**設定執行緒循環排程間隔時間，如果設定小於等於零，將視為只執行一次。
	 * 
	 * @return 間隔時間，單位毫秒
	 */
	public abstract long getRepeatingPeriod();
	
	/**設定執行緒可以被任意停止，否則執行緒將以不確定方式進行中斷執行緒，可能會導致IO檔案未關閉，解析未完成...。
	 * 
	 * @return 如果為true則可以停止
	 */
	public abstract boolean isPauseableTask();
	
	/**給定執行緒要執行的工作。*/
	@Override
	public abstract void runTask();
}
