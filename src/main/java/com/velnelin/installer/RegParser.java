package com.velnelin.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the values of a Windows registry key from the .reg text that regedit exports. Values stay
 * as exported, with their backslashes doubled.
 */
public class RegParser {
	/**
	 * Matches only one-line string values; dword, hex and continued lines are skipped.
	 */
	private static final Pattern VALUE = Pattern.compile("\"([^\"]*)\"=\"(.*)\""); //$NON-NLS-1$
	private Hashtable<String, String> keys = new Hashtable<String, String>();

	/**
	 * Exports key, which the caller passes already quoted, and keeps the "name"="value" lines of
	 * the export. The key's own values come first in it, so a name met again in a subkey does not
	 * replace them.
	 */
	public void readTree(String key) throws IOException, InterruptedException {
		File tmp = File.createTempFile("reg", ".reg"); //$NON-NLS-1$ //$NON-NLS-2$
		// regedit /E writes the key with all its subkeys; waitFor lets the export finish before
		// the file is read.
		Process process = Runtime.getRuntime().exec("regedit /E \"" + tmp.getAbsolutePath() + "\" " + key); //$NON-NLS-1$ //$NON-NLS-2$
		process.waitFor();
		// regedit exports in UTF-16 with a byte order mark
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tmp), "UTF-16")); //$NON-NLS-1$
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = VALUE.matcher(line);
			if (m.matches() && !keys.containsKey(m.group(1))) {
				keys.put(m.group(1), m.group(2));
			}
		}
		reader.close();
		tmp.delete();
	}

	public String getKey(String name) {
		return keys.get(name);
	}

	public String getProgramfilesDir() throws IOException, InterruptedException {
		readTree("\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\""); //$NON-NLS-1$
		// Gives null when the export holds no such value.
		return getKey("ProgramFilesDir"); //$NON-NLS-1$
	}
}
