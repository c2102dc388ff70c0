package com.lsy.baselib.crypto.exception;

/**
 * Stand-in for com.lsy.baselib.crypto.exception.SM4Exception, the exception of the
 * SM4 stand-in in com.lsy.baselib.crypto.algorithm.
 */
@SuppressWarnings("serial")
public class SM4Exception extends Exception {

	public SM4Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
