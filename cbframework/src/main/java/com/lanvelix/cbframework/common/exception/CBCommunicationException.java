/*
 * Signals failures while the SDK talks to the server. Each constructor passes straight to
 * CBException, which keeps the message chain and the cause.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>SDK与服务端通信时的异常类</p>
 */
@SuppressWarnings("serial")
public class CBCommunicationException extends CBException {
	public CBCommunicationException(String message) {
		super(message);
	}

	public CBCommunicationException(Exception cause, String message) {
		super(cause, message);
	}

    public CBCommunicationException(CBException cause, String message) {
        super(cause, message);
    }
}
