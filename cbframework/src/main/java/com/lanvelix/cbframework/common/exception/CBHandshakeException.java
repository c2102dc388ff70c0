/*
 * Signals failures during the SDK's handshake with the server. The constructors only forward the
 * message, and an optional cause, to CBException.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * SDK与服务端握手时的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBHandshakeException extends CBException {
    public CBHandshakeException(String message) {
        super(message);
    }

    public CBHandshakeException(Exception cause, String message) {
        super(cause, message);
    }

    public CBHandshakeException(CBException cause, String message) {
        super(cause, message);
    }
}
