/*
 * Callback interface that receives a server plus its max, master, temp and real counts.
 */
package dksh.fieldnet.service;

import dksh.fieldnet.FieldNetServer;

/**
 * 消息队列空间计数器事件监听器
 */
public interface SpaceCounterListener{
	public void spaceCounterChanged(FieldNetServer server, int max, int masterCount, int tempCount, int realCount);
}
