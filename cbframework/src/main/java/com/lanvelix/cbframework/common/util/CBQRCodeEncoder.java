package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;
import com.swetake.util.Qrcode;

/**
 * QR code utils.
 * 
 */
public class CBQRCodeEncoder {
	/**
	 * 版本号自动
	 */
	public static final int QRCODE_VERSION_AUTO = -1;

	/**
	 * 错误修正等级
	 */
	public static final char QRCODE_ERROR_CORRECT_L = 'L';
	public static final char QRCODE_ERROR_CORRECT_M = 'M';
	public static final char QRCODE_ERROR_CORRECT_Q = 'Q';
	public static final char QRCODE_ERROR_CORRECT_H = 'H';

	/**
	 * 编码模式
	 */
	public static final char QRCODE_ENCODE_MODE_A = 'A';
	public static final char QRCODE_ENCODE_MODE_N = 'N';
	public static final char QRCODE_ENCODE_MODE_B = 'B';

	/**
	 * Encode
	 * 
	 * @param contentBytes
	 *            data to encode
	 * @return encoded QR code
	 */
	public static boolean[][] encode(byte[] contentBytes) {
		return encode(contentBytes, QRCODE_VERSION_AUTO,
				QRCODE_ERROR_CORRECT_L, QRCODE_ENCODE_MODE_B);
	}

	/**
	 * Encode
	 * 
	 * @param contentBytes
	 *            data to encode
	 * @param version
	 *            qr code version
	 * @return encoded QR code
	 */
	public static boolean[][] encode(byte[] contentBytes, int version) {
		return encode(contentBytes, version, QRCODE_ERROR_CORRECT_L,
				QRCODE_ENCODE_MODE_B);
	}

	/**
	 * Encode
	 * 
	 * @param contentBytes
	 *            data to encode
	 * @param errorCorrect
	 *            error correct level
	 * @return encoded QR code
	 */
	public static boolean[][] encode(byte[] contentBytes, char errorCorrect) {
		return encode(contentBytes, QRCODE_VERSION_AUTO, errorCorrect,
				QRCODE_ENCODE_MODE_B);
	}

	/**
	 * Encode
	 * 
	 * @param contentBytes
	 *            data to encode
	 * @param version
	 *            qr code version
	 * @param errorCorrect
	 *            error correct level
	 * @param encodeMode
	 *            encode mode
	 * @return encoded QR code
	 */
	public static boolean[][] encode(byte[] contentBytes, int version,
			char errorCorrect, char encodeMode) {
		try {
			Qrcode qrcodeHandler = new Qrcode();

			qrcodeHandler.setQrcodeErrorCorrect(errorCorrect);
			qrcodeHandler.setQrcodeEncodeMode(encodeMode);

			if (version == QRCODE_VERSION_AUTO) {
				for (int i = 5; i < 30; i++) { // 假设最大到30
					qrcodeHandler.setQrcodeVersion(i);
					try {
						return qrcodeHandler.calQrcode(contentBytes);
					} catch (Exception e) {
						// content does not fit this version, try the next one
					}
				}
			} else {
				qrcodeHandler.setQrcodeVersion(version);
				return qrcodeHandler.calQrcode(contentBytes);
			}
		} catch (Exception e) {
			CBLogger.t(e);
		}
		return null;
	}
}
