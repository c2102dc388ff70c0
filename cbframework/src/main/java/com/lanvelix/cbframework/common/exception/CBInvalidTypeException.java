/*
 * Signals a value of an invalid data type. The constructors forward the message and optional cause
 * unchanged to CBException for message chaining.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * 非法数据类型的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBInvalidTypeException extends CBException {
	public CBInvalidTypeException(Exception cause, String message) {
		super(cause, message);
	}

	public CBInvalidTypeException(String message) {
		super(message);
	}

    public CBInvalidTypeException(CBException cause, String message) {
        super(cause, message);
    }

}
