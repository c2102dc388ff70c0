/*
 * Signals failures converting the SDK's custom menu. The constructors hand the message and cause
 * to CBException, whose getMessage returns this message.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * 转换SDK定制的菜单时的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBLoadMenuException extends CBException {
	public CBLoadMenuException(String message) {
		super(message);
	}

	public CBLoadMenuException(Exception cause, String message) {
		super(cause, message);
	}

    public CBLoadMenuException(CBException cause, String message) {
        super(cause, message);
    }
}
