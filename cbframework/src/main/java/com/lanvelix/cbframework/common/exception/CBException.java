/*
 * Base SDK exception that keeps its messages newest first, plus an optional cause whose trace
 * printStackTrace prints in place of its own.
 */
package com.lanvelix.cbframework.common.exception;

import java.util.Collection;
import java.util.Vector;

/**
 * <p>
 * SDK 异常类
 * </p>
 */
@SuppressWarnings("serial")
public class CBException extends Exception {

    private Vector<String> errorList = new Vector<String>();
    private Exception cause;

    public CBException(String message) {
        errorList.add(message);
    }

    public CBException(CBException cause, String message) {
        this(message);

        errorList.addAll(cause.getErrorList());
        // Wrapping an exception that holds one message makes it the cause, and deeper wrappers
        // inherit that cause. So C wrapping B wrapping A ends with A as the cause.
        if (this.cause == null && errorList.size() == 2) {
            this.cause = cause;
        } else {
            this.cause = cause.cause;
        }
    }

    public CBException(Exception cause, String message) {
        this(message);
        this.cause = cause;
    }

    public Collection<String> getErrorList() {
        return errorList;
    }

    @Override
    public String getMessage() {
        return errorList.firstElement();
    }

    @Override
    public void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            cause.printStackTrace();
        }
    }
}
