/*
 * Signals failures parsing JSON-formatted parameters. The constructors hand the message and
 * optional cause to CBException, which prints the cause's stack trace when one is set.
 */
package com.lanvelix.cbframework.common.exception;

/**
 * <p>
 * 解析参数JSON格式的异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBParseException extends CBException {
    public CBParseException(String message) {
        super(message);
    }

    public CBParseException(Exception cause, String message) {
        super(cause, message);
    }

    public CBParseException(CBException cause, String message) {
        super(cause, message);
    }
}
