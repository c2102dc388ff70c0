/*
 * Signals that a parameter holds invalid data. The three constructors forward to CBException,
 * which keeps this message first and any wrapped SDK messages after it.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * 参数为非法数据时的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBInvalidParameterException extends CBException {

    public CBInvalidParameterException(Exception cause, String message) {
        super(cause, message);
    }

    public CBInvalidParameterException(String message) {
        super(message);
    }

    public CBInvalidParameterException(CBException cause, String message) {
        super(cause, message);
    }

}
