/*
 * Checks the QR encoder's module matrix and its PNG output by decoding both with ZXing. The matrix
 * test passes the modules straight to ZXing's Decoder, and the image tests read the pixels back
 * through QRCodeReader.
 */
package com.lanvelix.cbframework.common.util;

import static org.junit.Assert.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Decoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CBQRCodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The encoder's matrix is [x][y]; ZXing's decoder takes [y][x]. */
	private static String decode(boolean[][] m) throws Exception {
		// The matrix is square, so both sides take m.length.
		boolean[][] rows = new boolean[m.length][m.length];
		for (int x = 0; x < m.length; x++)
			for (int y = 0; y < m.length; y++)
				rows[y][x] = m[x][y];
		return new Decoder().decode(rows).getText();
	}

	private static String decodeImage(byte[] png) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		int w = img.getWidth(), h = img.getHeight();
		RGBLuminanceSource source = new RGBLuminanceSource(w, h, img.getRGB(0, 0, w, h, null, 0, w));
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void encodeWithAutomaticVersion() throws Exception {
		String text = "https://example.com/pay?id=12345";
		boolean[][] small = CBQRCodeEncoder.encode(text.getBytes());
		// Version v has 17 + 4v modules per side, so version 5 has 17 + 20 = 37.
		assertEquals(37, small.length); // the search starts at version 5
		assertEquals(text, decode(small));

		char[] big = new char[400];
		Arrays.fill(big, 'q');
		// 400 bytes at error correction level H do not fit version 5, so a larger version is
		// chosen.
		boolean[][] large = CBQRCodeEncoder.encode(new String(big).getBytes(), 'H');
		assertTrue(large.length > 37);
		assertEquals(new String(big), decode(large));

		// Data too large for any version, or for a fixed version 5 given as the second argument,
		// returns null.
		assertNull(CBQRCodeEncoder.encode(new byte[3000]));
		assertNull(CBQRCodeEncoder.encode(new String(big).getBytes(), 5));
	}

	@Test
	public void pngBytesAndFile() throws Exception {
		CBQRCodeImage image = new CBQRCodeImage();
		byte[] png = image.getImageData("hello".getBytes(), CBQRCodeImage.IMAGE_FORMAT_PNG);
		assertEquals("hello", decodeImage(png));
		// 37 modules of 3 pixels and a 2 pixel margin on each side
		assertEquals(37 * 3 + 4, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

		// saveImage writes to the path and returns true; a folder given as the path returns false.
		File file = new File(tmp.getRoot(), "qr.png");
		assertTrue(image.saveImage("hello".getBytes(), file.getPath(), "png"));
		assertEquals("hello", decodeImage(Files.readAllBytes(file.toPath())));
		assertFalse(image.saveImage("hello".getBytes(), tmp.getRoot().getPath(), "png"));
	}
}
