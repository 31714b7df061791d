package com.velnelin.installer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FindXulrunnerTest {

	@Test
	public void answersWithTheBannerOfTheXulrunnerOnThePath() {
		// the build puts stubs/ on the PATH of the test JVM
		String banner = FindXulrunner.findXulrunner();
		// The banner itself is the message when it fails to match.
		assertTrue(banner, banner.matches("Mozilla XULRunner \\S+ - \\S+")); //$NON-NLS-1$
	}
}
