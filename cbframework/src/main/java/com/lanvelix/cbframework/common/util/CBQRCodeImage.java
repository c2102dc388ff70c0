package com.lanvelix.cbframework.common.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * 二维码图片工具类
 * <p>
 * 支持生成 png 格式图片，默认错误校正等级 L，默认字符编码模式 B（二进制）
 * </p>
 */
public class CBQRCodeImage {
	public static final String IMAGE_FORMAT_PNG = "png";

	private int version;// 二维码版本
	private char errorCorrect;// 二维码错误校正等级
	private char encodeMode;// 二维码字符编码模式

	public CBQRCodeImage() {
		// The defaults are automatic version, correction level L and byte mode, all passed
		// unchanged to CBQRCodeEncoder.
		this(CBQRCodeEncoder.QRCODE_VERSION_AUTO, CBQRCodeEncoder.QRCODE_ERROR_CORRECT_L,
				CBQRCodeEncoder.QRCODE_ENCODE_MODE_B);
	}

	public CBQRCodeImage(int version, char errorCorrect, char encodeMode) {
		this.version = version;
		this.errorCorrect = errorCorrect;
		this.encodeMode = encodeMode;
	}

	/**
	 * 获得二维码图片对象
	 * 
	 * @param contentBytes
	 *            二维码内容
	 * @return RenderedImage
	 */
	public RenderedImage getImage(byte[] contentBytes) {
		boolean[][] data = CBQRCodeEncoder.encode(contentBytes, version,
				errorCorrect, encodeMode);
		// Each module is drawn as a 3x3 pixel block, 2 pixels from the top-left corner. For
		// example, module 20 starts at 20 * 3 + 2 = 62.
		int margin = 2;
		int moduleSize = 3;
		// This is the image side length in pixels, with the margin on each side. For example, a
		// 21-module matrix gives 21 * 3 + 4 = 67.
		int size = data[0].length * moduleSize + 2 * margin;
		BufferedImage bufImg = new BufferedImage(size, size,
				BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = bufImg.createGraphics();
		graphics.setBackground(Color.WHITE);
		graphics.clearRect(0, 0, size, size);
		graphics.setColor(Color.BLACK);
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data.length; j++) {
				// The matrix is read as [x][y], so j picks the column and i picks the row.
				if (data[j][i]) {
					graphics.fillRect(j * moduleSize + margin, i * moduleSize + margin, moduleSize, moduleSize);
				}
			}
		}
		graphics.dispose();
		bufImg.flush();
		return bufImg;
	}

	/**
	 * 获得二维码图片二进制数据
	 * 
	 * @param contentBytes
	 *            二维码内容
	 * @param type
	 *            图片格式
	 * @return byte[]
	 */
	public byte[] getImageData(byte[] contentBytes, String type) {
		return getImageData(getImage(contentBytes), type);
	}

	/**
	 * 保存二维码图片至磁盘
	 * 
	 * @param contentBytes
	 *            二维码内容
	 * @param filePath
	 *            保存路径
	 * @param type
	 *            图片格式
	 * @return boolean
	 */
	public boolean saveImage(byte[] contentBytes, String filePath,
			String type) {
		return saveImage(getImage(contentBytes), filePath,
				type);
	}

	/**
	 * 保存二维码图片至磁盘
	 * 
	 * @param image
	 *            二维码图片文件
	 * @param imagePath
	 *            保存路径
	 * @return boolean
	 */
	private boolean saveImage(RenderedImage image, String imagePath,
			String formatName) {
		OutputStream out = null;
		try {
			// This returns false only when an exception reaches this method. An IOException while
			// encoding is printed inside writeImage, and the method still returns true.
			out = new FileOutputStream(imagePath);
			writeImage(image, out, formatName);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			CBStreamOperator.close(out);
		}
		return true;
	}

	/**
	 * 获得二维码图片二进制数据
	 * 
	 * @param image
	 *            二维码图片文件
	 * @return byte[]
	 */
	private byte[] getImageData(RenderedImage image, String formatName) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeImage(image, out, formatName);
		// If writing failed, this holds only the bytes written before the failure, possibly none.
		return out.toByteArray();
	}

	/**
	 * This also closes the caller's stream, so the stream cannot be reused afterwards. Write
	 * errors are printed, not thrown.
	 */
	private void writeImage(RenderedImage image, OutputStream output,
			String format) {
		ImageOutputStream imOut = new MemoryCacheImageOutputStream(output);
		try {
			ImageIO.write(image, format, imOut);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				imOut.close();
			} catch (IOException e) {
			}
			CBStreamOperator.close(output);
		}
	}
}
