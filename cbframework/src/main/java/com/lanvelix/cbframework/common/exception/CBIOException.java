/*
 * Signals failed I/O operations. Each constructor forwards its message and optional cause to
 * CBException, which chains the messages of wrapped SDK exceptions.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * I/O操作的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBIOException extends CBException {

    public CBIOException(String message) {
        super(message);
    }

    public CBIOException(Exception cause, String message) {
        super(cause, message);
    }

    public CBIOException(CBException cause, String message) {
        super(cause, message);
    }
}
