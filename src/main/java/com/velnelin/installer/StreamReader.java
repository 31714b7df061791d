package com.velnelin.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream to its end on its own thread, so that a process writing to it never stalls on a
 * full pipe.
 */
public class StreamReader extends Thread {
	private InputStream stream;
	private StringBuffer result = new StringBuffer();

	public StreamReader(InputStream stream) {
		this.stream = stream;
	}

	@Override
	public void run() {
		try {
			InputStreamReader reader = new InputStreamReader(stream);
			char[] array = new char[1024];
			int len;
			// read returns -1 at the end and never 0 for a non-empty buffer.
			while ((len = reader.read(array)) > 0) {
				result.append(array, 0, len);
			}
			reader.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Complete only after the thread has ended, so join it first.
	 */
	public String getResult() {
		return result.toString();
	}
}
