package com.velnelin.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Checks whether a xulrunner executable is reachable on the PATH.
 */
public class FindXulrunner {

	public FindXulrunner() {
	// empty
	}

	/**
	 * Tries to run the command "xulrunner -version" to see if it is a valid
	 * xulrunner installation.
	 * 
	 * @return a string with the response from xulrunner or an empty string if not
	 *         found
	 */
	protected static String findXulrunner() {
		String result = "";
		Process p = null;
		BufferedReader br = null;
		try {
			ProcessBuilder pb = new ProcessBuilder("xulrunner", "-version");
			// Merging stderr into stdout lets the version text be read from one stream whichever
			// stream the command writes to.
			pb.redirectErrorStream(true);
			p = pb.start();
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			// Only the first output line is examined; if the process prints nothing, readLine
			// returns null and the catch block reports the failure.
			String line = br.readLine();
			// Accepts only output whose first line starts with the XULRunner banner; any other
			// reply yields an empty result.
			if (line.startsWith("Mozilla XULRunner")) {
				result = line;
			} else {
				System.err.println(Messages.getString("FindXulrunner.3"));
				System.err.println(Messages.getString("FindXulrunner.4"));
			}
		} catch (Exception ioe) {
			System.err.println(Messages.getString("FindXulrunner.5"));
			System.err.println(Messages.getString("FindXulrunner.6"));
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				// nothing left to read
			}
			if (p != null) {
				p.destroy();
			}
		}
		return result;
	}

	public static void main(String[] args) {
		System.out.println(findXulrunner());
	}
}
