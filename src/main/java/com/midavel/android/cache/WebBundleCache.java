package com.midavel.android.cache;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The web pages' bundles unpacked on the device, a folder for each page path, under one root.
 */
public class WebBundleCache {
	/** A bundle: the folder its files are in, and the path of the page they make. */
	public static class BundleDescriptor {
		private final File sourceDir;
		private final String urlPath;

		BundleDescriptor(File sourceDir, String urlPath) {
			this.sourceDir = sourceDir;
			this.urlPath = urlPath;
		}

		public File getSourceDir() {
			return sourceDir;
		}

		public String getUrlPath() {
			return urlPath;
		}
	}

	private final File root;

	public WebBundleCache(File root) {
		this.root = root;
	}

	private File dir(String urlPath) {
		// Every character but letters, digits, dot, underscore and hyphen becomes '_', so
		// "/news/list" gives "_news_list". Distinct paths can share a folder: "/a/b" and "/a_b"
		// both give "_a_b".
		return new File(root, urlPath.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/** The page's bundle, or null when none is unpacked. */
	public BundleDescriptor get(String urlPath) {
		File dir = dir(urlPath);
		// Any folder that exists counts as a bundle, even an empty one.
		return dir.isDirectory() ? new BundleDescriptor(dir, urlPath) : null;
	}

	/** Unpacks the tar.gz archive as the page's bundle, in place of the one it had. */
	public BundleDescriptor put(String urlPath, File archive) throws IOException {
		File dir = dir(urlPath);
		// Old files go first, so none outlive the new archive.
		FileUtils.deleteDirectory(dir);
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream(archive)))) {
			for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
				File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Archives need not list a folder before the files in it.
					file.getParentFile().mkdirs();
					// Copies only the current entry's bytes. A second entry with the same name
					// throws, since an existing file is not replaced.
					Files.copy(tar, file.toPath());
				}
			}
		}
		// Makes the folder even for an empty archive, so get finds the bundle afterwards.
		dir.mkdirs();
		return new BundleDescriptor(dir, urlPath);
	}
}
