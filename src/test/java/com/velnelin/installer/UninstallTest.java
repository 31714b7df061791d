package com.velnelin.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the uninstaller as its launcher does, from the folder that holds installdata/ (the working
 * directory of the tests), on a record of two products whose files lie in a temporary folder.
 */
public class UninstallTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void removesTheChosenOfSeveralProducts() throws Exception {
		File dir = tmp.newFolder("a"); //$NON-NLS-1$
		File sub = new File(dir, "sub"); //$NON-NLS-1$
		File first = new File(sub, "first.txt"); //$NON-NLS-1$
		// shared.txt belongs to both products, so removing First must keep it.
		File shared = tmp.newFile("shared.txt"); //$NON-NLS-1$
		File second = tmp.newFile("second.txt"); //$NON-NLS-1$
		sub.mkdir();
		first.createNewFile();
		Element root = new Element("installdata").setAttribute("lang", "en"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the parent folder is listed before its child, as a record may list them
		root.addContent(product("First", dir, sub, first, shared)); //$NON-NLS-1$
		root.addContent(product("Second", second, shared)); //$NON-NLS-1$
		// Relative to the working directory, which must hold installdata/; any record there is
		// replaced and deleted afterwards.
		File record = new File("installdata/.uninstall.xml"); //$NON-NLS-1$
		FileOutputStream out = new FileOutputStream(record);
		new XMLOutputter().output(new Document(root), out);
		out.close();

		final Throwable[] failure = new Throwable[1];
		new Thread() {
			@Override
			public void run() {
				// the shell is made once the display is ready
				while (Uninstall.shell == null) {
					Thread.yield();
				}
				// Widgets may only be touched on the UI thread, so the clicks run through
				// asyncExec once main's event loop is running.
				Uninstall.shell.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							InstallWizardTest.press(InstallWizardTest.radios(Uninstall.shell).get(0));
							InstallWizardTest.press(InstallWizardTest.button(Uninstall.shell, Messages.getString("Uninstall.3"))); //$NON-NLS-1$
						} catch (Throwable t) {
							// Kept so a failure on the UI thread fails the test after main
							// returns.
							failure[0] = t;
						}
					}
				});
			}
		}.start();
		try {
			// Blocks until the uninstaller is done; the clicks above run inside it.
			Uninstall.main(new String[0]);
			Display.getCurrent().dispose();

			assertNull(failure[0]);
			// dir can only be gone once sub and first.txt went first, whatever the listed order.
			assertFalse(dir.exists());
			assertTrue(shared.exists());
			assertTrue(second.exists());
			List<?> left = new SAXBuilder().build(record).getRootElement().getChildren("product"); //$NON-NLS-1$
			assertEquals(1, left.size());
			assertEquals("Second", ((Element) left.get(0)).getAttributeValue("programName")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			record.delete();
		}
	}

	private static Element product(String name, File... files) {
		Element product = new Element("product").setAttribute("programName", name).setAttribute("version", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (File f : files) {
			product.addContent(new Element("file").setText(f.getPath())); //$NON-NLS-1$
		}
		return product;
	}
}
