package com.lsy.baselib.crypto.exception;

/**
 * Stand-in for com.lsy.baselib.crypto.exception.DigestException, the exception of the
 * Digest stand-in in com.lsy.baselib.crypto.algorithm.
 */
@SuppressWarnings("serial")
public class DigestException extends Exception {

	public DigestException(String message, Throwable cause) {
		super(message, cause);
	}
}
