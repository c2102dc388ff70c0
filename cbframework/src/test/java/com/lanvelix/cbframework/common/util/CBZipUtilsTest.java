/*
 * Checks the zip helpers end to end on files in a temporary folder: archiving a folder or a list
 * of entries, listing and extracting an archive, reading one entry by pattern, archiving a bare
 * name in the working folder, and skipping entries that would land outside the extraction target.
 */
package com.lanvelix.cbframework.common.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CBZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes UTF-8 text to a path under the temporary folder, creating its parent folders first.
	 */
	private File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	@Test
	public void archiveListExtractAndReadOne() throws Exception {
		write("src/a.txt", "A");
		write("src/sub/b.txt", "B");
		new File(tmp.getRoot(), "src/empty").mkdirs();
		File zip = new File(tmp.getRoot(), "out.zip");
		// The archive keeps the folder name src as the first part of each entry path.
		CBZipUtils.archive(new File(tmp.getRoot(), "src"), zip);

		// The list holds files only: the empty folder is not listed, yet extraction recreates it.
		assertEquals(new HashSet<String>(Arrays.asList("src/a.txt", "src/sub/b.txt")),
				new HashSet<String>(CBZipUtils.getArchiveFileList(zip.getPath())));
		File out = tmp.newFolder("x");
		CBZipUtils.dearchive(zip, out);
		assertEquals("B", new String(Files.readAllBytes(new File(out, "src/sub/b.txt").toPath())));
		assertTrue(new File(out, "src/empty").isDirectory());
		// The pattern is matched against entry names; no match returns null, as does listing a
		// missing archive.
		assertEquals("A", new String(CBZipUtils.dearchiveOneFileToBytes(zip, ".*/a\\.txt")));
		assertNull(CBZipUtils.dearchiveOneFileToBytes(zip, "none"));
		assertNull(CBZipUtils.getArchiveFileList(new File(tmp.getRoot(), "missing.zip").getPath()));

		// list entries are "name|folder prefix|path in the archive"
		File list = new File(tmp.getRoot(), "list.zip");
		CBZipUtils.archive(Arrays.asList("a.txt|" + tmp.getRoot() + "/src/|pub/"), list.getPath());
		assertEquals(Arrays.asList("pub/a.txt"), CBZipUtils.getArchiveFileList(list.getPath()));

		// a bare file name is archived beside itself, in the working folder, and extracted there
		File bare = new File(tmp.getRoot().getName() + ".txt");
		Files.write(bare.toPath(), "C".getBytes());
		File bareZip = new File(bare.getName() + ".zip");
		try {
			// Archiving a bare name writes name.zip beside it; deleting the source means
			// extraction has to recreate it.
			CBZipUtils.archive(bare.getName());
			bare.delete();
			CBZipUtils.dearchive(bareZip.getName());
			assertEquals("C", new String(Files.readAllBytes(bare.toPath())));
		} finally {
			bare.delete();
			bareZip.delete();
		}
	}

	@Test
	public void extractSkipsEntriesLeavingTheTarget() throws Exception {
		File zip = new File(tmp.getRoot(), "evil.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Two names climb out of the target, and one, ok/../in.txt, resolves back inside it.
		for (String name : new String[] { "../evil.txt", "d/../../evil2.txt", "ok/../in.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(1);
			out.closeEntry();
		}
		out.close();
		File target = tmp.newFolder("t");
		// Only the entry that stays inside is written, as t/in.txt; the other two are skipped
		// without an error.
		CBZipUtils.dearchive(zip, target);
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertFalse(new File(tmp.getRoot(), "evil2.txt").exists());
		assertTrue(new File(target, "in.txt").isFile());
	}
}
