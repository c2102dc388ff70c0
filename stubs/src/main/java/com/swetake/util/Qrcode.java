package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for com.swetake.util.Qrcode: builds the QR code symbol with ZXing's encoder. ZXing
 * picks the encode mode from the content itself (numeric, alphanumeric or byte); the content bytes
 * go into the symbol unchanged, without an ECI.
 */
public class Qrcode {

	private char errorCorrect = 'M';
	private int version = 1;

	/**
	 * @param errorCorrect 'L', 'M', 'Q' or 'H'
	 */
	public void setQrcodeErrorCorrect(char errorCorrect) {
		this.errorCorrect = errorCorrect;
	}

	/**
	 * @param encodeMode 'A' (alphanumeric), 'N' (numeric) or 'B' (byte); not used, ZXing picks the
	 *            densest of these that the content allows
	 */
	public void setQrcodeEncodeMode(char encodeMode) {
	}

	/**
	 * @param version 1 to 40
	 */
	public void setQrcodeVersion(int version) {
		this.version = version;
	}

	/**
	 * @return the modules as [x][y], true for dark, without a quiet zone
	 * @throws IllegalArgumentException when the content does not fit the version
	 */
	public boolean[][] calQrcode(byte[] content) {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.QR_VERSION, version);
		ByteMatrix matrix;
		try {
			// ISO-8859-1 maps each byte to one character and back
			matrix = Encoder.encode(new String(content, StandardCharsets.ISO_8859_1),
					ErrorCorrectionLevel.valueOf(String.valueOf(errorCorrect)), hints).getMatrix();
		} catch (WriterException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
		for (int x = 0; x < modules.length; x++) {
			for (int y = 0; y < modules[x].length; y++) {
				modules[x][y] = matrix.get(x, y) == 1;
			}
		}
		return modules;
	}
}
