/*
 * Signals failures while the SDK initializes. A wrapped CBException adds its messages after this
 * one, and a plain Exception becomes the cause.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * SDK初始化时的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBInitializationException extends CBException {
    public CBInitializationException(String message) {
        super(message);
    }

    public CBInitializationException(Exception cause, String message) {
        super(cause, message);
    }

    public CBInitializationException(CBException cause, String message) {
        super(cause, message);
    }
}
