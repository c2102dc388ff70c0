/*
 * Packs files and directory trees into zip archives, lists and unpacks them, and reads one
 * matching entry into memory. The public archive overloads turn their arguments into a File source
 * and a File target, open one ZipOutputStream, and pass it to addToArchive. That method recurses
 * through addDirectory and addFile, so every entry is written into that single stream before it is
 * closed. The dearchive overloads likewise open a ZipInputStream and pass it to extractAll, which
 * walks the entries in order and writes each one through extractFile. Entry paths inside the
 * archive are built by string concatenation with '/' as the separator.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Declared abstract with only static members, so it is used without instances.
 */
public abstract class CBZipUtils {

	/**
	 * 取zip文件中的文件列表(文件夹列表不会包含在内)
	 * 
	 * @param zipFile
	 *            zip文件
	 * @return
	 */
	public static List<String> getArchiveFileList(String zipFile) {

		ZipInputStream in = null;
		ZipEntry entry = null;
		List<String> files = new ArrayList<String>();

		try {

			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(
					zipFile)));

			// Entries come in archive order, and directory entries are skipped, so an archive
			// holding only folders yields an empty list rather than null.
			while ((entry = in.getNextEntry()) != null) {
				String fileName = entry.getName();
				if (entry.isDirectory() == false) {
					files.add(fileName);
				}
			}

			return files;
		} catch (IOException ex) {
			CBLogger.t(ex);
			// Any read failure is logged and reported as null, so callers must tell null (failure)
			// apart from an empty list.
			return null;
		} finally {
			CBStreamOperator.close(in);
		}
	}

	/**
	 * 轉存檔文件。<br>
	 * <br>
	 * inputList列表中文件名的格式如下：<br>
	 * ''物理名|文件夹前缀|发布路径''<br>
	 * 其中<br>
	 * <li>物理名字是必须的
	 * <li>发布路径缺省时用''空''
	 * <li>发布文件夹前缀缺省时用''空''
	 * 
	 * @param inputList
	 *            文件列表
	 * @param outZipFileName
	 *            生成zip文件名
	 */
	public static void archive(List<String> inputList, String outZipFileName)
			throws Exception {
		archive(inputList, new File(outZipFileName));
	}

	/**
	 * 轉存檔文件。<br>
	 * <br>
	 * inputList列表中文件名的格式如下：<br>
	 * ''物理名|文件夹前缀|发布路径''<br>
	 * 其中<br>
	 * <li>物理名字是必须的
	 * <li>发布路径缺省时用''空''
	 * <li>发布文件夹前缀缺省时用''空''
	 * 
	 * @param inputList
	 *            文件列表
	 * @param outZipFile
	 *            生成zip文件
	 */
	public static void archive(List<String> inputList, File outZipFile)
			throws Exception {

		ZipOutputStream out = null;
		String sourcePath = null;
		String[] parts = null;

		// The target is opened before the loop, and the finally block closes it whether or not an
		// input fails.
		out = new ZipOutputStream(new FileOutputStream(outZipFile));
		try {
			for (String spec : inputList) {
				// Example: "a.txt|/tmp/|docs/" splits into three parts. The prefix is glued in
				// front with no separator added, giving the source /tmp/a.txt, and the entry
				// becomes docs/ plus the file's own name, docs/a.txt.
				parts = spec.split("\\|");
				sourcePath = parts.length > 1 ? parts[1] + parts[0] : parts[0];
				// Only the last name segment of the source becomes the entry name, so any folders
				// written inside the physical name are dropped from the entry.
				addFile(new File(sourcePath), out, parts.length > 2 ? parts[2] : "");
			}

			out.flush();
		} finally {
			out.close();
		}
	}

	public static void archive(String inputSource, String outZipFileName)
			throws Exception {
		archive(new File(inputSource), outZipFileName);
	}

	public static void archive(File inputSource, File outZipFile)
			throws Exception {

		ZipOutputStream out = null;
		out = new ZipOutputStream(new FileOutputStream(outZipFile));
		try {
			// Starting with an empty path makes a source directory's own name the top folder
			// inside the archive.
			addToArchive(inputSource, out, "");
			out.flush();
		} finally {
			out.close();
		}
	}

	public static void archive(File file) throws Exception {
		String name = file.getName();
		String path = file.getAbsoluteFile().getParent();
		// Example: /data/report becomes /data/report.zip beside it, whether report is a file or a
		// folder.
		archive(file, path + File.separator + name + ".zip");
	}

	public static void archive(File inputSource, String outZipFileName)
			throws Exception {
		archive(inputSource, new File(outZipFileName));
	}

	public static void archive(String sourceFile) throws Exception {
		archive(new File(sourceFile));
	}

	/**
	 * 递归压缩方法
	 * 
	 * @param sourceFile
	 *            源文件
	 * @param out
	 *            压缩文件/输出流
	 * @param path
	 *            相对的压缩文件的路径
	 * @throws Exception
	 */

	private static void addToArchive(File sourceFile, ZipOutputStream out,
			String path) throws Exception {

		if (sourceFile.isDirectory()) {
			addDirectory(sourceFile, out, path);
		} else {
			addFile(sourceFile, out, path);
		}
	}

	private static void addDirectory(File sourceFile, ZipOutputStream out,
			String path) throws Exception {

		File children[] = sourceFile.listFiles();

		// An empty folder gets an explicit entry ending in '/', since it would otherwise leave no
		// trace; non-empty folders are implied by their children's paths.
		if (children.length < 1) {// 对于空的文件夹
			out.putNextEntry(new ZipEntry(path + sourceFile.getName() + "/"));
			out.closeEntry();
		}

		for (File file : children) {
			// Each level appends its own name and '/', so a file c in folder b under a yields the
			// entry a/b/c.
			addToArchive(file, out, path + sourceFile.getName() + "/");
		}
	}

	private static void addFile(File sourceFile, ZipOutputStream out,
			String path) throws Exception {

		ZipEntry entry = new ZipEntry(path + sourceFile.getName());
		// The size is declared up front from the file length, and ZipOutputStream checks it
		// against the bytes actually written when the entry is closed.
		entry.setSize(sourceFile.length());
		out.putNextEntry(entry);
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				sourceFile));

		int countBytes;
		byte buf[] = new byte[1024];

		try {
			while ((countBytes = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, countBytes);
			}
		} finally {
			in.close();
		}
		out.closeEntry();

	}

	/**
	 * <p>
	 * 解压缩
	 * </p>
	 * 
	 * @param inZipFile
	 * @throws Exception
	 */
	public static void dearchive(File inZipFile) throws Exception {
		// Unpacks into the zip file's own parent directory.
		dearchive(inZipFile, inZipFile.getAbsoluteFile().getParent());
	}

	/**
	 * <p>
	 * 解压缩
	 * </p>
	 * 
	 * @param inZipFile
	 * @param outPath
	 * @throws Exception
	 */
	public static void dearchive(File inZipFile, File outPath) throws Exception {

		ZipInputStream in = null;

		in = new ZipInputStream(new FileInputStream(inZipFile));
		try {
			extractAll(outPath, in);
		} finally {
			in.close();
		}
	}

	/**
	 * <p>
	 * 解压缩
	 * </p>
	 * 
	 * @param inZipFile
	 * @param outPath
	 * @throws Exception
	 */
	public static void dearchive(File inZipFile, String outPath)
			throws Exception {
		dearchive(inZipFile, new File(outPath));
	}

	static void extractAll(File outPath, ZipInputStream in)
			throws Exception {

		ZipEntry fileEntry = null;

		File file = null;

		// The canonical root gets a trailing separator so that a sibling such as /out2 does not
		// pass the prefix test for /out.
		String outRoot = outPath.getCanonicalPath();
		if (!outRoot.endsWith(File.separator)) {
			outRoot = outRoot + File.separator;
		}

		while ((fileEntry = in.getNextEntry()) != null) {

			String outFileName = outPath.getPath() + File.separator
					+ fileEntry.getName();
			// Entry names are joined raw to the target, so '..' segments are resolved only by the
			// canonical check below; for example, root /out and entry ../x give /x, which is
			// skipped.
			file = new File(outFileName);

			// 跳过会解压到目标目录之外的条目
			if (!file.getCanonicalPath().startsWith(outRoot)) {
				continue;
			}

			// Parents are created first because an archive need not list directory entries before
			// the files inside them.
			ensureParentDirectory(file);

			if (fileEntry.isDirectory()) {
				file.mkdirs();
				continue;
			}

			// extractFile reads only up to the end of the current entry, which leaves the stream
			// positioned for the next getNextEntry.
			extractFile(file, in);
		}
	}

	/**
	 * <p>解压缩zip文件</p>
	 * @param zipFilePath
	 * @throws Exception
	 */
	public static void dearchive(String zipFilePath) throws Exception {
		dearchive(new File(zipFilePath));
	}

	/**
	 * <p>
	 * 解压缩
	 * </p>
	 * 
	 * @param inZipFile
	 * @param outPath
	 * @throws Exception
	 */
	public static void dearchive(String inZipFile, String outPath)
			throws Exception {
		dearchive(new File(inZipFile), outPath);
	}

	/**
	 * <p>解壓單文件内容</p>
	 * @param file
	 * @throws Exception
	 */
	private static void extractFile(File file, ZipInputStream in)
			throws Exception {

		BufferedOutputStream out = new BufferedOutputStream(
				new FileOutputStream(file));

		int countBytes;
		byte buf[] = new byte[1024];

		try {
			while ((countBytes = in.read(buf, 0, buf.length)) != -1) {
				out.write(buf, 0, countBytes);
			}
		} finally {
			out.close();
		}

	}

	/**
	 * Creates missing ancestors from the top down by recursing before mkdir; reaching an existing
	 * directory ends the recursion.
	 */
	private static void ensureParentDirectory(File file) {

		File dir = file.getParentFile();

		if (!dir.exists()) {
			ensureParentDirectory(dir);
			dir.mkdir();
		}
	}

	public static byte[] dearchiveOneFileToBytes(File zipFile,
			String zipSingleFileReg) throws IOException {

		ZipInputStream in = null;
		ZipEntry zipEntry = null;
		String fileName = null;
		ByteArrayOutputStream baos = null;
		byte data[] = null;
		int count = 0;
		byte buf[] = null;

		in = new ZipInputStream(new FileInputStream(zipFile));
		baos = new ByteArrayOutputStream();

		while ((zipEntry = in.getNextEntry()) != null) {

			if (zipEntry.isDirectory()) {
				continue;
			}

			fileName = zipEntry.getName();

			// String.matches requires the regex to match the whole entry name, including any
			// folder path, so "a.txt" does not match "dir/a.txt"; the first matching entry wins.
			if (fileName.matches(zipSingleFileReg)) {

				buf = new byte[1024];

				while ((count = in.read(buf, 0, 1024)) != -1) {
					baos.write(buf, 0, count);
				}

				baos.close();
				in.close();
				data = baos.toByteArray();
				break;
			} else {
				// Non-matching entries are read to their end and discarded before moving on to the
				// next one.
				buf = new byte[1024];
				while ((count = in.read(buf, 0, 1024)) != -1) {

				}
			}
		}
		in.close();
		// Null when no file entry matches.
		return data;
	}

	public static byte[] dearchiveOneFileToBytes(String zipFileName,
			String zipSingleFileReg) throws IOException {
		return dearchiveOneFileToBytes(new File(zipFileName), zipSingleFileReg);
	}
}
