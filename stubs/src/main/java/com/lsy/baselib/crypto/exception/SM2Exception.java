package com.lsy.baselib.crypto.exception;

/**
 * Stand-in for com.lsy.baselib.crypto.exception.SM2Exception, the exception of the
 * SM2 stand-in in com.lsy.baselib.crypto.algorithm.
 */
@SuppressWarnings("serial")
public class SM2Exception extends Exception {

	public SM2Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
