package com.lanvelix.cbframework.log;

/**
 * 日志格式基类
 */
public abstract class CBBaseLayout implements CBLayout {

}
