/*
 * Drives the installer wizard's SWT widgets directly instead of through real clicks, checking its
 * pages, an install into a temporary folder and how it settles the default locale. The static
 * helpers find controls by walking the widget tree and imitate a press by setting a radio's
 * selection and then firing a Selection event. The system properties and English locale are set in
 * setUp, before any wizard is built. Tests that keep their wizard in the field leave disposing its
 * display to tearDown.
 */
package com.velnelin.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the wizard from the assembled example package (the working directory of the tests), with
 * xulrunner's stand-in on the PATH. The test stands in for Sun's Java 1.6 runtime itself.
 */
public class InstallWizardTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InstallWizard wizard;

	@Before
	public void setUp() {
		// Set before each test builds its wizard, which reads them when it checks the running
		// Java.
		System.setProperty("java.version", "1.6.0_45"); //$NON-NLS-1$ //$NON-NLS-2$
		System.setProperty("java.vendor", "Sun Microsystems Inc."); //$NON-NLS-1$ //$NON-NLS-2$
		// Fixes the bundle Messages uses, so lookups such as "InstallWizard.15" match the wizard's
		// labels and the record's lang comes out as "en".
		Locale.setDefault(Locale.ENGLISH);
	}

	@After
	public void tearDown() {
		// Stays null when a test fails before building a wizard; disposing the display also
		// disposes the shell, so the next test can create a new Display.
		if (wizard != null) {
			wizard.shell.getDisplay().dispose();
		}
	}

	@Test
	public void pagesShowTheScriptAndKeepTheLicenceChoice() throws Exception {
		wizard = new InstallWizard();
		assertEquals("Example 1.0", wizard.shell.getText()); //$NON-NLS-1$
		assertTrue(find(wizard.shell, StyledText.class).get(0).getText().contains("Example 1.0")); //$NON-NLS-1$

		// The next page holds two radios: next stays disabled until the first is chosen and is
		// disabled again by the second.
		press(wizard.next);
		assertFalse(wizard.next.getEnabled());
		List<Button> radios = radios(wizard.shell);
		press(radios.get(0));
		assertTrue(wizard.next.getEnabled());
		press(radios.get(1));
		assertFalse(wizard.next.getEnabled());
		press(radios.get(0));

		press(wizard.next);
		// Expected default folder: "/opt/examplesoft/example" for root, otherwise the home folder
		// plus "/example".
		String home = System.getProperty("user.name").equals("root") ? "/opt/examplesoft" : System.getProperty("user.home"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(home + "/example", find(wizard.shell, Text.class).get(0).getText()); //$NON-NLS-1$

		// After the button labelled by key InstallWizard.15, the first radio must still be
		// selected and next enabled, so the choice outlives leaving its page.
		press(button(wizard.shell, Messages.getString("InstallWizard.15"))); //$NON-NLS-1$
		assertTrue(radios(wizard.shell).get(0).getSelection());
		assertTrue(wizard.next.getEnabled());
	}

	@Test
	public void installsIntoTheChosenFolder() throws Exception {
		// A settings.conf holding "mine" exists before the install; the test expects it left
		// unchanged and kept out of the record.
		File dir = new File(tmp.getRoot(), "example"); //$NON-NLS-1$
		File settings = new File(dir, "settings.conf"); //$NON-NLS-1$
		dir.mkdir();
		FileWriter writer = new FileWriter(settings);
		writer.write("mine"); //$NON-NLS-1$
		writer.close();
		List<String> recorded = new ArrayList<String>();
		try {
			wizard = new InstallWizard();
			press(wizard.next);
			press(radios(wizard.shell).get(0));
			press(wizard.next);
			find(wizard.shell, Text.class).get(0).setText(dir.getPath());
			press(wizard.next);

			// The record's product element lists each installed path as a file child; these are
			// gathered for the asserts and for cleanup.
			Element record = new SAXBuilder().build(new File(dir, "installdata/.uninstall.xml")).getRootElement(); //$NON-NLS-1$
			Element product = record.getChild("product"); //$NON-NLS-1$
			for (Object file : product.getChildren("file")) { //$NON-NLS-1$
				recorded.add(((Element) file).getText());
			}
			assertEquals("en", record.getAttributeValue("lang")); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals("Example", product.getAttributeValue("programName")); //$NON-NLS-1$ //$NON-NLS-2$
			assertTrue(new File(dir, "example.sh").isFile()); //$NON-NLS-1$
			assertTrue(recorded.contains(dir + "/example.sh")); //$NON-NLS-1$
			assertTrue(recorded.contains(dir + "/installdata")); //$NON-NLS-1$
			// Only the .sh launcher is expected here; the .bat must not be written.
			assertFalse(new File(dir, "example.bat").exists()); //$NON-NLS-1$
			assertEquals("mine", new String(Files.readAllBytes(settings.toPath()))); //$NON-NLS-1$
			assertFalse(recorded.contains(settings.getPath()));
			assertTrue(Files.getPosixFilePermissions(new File(dir, "uninstall.sh").toPath()) //$NON-NLS-1$
					.contains(PosixFilePermission.OWNER_EXECUTE));
			// These paths are only expected when the user is root.
			if (System.getProperty("user.name").equals("root")) { //$NON-NLS-1$ //$NON-NLS-2$
				assertTrue(recorded.contains("/usr/bin/example")); //$NON-NLS-1$
				assertTrue(new File("/usr/share/applications/example.desktop").isFile()); //$NON-NLS-1$
			}
			// The bar must read 100 once press returns, so the whole install runs inside that
			// press.
			assertEquals(100, find(wizard.shell, ProgressBar.class).get(0).getSelection());
		} finally {
			// the Linux shortcut lands outside the folder when installing as root
			for (String path : recorded) {
				// Paths under the temporary folder are left for the rule to delete; only those
				// outside it, such as /usr/bin/example, are removed here.
				if (!path.startsWith(tmp.getRoot().getPath())) {
					new File(path).delete();
				}
			}
		}
	}

	@Test
	public void picksTheLanguageFromTheDefaultLocale() throws Exception {
		// Each row holds language, country and the language expected afterwards: pt_BR gives
		// "pt-br", pt_PT "pt", sv_SE falls back to "en".
		String[][] cases = { { "pt", "BR", "pt-br" }, { "pt", "PT", "pt" }, { "zh", "TW", "zh-tw" }, { "sv", "SE", "en" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0], c[1]));
			// Not kept in the field, so its display is disposed at once, letting the next case
			// create a new one.
			new InstallWizard().shell.getDisplay().dispose();
			assertEquals(c[2], Locale.getDefault().getLanguage());
		}
	}

	static List<Button> radios(Composite parent) {
		List<Button> radios = new ArrayList<Button>();
		for (Button b : find(parent, Button.class)) {
			// SWT uses the Button class for push, radio and check buttons alike, so the style bit
			// tells them apart.
			if ((b.getStyle() & SWT.RADIO) != 0) {
				radios.add(b);
			}
		}
		return radios;
	}

	static Button button(Composite parent, String text) {
		for (Button b : find(parent, Button.class)) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		// A missing label fails the test with that label as the message.
		throw new AssertionError(text);
	}

	/**
	 * Does what a click does: a radio is selected first, then the button's listeners run.
	 */
	static void press(Button button) {
		if ((button.getStyle() & SWT.RADIO) != 0) {
			// notifyListeners changes no selection itself, so without this a listener would read
			// the radio's old state.
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Depth-first, each control before its descendants, so get(0) is the first match in tree
	 * order.
	 */
	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}
}
