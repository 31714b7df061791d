package com.velnelin.installer;

import java.io.IOException;
import java.util.Arrays;

/**
 * Writes and removes a product's entry in the Windows list of installed programs with reg.exe.
 */
public class RegQuery {
	private static final String UNINSTALL = "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\"; //$NON-NLS-1$

	static void registerUninstaller(String programName, String version, String publisher, String web, String installDir,
			String uninstaller, String winExecutable) throws IOException, InterruptedException {
		String key = UNINSTALL + programName;
		add(key, "DisplayName", programName); //$NON-NLS-1$
		add(key, "DisplayVersion", version); //$NON-NLS-1$
		add(key, "Publisher", publisher); //$NON-NLS-1$
		add(key, "URLInfoAbout", web); //$NON-NLS-1$
		add(key, "InstallLocation", installDir); //$NON-NLS-1$
		add(key, "UninstallString", installDir + "\\" + uninstaller); //$NON-NLS-1$ //$NON-NLS-2$
		add(key, "DisplayIcon", installDir + "\\" + winExecutable); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static void deleteKeys(String programName) throws IOException, InterruptedException {
		// /f removes the whole key with its values without asking.
		reg("delete", UNINSTALL + programName, "/f"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void add(String key, String name, String value) throws IOException, InterruptedException {
		// Each value is written as a string; /f replaces an earlier one without a prompt.
		reg("add", key, "/v", name, "/t", "REG_SZ", "/d", value, "/f"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	private static void reg(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = "reg"; //$NON-NLS-1$
		System.arraycopy(args, 0, command, 1, args.length);
		// Each argument goes as its own element, so spaces need no quoting; any nonzero exit
		// becomes an IOException listing the command.
		if (new ProcessBuilder(command).start().waitFor() != 0) {
			throw new IOException(Arrays.toString(command));
		}
	}
}
