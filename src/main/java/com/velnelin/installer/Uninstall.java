/*
 * Removes one installed product recorded in installdata/.uninstall.xml, deleting its files and
 * directories and then updating or deleting that record. main loads the XML and lists its product
 * elements. With one product it asks a yes/no question; with several it shows radio buttons with
 * Accept and Cancel. The chosen element goes into the static prod, and buildPreserve fills
 * preserve with paths listed by the other products. uninstall then deletes the files of prod that
 * are not in preserve while advancing the shared progress bar, so buildPreserve must run first for
 * shared files to survive.
 */
package com.velnelin.installer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

class Uninstall {
	static Shell shell;
	private static Display display;

	/**
	 * Product element being removed; uninstall reads it, so it must be set before that call.
	 */
	static Element prod;
	private static Element root;
	private static Document doc;
	static List<Element> products;
	private static ProgressBar progress;
	private static String SEPARATOR;
	/**
	 * Paths listed by products other than the one being removed; only the keys matter, every value
	 * is an empty string.
	 */
	private static Hashtable<String, String> preserve;

	public static void main(String[] args) {
		try {
			SEPARATOR = System.getProperty("file.separator");
			display = new Display();
			shell = new Shell(display, SWT.CLOSE | SWT.MIN);
			shell.setLayout(new GridLayout());

			try {
				SAXBuilder builder = new SAXBuilder();
				// The relative path is resolved against the working directory.
				File f = new File("installdata" + SEPARATOR + ".uninstall.xml");
				doc = builder.build(f.toURI().toURL());
			} catch (FileNotFoundException fnf) {
				fnf.printStackTrace();
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setText(Messages.getString("Uninstall.0")); //$NON-NLS-1$
				box.open();
				return;
			}
			root = doc.getRootElement();

			String language = root.getAttributeValue("lang"); //$NON-NLS-1$
			// A missing lang attribute makes the Locale constructor throw, which ends main in the
			// outer catch.
			Locale.setDefault(new Locale(language));

			products = root.getChildren("product"); //$NON-NLS-1$
			preserve = new Hashtable<String, String>();
			Label label = new Label(shell, SWT.NONE);
			// With one product there is nothing to preserve, so preserve stays empty and uninstall
			// runs directly without an event loop; the shell is opened first so the progress bar
			// shows during deletion, then closed.
			if (products.size() == 1) {
				prod = products.get(0);
				MessageFormat mf = new MessageFormat(Messages.getString("Uninstall.2")); //$NON-NLS-1$

				Object[] prog = { prod.getAttributeValue("programName"), prod.getAttributeValue("version") //$NON-NLS-1$ //$NON-NLS-2$
				};
				MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				MessageFormat title = new MessageFormat(Messages.getString("Uninstall.1")); //$NON-NLS-1$

				Object[] name = { prod.getAttributeValue("programName") // $NON-NLS-1$
				};
				box.setText(title.format(name));
				box.setMessage(mf.format(prog));
				int result = box.open();
				if (result != SWT.YES) {
					return;
				}

				shell.setText(title.format(name));

				progress = new ProgressBar(shell, SWT.NONE);
				GridData data = new GridData(GridData.FILL_HORIZONTAL);
				data.widthHint = 250;
				progress.setLayoutData(data);
				shell.pack();
				shell.open();
				uninstall();
				shell.close();
				return;
			}

			label.setText(Messages.getString("Uninstall.10")); //$NON-NLS-1$
			final Button options[] = new Button[products.size()];
			MessageFormat mf = new MessageFormat(Messages.getString("Uninstall.11")); //$NON-NLS-1$
			// Button index i matches product index i, and the Accept listener relies on this to
			// map the selected radio back to its element.
			for (int i = 0; i < products.size(); i++) {
				Element e = products.get(i);
				options[i] = new Button(shell, SWT.RADIO);
				Object[] prog = { e.getAttributeValue("programName"), e.getAttributeValue("version") // $NON-NLS-1$ //$NON-NLS-2$
				};
				options[i].setText(mf.format(prog));
			}
			progress = new ProgressBar(shell, SWT.NONE);
			progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Composite buttons = new Composite(shell, SWT.BORDER);
			buttons.setLayout(new GridLayout(2, true));
			buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Button accept = new Button(buttons, SWT.PUSH);
			accept.setText(Messages.getString("Uninstall.3")); //$NON-NLS-1$
			accept.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			accept.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
					// empty
				}

				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// Radio buttons are exclusive, so the first selected one is the choice; with
					// none selected the loop falls through to the warning.
					for (int i = 0; i < options.length; i++) {
						if (options[i].getSelection()) {
							prod = products.get(i);
							buildPreserve(i);
							uninstall();
							shell.close();
							return;
						}
					}
					MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
					box.setMessage(Messages.getString("Uninstall.5")); //$NON-NLS-1$
					box.open();
				}
			});
			Button cancel = new Button(buttons, SWT.PUSH | SWT.CANCEL);
			cancel.setText(Messages.getString("Uninstall.4")); //$NON-NLS-1$
			cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			cancel.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
					// empty
				}

				@Override
				public void widgetSelected(SelectionEvent arg0) {
					shell.close();
				}
			});
			shell.pack();
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	static void buildPreserve(int x) {
		for (int i = 0; i < products.size(); i++) {
			if (i != x) {
				Element e = products.get(i);
				@SuppressWarnings("unchecked")
				List<Element> children = e.getChildren("file"); //$NON-NLS-1$
				Iterator<Element> it = children.iterator();
				while (it.hasNext()) {
					Element file = it.next();
					preserve.put(file.getText(), ""); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Plain files are deleted at once while directories are collected for later, because a
	 * directory can only be deleted once it is empty. Entries in preserve or no longer on disk are
	 * skipped.
	 */
	static void uninstall() {
		try {

			Vector<String> dirs = new Vector<String>();

			@SuppressWarnings("unchecked")
			List<Element> files = prod.getChildren("file"); //$NON-NLS-1$
			Iterator<Element> it = files.iterator();
			int count = 0;
			while (it.hasNext()) {
				String line = it.next().getText();
				if (preserve.containsKey(line)) {
					continue;
				}
				File f = new File(line);
				if (!f.exists()) {
					continue;
				}
				if (f.isDirectory()) {
					dirs.add(line);
				} else {
					try {
						f.delete();
					} catch (Exception e) {
						System.err.println(e.getMessage());
					}
				}

				f = null;

				// Only entries actually handled advance count; with 4 file entries, for example,
				// the first handled one shows 0% and the second 25%.
				int k = 100 * count++ / files.size();
				progress.setToolTipText(String.valueOf(k) + "%"); //$NON-NLS-1$
				progress.setSelection(k);
			}

			// keep deleting directories until no more can be removed, so nested ones go first
			int changes = 0;
			// Each pass counts only deletions confirmed by exists(). For dirs a and a/b, the first
			// pass fails on non-empty a but removes a/b, the second removes a, and the third
			// removes nothing and ends the loop. Directories still holding preserved or foreign
			// files stay.
			do {
				changes = 0;
				for (int i = 0; i < dirs.size(); i++) {
					File f = new File(dirs.get(i));
					if (f.exists()) {
						try {
							f.delete();
							if (!f.exists()) {
								changes++;
							}
						} catch (Exception e) {
							System.err.println(e.getMessage());
						}
					}
				}
			} while (changes > 0);

			String name = prod.getAttributeValue("programName"); //$NON-NLS-1$
			products.remove(prod);
			// When the last product is gone, the record file is deleted and then its installdata
			// folder, which File.delete removes only if it is empty.
			if (products.size() == 0) {
				File f = new File("installdata" + SEPARATOR + ".uninstall.xml");
				f.delete();
				f = f.getParentFile();
				f.delete();
			} else {
				// Otherwise the product is detached from the root and the whole document is
				// written back over the record file.
				root.removeContent(prod);
				FileOutputStream output = new FileOutputStream("installdata" + SEPARATOR + ".uninstall.xml");
				XMLOutputter outputter = new XMLOutputter();
				outputter.output(doc, output);
				output.close();
			}

			// A backslash separator means Windows; only there is RegQuery.deleteKeys called, with
			// the name read before prod left the list.
			if (SEPARATOR.equals("\\")) {
				RegQuery.deleteKeys(name);
			}
		} catch (Exception ex) {
			try {
				// PrintWriter truncates any earlier uninstall.log, so only the latest failure is
				// kept.
				PrintWriter writer = new PrintWriter("uninstall.log");
				ex.printStackTrace(writer);
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
