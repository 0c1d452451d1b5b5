/*
 * Writes the listed files into one zip archive at zipFile, each entry named by the file's bare
 * name with no folders. A second file with the same name makes putNextEntry throw ZipException.
 */
package com.fenvidex.businesscardreader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A zip file of the given files, each stored under its own name. */
public class Archive {
	private final String[] files;
	private final String zipFile;

	public Archive(String[] files, String zipFile) {
		this.files = files;
		this.zipFile = zipFile;
	}

	public void zip() throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (String path : files) {
				File f = new File(path);
				// Skips paths that are not regular files, and skips the zip itself, which is being
				// written.
				if (!f.isFile() || f.getPath().equals(new File(zipFile).getPath()))
					continue;
				out.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
	}
}
