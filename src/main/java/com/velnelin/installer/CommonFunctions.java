package com.velnelin.installer;

import java.io.File;

/**
 * Path helpers shared by the installer. Both answers use the platform's separator.
 */
public class CommonFunctions {

	/**
	 * Resolves path against dir; an absolute path stays as it is.
	 */
	static String getAbsolutePath(String dir, String path) {
		File f = new File(path);
		if (f.isAbsolute()) {
			return f.getPath();
		}
		return new File(dir, path).getPath();
	}

	/**
	 * Gives path, which lies under dir, relative to dir.
	 */
	static String getRelativePath(String dir, String path) {
		String base = new File(dir).getAbsolutePath();
		// A root such as / already ends in one.
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		// For dir /opt and path /opt/a/b, base becomes /opt/ and the answer a/b.
		return new File(path).getAbsolutePath().substring(base.length());
	}
}
