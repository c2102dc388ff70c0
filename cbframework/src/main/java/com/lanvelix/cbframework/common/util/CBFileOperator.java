/*
 * Reads, writes, copies, deletes and unzips files. Paths that start with the asset prefix are
 * opened through the application's AssetManager instead of the filesystem. getFileStream is the
 * shared opener behind getFileContent and unZip, and it returns null rather than throwing for
 * missing files. Writers create parent directories before opening output, and the streams they
 * open are closed through CBStreamOperator.close in finally blocks.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBIOException;
import com.lanvelix.cbframework.log.CBLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipInputStream;

/**
 * 文件操作工具类<br>
 * 以"file:///android_asset/"开头的路径读取应用的assets
 */
public class CBFileOperator {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	/**
	 * 读取文件全部内容，文件不存在时返回null
	 */
	public static byte[] getFileContent(String path) throws CBIOException {
		InputStream in = getFileStream(path);
		if (in == null) {
			return null;
		}
		return CBStreamOperator.getInputStreamBytes(in, true);
	}

	/**
	 * 打开文件输入流，文件不存在时返回null
	 */
	public static InputStream getFileStream(String path) {
		try {
			// Only IOException is caught, so a null path throws NullPointerException.
			if (path.startsWith(ASSET_PREFIX)) {
				return CBFramework.getApplication().getAssets().open(path.substring(ASSET_PREFIX.length()));
			}
			File file = new File(path);
			// A directory or a missing path falls through to null; a missing asset throws
			// IOException, which is logged before returning null.
			if (file.isFile()) {
				return new FileInputStream(file);
			}
		} catch (IOException e) {
			CBLogger.t(e);
		}
		return null;
	}

	/**
	 * 保存数据到文件，自动创建上级目录
	 */
	public static void saveToFileByBytes(String path, byte[] data) throws CBIOException {
		File file = new File(path);
		// The parent must exist before FileOutputStream opens the file.
		ensureParent(file);
		OutputStream out = null;
		try {
			// An existing file is truncated and replaced.
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			throw new CBIOException(e, "MPCM013");
		} finally {
			// Runs on both success and failure.
			CBStreamOperator.close(out);
		}
	}

	/**
	 * 按字符集保存字符串到文件，charset为null时使用系统默认字符集
	 */
	public static void saveToFileByString(String path, String text, String charset) throws CBIOException {
		try {
			// An unknown charset name is reported with the same code as a write failure.
			saveToFileByBytes(path, charset == null ? text.getBytes() : text.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			throw new CBIOException(e, "MPCM013");
		}
	}

	/**
	 * 复制文件，自动创建上级目录
	 */
	public static void copyFile(File from, File to) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			// Parents are created only after the source opens, so a missing source leaves no new
			// directories at the target.
			ensureParent(to);
			out = new FileOutputStream(to);
			copyStream(in, out);
		} finally {
			CBStreamOperator.close(in);
			CBStreamOperator.close(out);
		}
	}

	/**
	 * 复制目录(含子目录)
	 * @param overwrite 目标中已存在的文件是否覆盖
	 */
	public static void copyDirectiory(String from, String to, boolean overwrite) throws IOException {
		// listFiles returns null when the path is not a readable directory.
		File[] files = new File(from).listFiles();
		if (files == null) {
			throw new FileNotFoundException(from);
		}
		// Runs before the loop, so empty source directories are reproduced.
		new File(to).mkdirs();
		for (File file : files) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				copyDirectiory(file.getPath(), target.getPath(), overwrite);
			} else if (overwrite || !target.exists()) {
				copyFile(file, target);
			}
		}
	}

	/**
	 * 删除文件，目录连同其内容一起删除
	 */
	public static void deleteFile(String path) {
		// A nonexistent path does nothing and throws nothing.
		delete(new File(path));
	}

	/**
	 * 解压zip文件(含assets中的文件)到目标目录
	 */
	public static void unZip(String zipPath, String toFolder) throws CBException {
		InputStream in = getFileStream(zipPath);
		if (in == null) {
			// A missing zip and a failed extraction share this code.
			throw new CBIOException("MPCM011");
		}
		ZipInputStream zipIn = new ZipInputStream(in);
		try {
			CBZipUtils.extractAll(new File(toFolder), zipIn);
		} catch (Exception e) {
			throw new CBIOException(e, "MPCM011");
		} finally {
			// Closing the ZipInputStream also closes the stream it wraps.
			CBStreamOperator.close(zipIn);
		}
	}

	private static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty directory.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private static void ensureParent(File file) {
		File parent = file.getParentFile();
		// A bare file name has no parent, so nothing is created.
		if (parent != null) {
			parent.mkdirs();
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int count;
		while ((count = in.read(buf)) != -1) {
			// Only count bytes are written, because the last read may fill the buffer only partly.
			out.write(buf, 0, count);
		}
	}
}
