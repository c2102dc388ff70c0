/*
 * Closes streams while ignoring errors, and reads a whole input stream into a byte array, wrapping
 * read failures in CBIOException.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBIOException;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * 流操作工具类
 */
public class CBStreamOperator {

	/**
	 * 关闭流，忽略null及关闭时的异常
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 读取流中的全部数据，不关闭流
	 */
	public static byte[] getInputStreamBytes(InputStream in) throws CBIOException {
		return getInputStreamBytes(in, false);
	}

	/**
	 * 读取流中的全部数据
	 * @param close 读取后(含失败时)是否关闭流
	 */
	public static byte[] getInputStreamBytes(InputStream in, boolean close) throws CBIOException {
		// A null stream fails at once with a CBIOException rather than returning an empty array.
		if (in == null) {
			throw new CBIOException("MPCM009");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The stream is read in 4096-byte chunks until read returns -1, so a stream that never
			// ends never returns.
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				out.write(buf, 0, count);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new CBIOException(e, "MPCM010");
		} finally {
			// When close is requested, the stream is closed on success and on failure alike.
			if (close) {
				close(in);
			}
		}
	}
}
