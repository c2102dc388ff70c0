package com.lanvelix.cbframework.securitykeyboard;

/**
 * 
 * 输入统计器接口定义
 */
public interface CBInputStatistician {
	/**
	 * 输入强度：低
	 */
	public static final int STRENGTH_LOW = 1;
	/**
	 * 输入强度：中
	 */
	public static final int STRENGTH_NORMAL = 2;
	/**
	 * 输入强度：高
	 */
	public static final int STRENGTH_HIGH = 3;

	/**
	 * 处理输入字符<br>
	 * <p>
	 * <b>描述</b>：处理输入字符，更新缓存
	 * </p>
	 * 
	 * @param c 输入的字符
	 */
	void input(char c);

	/**
	 * 处理删除操作<br>
	 * <p>
	 * <b>描述</b>：处理删除操作，更新缓存
	 * </p>
	 */
	void delete();

	/**
	 * 获取输入强度<br>
	 * <p>
	 * <b>描述</b>：获取输入强度
	 * </p>
	 * 
	 * @return 输入强度
	 */
	int getStrength();
	
	/**
	 * 重置<br>
	 * <p>
	 * <b>描述</b>：重置内部状态
	 * </p>
	 */
	void reset();
}
