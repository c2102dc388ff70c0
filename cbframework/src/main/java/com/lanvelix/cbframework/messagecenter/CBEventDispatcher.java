package com.lanvelix.cbframework.messagecenter;

/**
 * 事件派发器，由宿主Activity实现。<br>
 * 当该Activity位于顶层时，其返回的事件接收器与Activity一样接收事件。
 */
public interface CBEventDispatcher {
	
	/**
	 * 获取事件接收器
	 * @return 事件接收器数组，不可为null
	 */
	public Object[] getEventReceivers();

}
