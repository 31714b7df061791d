/*
 * Runs a four-page SWT installer driven by installdata/installscript.xml: a welcome page, a
 * license page, a destination page and an install page. The stage counter picks the page; the
 * Previous and Next buttons change it and then call displayStage. The constructor detects the
 * platform and language, checks the Java runtime, loads the script and builds the fixed window
 * frame. Each page method disposes the previous page group and builds a new one inside holder. The
 * install page copies the files found under the working directory into installDir, adds shortcuts
 * and registers the uninstaller. It records created paths under a product element and saves them
 * to installdata/.uninstall.xml in the destination, which a later run reads to detect an existing
 * installation.
 */
package com.velnelin.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class InstallWizard {

	private Display display;
	Shell shell;
	/**
	 * Current page, 1 to 4, read by displayStage; displayStage ignores any other value and leaves
	 * the current page in place.
	 */
	int stage;
	private Composite holder;
	/**
	 * Page group currently shown inside holder; every page method disposes it first and replaces
	 * it, so only one page exists at a time.
	 */
	private Group main;
	private Button previous;
	Button next;
	String programName;
	/**
	 * Destination folder; starts from getDefaultDir, is overwritten on every edit of the location
	 * field, and loses one trailing separator at the start of install.
	 */
	String installDir;
	/**
	 * License choice kept across visits to the license page, so returning there restores the radio
	 * buttons and the Next state.
	 */
	boolean accepted;
	/**
	 * Root of the install script, set once by loadScript and read throughout for attributes and
	 * per-platform sections.
	 */
	private Element scriptRoot;
	/**
	 * Paths relative to workDir of every file and folder to install, in the order buildFileList
	 * finds them; a folder's contents come before the folder itself.
	 */
	private Vector<String> fileList;
	private Button cancel;
	private String workDir;
	/**
	 * Uninstall record loaded from, or created for, installdata/.uninstall.xml under installDir;
	 * install appends one product element to its root and writes it back after copying.
	 */
	private Document uninstDoc;
	private Element uninstRoot;
	/**
	 * Regular expressions from the script's ignore section for this platform; copyFile skips any
	 * source path that matches one in full.
	 */
	private Vector<String> ignore;
	/**
	 * Relative paths from the script's preserve section, used as a set whose values are empty
	 * strings; such files are never overwritten when present and never recorded in the uninstall
	 * record.
	 */
	private Hashtable<String, String> preserve;
	/**
	 * Maps the program attribute of each of the platform's execute entries to the entry's text; a
	 * repeated program keeps the last text.
	 */
	private Hashtable<String, String> execute;
	private String versionNumber;
	private String language;
	/**
	 * Collects the file entries of the current installation; it stays null until install creates
	 * it, and makeDir uses that to decide whether to log a folder.
	 */
	private Element product;

	/**
	 * Values stored in OS, set once by the constructor and compared throughout to pick
	 * per-platform script sections and commands.
	 */
	private static final int WINDOWS = 0;
	private static final int LINUX = 1;
	private static final int MAC = 2;

	static int OS;
	private static String SEPARATOR;
	/**
	 * Shell commands gathered during copying on Mac and run once as a script after the uninstall
	 * record is written.
	 */
	private static String lnBuffer;

	static {
		// Starts empty so the += appends in copyFile do not begin with the text null.
		lnBuffer = "";
	}

	/**
	 * Order matters here. The shell exists before any error dialog needs a parent, and the default
	 * locale is set before the first message lookup. programName is read before getDefaultDir,
	 * which appends it to the Windows and Mac system folders.
	 */
	public InstallWizard() throws IOException, InterruptedException {
		display = new Display();
		shell = new Shell(display, SWT.CLOSE | SWT.MIN);
		shell.setLayout(new GridLayout());
		shell.setImage(new Image(display, "installdata/installer.png"));
		language = getLanguage();
		Locale.setDefault(new Locale(language));
		SEPARATOR = System.getProperty("file.separator"); //$NON-NLS-1$
		// A backslash separator identifies Windows; otherwise a home directory under /Users is
		// taken as Mac, and anything else as Linux.
		if (SEPARATOR.equals("\\")) { //$NON-NLS-1$
			OS = WINDOWS;
		} else {
			if (System.getProperty("user.home").startsWith("/Users")) { //$NON-NLS-1$
				OS = MAC;
			} else {
				OS = LINUX;
			}
		}
		String javaVersion = System.getProperty("java.version");
		// Only runtimes whose version string starts with 1.5 or 1.6 pass; for example 1.6.0_20
		// continues, while 1.7.0 gets the error dialog and exit code 1.
		if (!javaVersion.startsWith("1.5") && !javaVersion.startsWith("1.6")) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.6")); //$NON-NLS-1$
			Object[] args = { javaVersion };
			box.setMessage(mf.format(args));
			box.open();
			System.exit(1);
		}

		// Linux has two more checks: java.vendor must begin with a fixed vendor prefix, and
		// FindXulrunner must return a non-empty location. Either failure shows a dialog and exits.
		if (OS == LINUX) {
			String vendor = System.getProperty("java.vendor");
			if (!vendor.startsWith("Sun Microsystems")) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.13")); //$NON-NLS-1$
				Object[] args = { javaVersion, vendor };
				box.setMessage(mf.format(args));
				box.open();
				System.exit(1);
			}
			String xulrunner = FindXulrunner.findXulrunner();
			if (xulrunner.equals("")) {
				XulrunnerError error = new XulrunnerError(shell);
				error.show();
				System.exit(1);
			}
		}

		// loadScript exits on any failure, so scriptRoot is non-null from here on.
		loadScript();
		programName = scriptRoot.getAttributeValue("programName"); //$NON-NLS-1$
		versionNumber = scriptRoot.getAttributeValue("version"); //$NON-NLS-1$
		installDir = getDefaultDir();
		// The window title is a message pattern filled with the program name and version.
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.101")); //$NON-NLS-1$
		Object[] prog = { programName, versionNumber };
		shell.setText(mf.format(prog));

		Composite top = new Composite(shell, SWT.NONE);
		top.setLayout(new GridLayout(2, false));

		Label leftImage = new Label(top, SWT.TOP);
		leftImage.setImage(new Image(display, "installdata/install.png"));
		top.setLayoutData(new GridData(GridData.FILL_BOTH));

		// holder is the area every page draws into; its size hints make the page area 400 by 300
		// before pack.
		holder = new Composite(top, SWT.NONE);
		holder.setLayout(new GridLayout());
		GridData holderData = new GridData(GridData.FILL_BOTH);
		holderData.widthHint = 400;
		holderData.heightHint = 300;
		holder.setLayoutData(holderData);

		Composite bottom = new Composite(shell, SWT.BORDER);
		bottom.setLayout(new GridLayout(2, true));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label branding = new Label(bottom, SWT.NONE);
		// The publisher attribute labels the footer, with a fixed fallback when the script has
		// none.
		branding.setText(scriptRoot.getAttributeValue("publisher", "Examplesoft")); //$NON-NLS-1$

		Composite right = new Composite(bottom, SWT.NONE);
		right.setLayout(new GridLayout(3, true));
		right.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		previous = new Button(right, SWT.PUSH);
		previous.setText(Messages.getString("InstallWizard.15")); //$NON-NLS-1$
		previous.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		previous.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Going back just decrements stage and rebuilds the page; showWelcome disables
				// this button on page 1, and install disables it while copying.
				stage--;
				displayStage();
			}
		});
		next = new Button(right, SWT.PUSH);
		next.setText(Messages.getString("InstallWizard.16")); //$NON-NLS-1$
		next.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		next.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Next advances stage; install disables it and only re-enables it on the path that
				// returns to the location page, so this button never moves stage past 4.
				stage++;
				displayStage();
			}
		});
		cancel = new Button(right, SWT.PUSH | SWT.CANCEL);
		cancel.setText(Messages.getString("InstallWizard.17")); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		cancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// Cancel closes the shell for both events, which ends the loop in show; install
				// relabels it and re-enables it only after copying finishes.
				shell.close();
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shell.close();
			}
		});

		// The welcome page is built before pack so the first layout includes it.
		stage = 1;
		displayStage();
		shell.pack();
	}

	/**
	 * Maps the default locale string to a supported language code, comparing in lower case; for
	 * example es_MX gives es, and an unlisted locale such as nl_NL gives en.
	 */
	private String getLanguage() {
		String lang = Locale.getDefault().toString();
		if (lang.toLowerCase().startsWith("en")) {
			return "en";
		}
		if (lang.toLowerCase().startsWith("es")) {
			return "es";
		}
		if (lang.toLowerCase().startsWith("fr")) {
			return "fr";
		}
		if (lang.toLowerCase().startsWith("de")) {
			return "de";
		}
		if (lang.toLowerCase().startsWith("it")) {
			return "it";
		}
		if (lang.toLowerCase().startsWith("pl")) {
			return "pl";
		}
		if (lang.toLowerCase().startsWith("ru")) {
			return "ru";
		}
		if (lang.toLowerCase().startsWith("tr")) {
			return "tr";
		}
		if (lang.toLowerCase().startsWith("uk")) {
			return "uk";
		}
		if (lang.toLowerCase().startsWith("ar")) {
			return "ar";
		}
		if (lang.toLowerCase().startsWith("ja")) {
			return "ja";
		}
		if (lang.toLowerCase().startsWith("ko")) {
			return "ko";
		}
		// matches must cover the whole string and the dot matches any character, so zh_CN gives
		// zh-cn, while a longer string such as zh_CN_x falls through to en.
		if (lang.toLowerCase().matches("zh.cn")) {
			return "zh-cn";
		}
		if (lang.toLowerCase().matches("zh.tw")) {
			return "zh-tw";
		}
		// pt_BR is tested before the plain pt prefix, which would otherwise catch it.
		if (lang.toLowerCase().matches("pt.br")) {
			return "pt-br";
		}
		if (lang.toLowerCase().startsWith("pt")) {
			return "pt";
		}
		return "en";
	}

	private String getDefaultDir() throws IOException, InterruptedException {
		// On Windows, systemDir Yes (also the default when the attribute is absent) uses the
		// Program Files folder from RegParser with doubled backslashes collapsed, plus
		// programName. Otherwise the windows defaultPath text is used as given.
		if (OS == WINDOWS) {
			if (scriptRoot.getAttributeValue("systemDir", "Yes").equals("Yes")) { //$NON-NLS-1$ //$NON-NLS-2$
				RegParser parser = new RegParser();
				return replaceToken(parser.getProgramfilesDir(), "\\\\", "\\") + SEPARATOR + programName;
			}
			return scriptRoot.getChild("defaultPath").getChild("windows").getText(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// On Linux, root installs under /opt/<vendor>/ and other users install under their home
		// folder, both followed by the linux defaultPath text; for example home /home/u and path
		// app give /home/u/app.
		if (OS == LINUX) {
			if (System.getProperty("user.name").equals("root")) { //$NON-NLS-1$ //$NON-NLS-2$
				return "/opt/" + scriptRoot.getAttributeValue("vendor", "examplesoft") + "/" //$NON-NLS-1$ //$NON-NLS-2$
						+ scriptRoot.getChild("defaultPath").getChild("linux").getText(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return System.getProperty("user.home") + "/" + scriptRoot.getChild("defaultPath").getChild("linux") //$NON-NLS-1$ //$NON-NLS-2$
					.getText();
		}
		// MAC OS
		if (scriptRoot.getAttributeValue("systemDir", "Yes").equals("Yes")) {
			// On Mac, systemDir Yes or absent gives /Applications/<programName>; otherwise the
			// next return uses the mac defaultPath text unchanged.
			return "/Applications/" + programName;
		}
		return scriptRoot.getChild("defaultPath").getChild("mac").getText();
	}

	/**
	 * Parses installdata/installscript.xml relative to the working directory; a parse or read
	 * error shows the same message and exits, so callers never see a null scriptRoot.
	 */
	private void loadScript() {
		try {
			SAXBuilder builder = new SAXBuilder();
			File f = new File("installdata/installscript.xml"); //$NON-NLS-1$
			Document doc = builder.build(f.toURI().toURL());
			scriptRoot = doc.getRootElement();
		} catch (JDOMException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.53")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.53")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		}
	}

	/**
	 * Dispatches on stage; each page method disposes the previous page, builds its own and adjusts
	 * the navigation buttons.
	 */
	void displayStage() {
		switch (stage) {
		case 1:
			showWelcome();
			break;
		case 2:
			displayLicense();
			break;
		case 3:
			selectLocation();
			break;
		case 4:
			install();
			break;
		default:
			//
		}
	}

	/**
	 * Runs the installation on the UI thread and calls display.update between steps so the page
	 * repaints. The steps run in this order: detect an earlier install of the same program,
	 * collect and filter files, create installDir, open a product record, copy files, add
	 * shortcuts, register the uninstaller, save the record, then run the Mac post-install script.
	 */
	private void install() {
		if (main != null) {
			if (!main.isDisposed()) {
				main.dispose();
			}
		}
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setText(Messages.getString("InstallWizard.55")); //$NON-NLS-1$
		// All three buttons are disabled while copying; Cancel is relabeled now and re-enabled at
		// the end, so it closes the finished wizard.
		previous.setEnabled(false);
		next.setEnabled(false);
		cancel.setEnabled(false);
		cancel.setText(Messages.getString("InstallWizard.56")); //$NON-NLS-1$

		// Drops one trailing separator so later concatenations do not double it; for example
		// C:\App\ becomes C:\App.
		if (installDir.endsWith(SEPARATOR)) {
			installDir = installDir.substring(0, installDir.length() - 1);
		}
		try {
			// Reuses an existing uninstall record in the destination, so several products can be
			// listed under one root; any failure to read it falls back to a new empty installdata
			// root.
			SAXBuilder builder = new SAXBuilder();
			File f = new File(installDir + SEPARATOR + "installdata" + SEPARATOR + ".uninstall.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			uninstDoc = builder.build(f.toURI().toURL());
		} catch (Exception e) {
			// document doesn't exist, create a new one
			try {
				uninstDoc = new Document(new Element("installdata")); //$NON-NLS-1$
			} catch (Exception e1) {
				shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(e1.getMessage());
				box.open();
				System.exit(1);
			}
		}
		uninstRoot = uninstDoc.getRootElement();
		List<Element> installed = uninstRoot.getChildren();
		// An entry with the same programName means the product is already installed here. The user
		// may run its uninstaller, and in either case the wizard returns to the location page
		// instead of installing.
		for (int i = 0; i < installed.size(); i++) {
			Element e = installed.get(i);
			if (e.getAttributeValue("programName").equals(programName)) { //$NON-NLS-1$
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.142")); //$NON-NLS-1$
				Object[] args = { e.getAttributeValue("programName"), e.getAttributeValue("version"), //$NON-NLS-1$ //$NON-NLS-2$
						e.getAttributeValue("programName"), e.getAttributeValue("version") //$NON-NLS-1$ //$NON-NLS-2$
				};
				MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
				box.setMessage(mf.format(args));
				if (box.open() == SWT.YES) {
					// The uninstaller starts from a temporary batch file that first changes into
					// installDir, so a relative uninstaller path from the script resolves there; a
					// failure only shows a dialog.
					if (OS == WINDOWS) {
						String uninstaller = scriptRoot.getChild("uninstaller").getChild("windows").getChild("file") //$NON-NLS-1$ //$NON-NLS-2$
								.getText();
						try {
							File tmp = File.createTempFile("uninst", ".bat");
							FileOutputStream out = new FileOutputStream(tmp);
							String script = "cd \"" + installDir + "\"\n" + "start " + uninstaller + "\n";
							out.write(script.getBytes("utf-8"));
							out.close();
							exec(tmp.getAbsolutePath());
							tmp.deleteOnExit();
						} catch (Exception e1) {
							MessageBox box2 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.151")); //$NON-NLS-1$
							Object[] err = { e1.getMessage() };
							box2.setMessage(mf2.format(err));
							box2.open();
						}
					}
					else if (OS == LINUX) {
						// Linux runs the uninstaller through sh from installDir in the same way.
						String uninstaller = scriptRoot.getChild("uninstaller").getChild("linux").getChild("file") //$NON-NLS-1$ //$NON-NLS-2$
								.getText();
						try {
							File tmp = File.createTempFile("uninst", ".sh");
							FileOutputStream out = new FileOutputStream(tmp);
							String script = "cd \"" + installDir + "\"\n" + "sh " + uninstaller + "\n";
							out.write(script.getBytes("utf-8"));
							out.close();
							exec("sh " + tmp.getAbsolutePath());
							tmp.deleteOnExit();
						} catch (Exception e1) {
							MessageBox box2 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.151")); //$NON-NLS-1$
							Object[] err = { e1.getMessage() };
							box2.setMessage(mf2.format(err));
							box2.open();
						}
					}
					else {
						// MAC OS
						String uninstaller = scriptRoot.getChild("uninstaller").getChild("mac").getChild("file").getText();
						// Mac launches the uninstaller with open, again from installDir.
						try {
							File tmp = File.createTempFile("uninst", ".sh");
							FileOutputStream out = new FileOutputStream(tmp);
							String script = "cd \"" + installDir + "\"\n" + "open " + uninstaller + "\n";
							out.write(script.getBytes("utf-8"));
							out.close();
							exec("sh " + tmp.getAbsolutePath());
							tmp.deleteOnExit();
						} catch (Exception e1) {
							MessageBox box2 = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
							MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.151")); //$NON-NLS-1$
							Object[] err = { e1.getMessage() };
							box2.setMessage(mf2.format(err));
							box2.open();
						}
					}
				}
				previous.setEnabled(true);
				next.setEnabled(true);
				cancel.setEnabled(true);
				cancel.setText(Messages.getString("InstallWizard.17")); //$NON-NLS-1$
				next.setFocus();
				// Stage steps back to 3 so the counter matches the page shown, and the next Next
				// press comes back here with whatever location is then entered.
				stage--;
				selectLocation();
				return;
			}
		}
		// A building message is shown while the file list is built; display.update forces it to
		// paint, because no events are processed during install.
		Label label = new Label(main, SWT.WRAP);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setText(Messages.getString("InstallWizard.57")); //$NON-NLS-1$
		Label empty = new Label(main, SWT.NONE);
		empty.setText(""); //$NON-NLS-1$
		Group group = new Group(main, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setLayout(new GridLayout());
		Label building = new Label(group, SWT.NONE);
		building.setText(Messages.getString("InstallWizard.59")); //$NON-NLS-1$
		holder.layout();
		shell.setCursor(display.getSystemCursor(SWT.CURSOR_WAIT));
		display.update();

		// end dialog and do actual installation
		fileList = new Vector<String>();
		// workDir is the base for the relative paths in fileList, and copyFile later opens those
		// relative paths against the same working directory.
		workDir = System.getProperty("user.dir"); //$NON-NLS-1$
		buildFileList(System.getProperty("user.dir")); //$NON-NLS-1$
		// ignore and preserve must be filled before the copy loop, since copyFile reads both.
		buildIgnore();
		buildPreserve();
		// installDir is created before product exists, so makeDir does not log these folders in
		// the record.
		File f = new File(installDir);
		if (!f.exists()) {
			makeDir(f.getAbsolutePath());
		}
		building.dispose();
		// From here on copyFile, makeDir and the shortcut methods add file elements to this
		// product.
		product = new Element("product"); //$NON-NLS-1$
		product.setAttribute("programName", programName); //$NON-NLS-1$
		product.setAttribute("version", scriptRoot.getAttributeValue("version")); //$NON-NLS-1$ //$NON-NLS-2$
		// The chosen language is stored on the record root, replacing any earlier value.
		uninstRoot.setAttribute("lang", language); //$NON-NLS-1$
		uninstRoot.addContent(product);
		if (OS == LINUX) {
			try {
				if (System.getProperty("user.name").equals("root")) { //$NON-NLS-1$ //$NON-NLS-2$
					exec("chmod 755 " + installDir); //$NON-NLS-1$
				} else {
					exec("chmod 755 " + installDir); //$NON-NLS-1$
				}
			} catch (Exception e) {
				shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				box.setMessage(e.getMessage());
				box.open();
				System.exit(1);
			}
		}
		ProgressBar progress = new ProgressBar(group, SWT.NONE);
		progress.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		main.layout();
		// The percentage is computed before the current file counts as done, so with 4 files the
		// bar shows 0, 25, 50 and 75 and reaches 100 only after the remaining steps. An empty list
		// skips the loop and its division.
		int size = fileList.size();
		for (int i = 0; i < size; i++) {
			copyFile(fileList.get(i));
			int percent = 100 * i / size;
			progress.setSelection(percent);
			progress.setToolTipText(Integer.toString(percent) + "%"); //$NON-NLS-1$
			display.update();
		}
		// Shortcuts and registration run after copying because both check that installed files
		// exist under installDir.
		addShortcuts();
		registerUninstaller();
		progress.setMinimum(0);
		progress.setMaximum(100);

		// The record is written once all entries are added; a write failure shows the message and
		// exits after the files are already copied.
		try {
			FileOutputStream output = new FileOutputStream(installDir + SEPARATOR + "installdata" + SEPARATOR + ".uninstall.xml"); //$NON-NLS-1$ //$NON-NLS-2$
			XMLOutputter outputter = new XMLOutputter();
			outputter.output(uninstDoc, output);
			output.close();
		} catch (IOException e) {
			shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			System.exit(1);
		}
		// The execute map is rebuilt from the script after the record is saved.
		buildExecute();

		// On Mac the collected lnBuffer commands run once through /bin/sh from a temporary script
		// that is deleted when the JVM exits; failures are only printed.
		if (OS == MAC) {
			try {
				File script = File.createTempFile("postInstall", ".sh");
				FileOutputStream output = new FileOutputStream(script.getAbsolutePath());
				output.write(lnBuffer.getBytes("utf-8"));
				output.close();
				exec("/bin/sh " + script.getAbsolutePath());
				System.out.println(script.getAbsolutePath());
				script.deleteOnExit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The loop never reaches 100, so the bar is set to full here before the completion text.
		progress.setSelection(100);
		progress.setToolTipText("100%"); //$NON-NLS-1$
		Label empty2 = new Label(main, SWT.NONE);
		empty2.setText(""); //$NON-NLS-1$
		Label completed = new Label(main, SWT.CENTER);
		completed.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		completed.setText(Messages.getString("InstallWizard.64")); //$NON-NLS-1$
		shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
		main.layout();
		cancel.setEnabled(true);
		cancel.setFocus();
	}

	/**
	 * Windows hands the program details and uninstaller path to RegQuery.registerUninstaller.
	 * Linux checks that the uninstaller exists under installDir and makes it executable. Mac has
	 * no step. Any failure shows a dialog and exits.
	 */
	private void registerUninstaller() {
		if (OS == WINDOWS) {
			try {
				String uninstaller = scriptRoot.getChild("uninstaller").getChild("windows").getChild("file") //$NON-NLS-1$ //$NON-NLS-2$
						.getText();
				RegQuery.registerUninstaller(programName, versionNumber, scriptRoot.getAttributeValue("publisher"), //$NON-NLS-1$
						scriptRoot.getAttributeValue("web"), installDir, uninstaller, //$NON-NLS-1$
						scriptRoot.getAttributeValue("winExecutable")); //$NON-NLS-1$
			} catch (Exception e) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
				box.setMessage(mf.format(new Object[] { e.getMessage() }));
				box.open();
				System.exit(1);
			}
		}
		else {
			if (OS == LINUX) {
				String uninstaller = scriptRoot.getChild("uninstaller").getChild("linux").getChild("file") //$NON-NLS-1$ //$NON-NLS-2$
						.getText();
				try {
					uninstaller = CommonFunctions.getAbsolutePath(installDir, uninstaller);
					File f = new File(uninstaller);
					if (!f.exists()) {
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
						Object[] args = { uninstaller };
						box.setMessage(mf.format(args));
						box.open();
						System.exit(1);
					}
					exec("chmod 755 " + uninstaller); //$NON-NLS-1$
				} catch (Exception e) {
					MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
					MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
					box.setMessage(mf.format(new Object[] { e.getMessage() }));
					box.open();
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Reads the file children of the platform's ignore section as regular expressions; expects
	 * ignore/<platform> to be present in the script.
	 */
	private void buildIgnore() {
		List<Element> files;
		if (OS == WINDOWS) {
			files = scriptRoot.getChild("ignore").getChild("windows").getChildren("file"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			if (OS == LINUX) {
				files = scriptRoot.getChild("ignore").getChild("linux").getChildren("file"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				files = scriptRoot.getChild("ignore").getChild("mac").getChildren("file"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		ignore = new Vector<String>();
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			ignore.add(it.next().getText());
		}
	}

	/**
	 * Takes every child of the platform's preserve section, whatever its element name, as an exact
	 * relative path key; duplicates collapse into one key.
	 */
	private void buildPreserve() {
		List<Element> files;
		if (OS == WINDOWS) {
			files = scriptRoot.getChild("preserve").getChild("windows").getChildren(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			if (OS == LINUX) {
				files = scriptRoot.getChild("preserve").getChild("linux").getChildren(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				// MAC OS
				files = scriptRoot.getChild("preserve").getChild("mac").getChildren(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		preserve = new Hashtable<String, String>();
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			preserve.put(it.next().getText(), ""); //$NON-NLS-1$
		}
	}

	/**
	 * Reads every child of the platform's execute section into execute, keyed by its program
	 * attribute.
	 */
	private void buildExecute() {
		List<Element> files;
		if (OS == WINDOWS) {
			files = scriptRoot.getChild("execute").getChild("windows").getChildren(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			if (OS == LINUX) {
				files = scriptRoot.getChild("execute").getChild("linux").getChildren(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				// MAC OS
				files = scriptRoot.getChild("execute").getChild("mac").getChildren(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		execute = new Hashtable<String, String>();
		Iterator<Element> it = files.iterator();
		while (it.hasNext()) {
			Element e = it.next();
			execute.put(e.getAttributeValue("program"), e.getText()); //$NON-NLS-1$
		}

	}

	/**
	 * Copies one fileList path, relative to the working directory, into installDir and records it.
	 * Directories get a record entry and their parent folder, then return without copying.
	 */
	private void copyFile(String source) {
		try {
			// Ignore entries are regular expressions matched against the whole relative path; for
			// example the pattern .*\.tmp skips any path ending in .tmp.
			for (int i = 0; i < ignore.size(); i++) {
				String regex = ignore.get(i);
				if (source.matches(regex)) {
					return;
				}
			}
			String target;
			if (new File(source).isDirectory()) {
				target = installDir + SEPARATOR + source;
			} else {
				target = CommonFunctions.getAbsolutePath(installDir, source);
			}
			// A preserved path that already exists at the target is left untouched. A preserved
			// path that is new is copied but, like the existing one, not recorded, so it stays off
			// the uninstall record.
			if (preserve.containsKey(source)) {
				File old = new File(target);
				if (old.exists()) {
					return;
				}
			}
			if (!preserve.containsKey(source)) {
				Element e = new Element("file"); //$NON-NLS-1$
				e.setText(target);
				product.addContent(e);
			}
			// Parent folders are created first; makeDir logs each folder it creates, because
			// product is set by now.
			File dir = new File(target).getParentFile();
			if (!dir.exists()) {
				makeDir(dir.getAbsolutePath());
			}
			File output = new File(target);
			if (new File(source).isDirectory()) {
				return;
			}
			// copy file
			FileInputStream input = new FileInputStream(source);
			FileOutputStream out = new FileOutputStream(output);
			// Streams in 1024-byte chunks until read returns -1; a zero-length source leaves an
			// empty target.
			byte[] array = new byte[1024];
			int len;
			while ((len = input.read(array)) > 0) {
				out.write(array, 0, len);
			}
			out.close();
			input.close();
			input = null;
			out = null;
			array = null;
			// On Mac, a copied JavaApplicationStub adds a cd into its folder, with spaces escaped,
			// and a chmod a+x to lnBuffer for the post-install script.
			if (OS == MAC) {
				if (output.getName().equals("JavaApplicationStub")) {
					lnBuffer += "cd " + replaceChars(output.getParent()) + "\n";
					lnBuffer += "chmod a+x " + output.getName() + "\n";
				}
			}
			// When installing as root on Linux, files ending in .sh get mode 755 and everything
			// else 644.
			if (OS == LINUX) {
				if (System.getProperty("user.name").equals("root")) {
					if (target.endsWith(".sh")) {
						exec("chmod 755 " + target);
					} else {
						exec("chmod 644 " + target);
					}
				}
			}
			output = null;
		} catch (Exception e) {
			// Any failure here, including one from exec, stops the whole installation with the
			// exception message.
			shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			System.exit(1);
		}
	}

	/**
	 * Backslash-escapes each space for shell use and passes other characters unchanged; for
	 * example /Users/me/My App becomes /Users/me/My\ App.
	 */
	private String replaceChars(String value) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == ' ') {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Creates dir and any missing parents, recursing up to the first existing ancestor and calling
	 * mkdir on the way back down, so parents always exist first.
	 */
	private void makeDir(String dir) {
		File d = new File(dir);
		if (d.exists()) { 
			return;
		}
		File f = new File(dir).getParentFile();
		if (!f.exists()) {
			makeDir(f.getAbsolutePath());
		}
		d.mkdir();
		// On Linux each new folder gets mode 755. A failure shows the exception message, or a
		// formatted message naming dir when there is none, and then exits.
		if (OS == LINUX) {
			try {
				if (System.getProperty("user.name").equals("root")) {
					exec("chmod 755 " + d.getAbsolutePath()); //$NON-NLS-1$
				} else {
					exec("chmod 755 " + d.getAbsolutePath()); //$NON-NLS-1$
				}
			} catch (Exception e) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					box.setMessage(e.getMessage());
				} else {
					MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.126")); //$NON-NLS-1$
					Object[] args = { dir };
					box.setMessage(mf.format(args));
				}
				box.open();
				System.exit(1);
			}
		}
		// Records each created folder except installDir itself, and only once product exists;
		// folders made before install opens the record are not listed.
		if (!dir.equals(installDir)) {
			if (product != null) { // only log subfolders
				Element e = new Element("file");
				e.setText(dir);
				product.addContent(e);
			}
		}
	}

	/**
	 * Replaces every occurrence of token and resumes the search after the inserted text, so
	 * replacements are not scanned again. For example, token aa with newText a turns aaaa into aa,
	 * and token a with newText aa turns aaa into aaaaaa and then stops.
	 */
	String replaceToken(String text, String token, String newText) {
		int index = text.indexOf(token);
		while (index != -1) {
			String before = text.substring(0, index);
			String after = text.substring(index + token.length());
			text = before + newText + after;
			index = text.indexOf(token, index + newText.length());
		}
		return text;
	}

	/**
	 * On Windows, reads the machine-wide Desktop, Startup and Programs folders from the registry
	 * and creates one shortcut per shortcut entry, chosen by its folder attribute. On Linux, each
	 * entry's command, program, image and text go to createLinuxShortcut. Mac gets nothing.
	 */
	private void addShortcuts() {
		if (OS == WINDOWS) {
			try {
				RegParser parser = new RegParser();
				parser.readTree("\"HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\""); //$NON-NLS-1$
				String Desktop = parser.getKey("Common Desktop"); //$NON-NLS-1$
				String Startup = parser.getKey("Common Startup"); //$NON-NLS-1$
				String StartMenu = parser.getKey("Common Programs"); //$NON-NLS-1$
				// Doubled backslashes in the registry values are collapsed to single ones before
				// the paths are built.
				Desktop = replaceToken(Desktop, "\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$
				Startup = replaceToken(Startup, "\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$
				StartMenu = replaceToken(StartMenu, "\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$

				String group = scriptRoot.getChild("shortcuts").getChild("windows").getChild("group").getText(); //$NON-NLS-1$ //$NON-NLS-2$

				List<Element> shortcuts = scriptRoot.getChild("shortcuts").getChild("windows").getChildren("shortcut"); //$NON-NLS-1$ //$NON-NLS-2$
				Iterator<Element> it = shortcuts.iterator();
				while (it.hasNext()) {
					Element shortcut = it.next();
					if (shortcut.getAttributeValue("folder", "").equals("Desktop")) { //$NON-NLS-1$ //$NON-NLS-2$
						createWindowsShortcut(Desktop + "\\" + shortcut.getText(), //$NON-NLS-1$
								shortcut.getAttributeValue("program")); //$NON-NLS-1$
					} else if (shortcut.getAttributeValue("folder", "").equals("Group")) { //$NON-NLS-1$ //$NON-NLS-2$
						// The group folder under Programs is created on demand, and makeDir
						// records it in the uninstall record.
						File dir = new File(StartMenu + "\\" + group);
						if (!dir.exists()) {
							makeDir(dir.getAbsolutePath());
						}
						createWindowsShortcut(StartMenu + "\\" + group + "\\" + shortcut.getText(), //$NON-NLS-1$ //$NON-NLS-2$
								shortcut.getAttributeValue("program")); //$NON-NLS-1$
					} else if (shortcut.getAttributeValue("folder", "").equals("Startup")) { //$NON-NLS-1$ //$NON-NLS-2$
						createWindowsShortcut(Startup + "\\" + shortcut.getText(), //$NON-NLS-1$
								shortcut.getAttributeValue("program")); //$NON-NLS-1$
					} else {
						// An unknown folder value, including a missing one, is fatal.
						MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
						MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.87")); //$NON-NLS-1$
						Object[] args = { shortcut.getAttributeValue("folder", "") }; //$NON-NLS-1$ //$NON-NLS-2$
						box.setMessage(mf.format(args));
						box.open();
						System.exit(1);
					}
				}
			} catch (Exception e) {
				// Any other failure writes the stack trace to error.log in the working directory
				// and skips the remaining shortcuts, but the install continues.
				PrintWriter writer;
				try {
					writer = new PrintWriter("error.log");
					e.printStackTrace(writer);
					writer.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}

			}
		} 
		else if (OS == LINUX) {
			String group = scriptRoot.getChild("shortcuts").getChild("linux").getChild("group").getText(); //$NON-NLS-1$ //$NON-NLS-2$
			List<Element> shortcuts = scriptRoot.getChild("shortcuts").getChild("linux").getChildren("shortcut"); //$NON-NLS-1$ //$NON-NLS-2$
			Iterator<Element> it = shortcuts.iterator();
			while (it.hasNext()) {
				Element e = it.next();
				// A missing program or image only prints its message to standard error, then the
				// loop moves to the next shortcut.
				try {
					createLinuxShortcut(group, e.getAttributeValue("command"), e.getAttributeValue("program"), //$NON-NLS-1$ //$NON-NLS-2$
							e.getAttributeValue("image"), //$NON-NLS-1$
							e.getText());
				} catch (Exception ex) {
					System.err.println(ex.getMessage());
				}
			}
		}
		// Mac OS doesn't have shortcuts
	}

	/**
	 * Resolves program and image under installDir and throws IOException naming the first one that
	 * is missing. It then writes a launcher to /usr/bin/<command> that changes into the program
	 * folder and starts it in the background with up to four arguments. It also writes a desktop
	 * entry to /usr/share/applications and copies the icon to /usr/share/pixmaps, recording each
	 * file in product.
	 */
	private void createLinuxShortcut(String group, String command, String
			program, String image, String text) throws IOException {
		program = CommonFunctions.getAbsolutePath(installDir, program); 
		image = CommonFunctions.getAbsolutePath(installDir, image); 
		File f = new File(program); 
		if (!f.exists()) {
			MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
			Object[] args = { program };
			throw new IOException(mf.format(args)); 
		}
		File g = new File(image); 
		if (!g.exists()) {
			MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
			Object[] args = { image };
			throw new IOException(mf.format(args)); 
		}
		// Failures after the existence checks are swallowed, so only the files written before the
		// failure remain, each already recorded.
		try { // create executable
			exec("chmod 755 " + program); 
			FileOutputStream cmd = new FileOutputStream("/usr/bin/" + command); 
			cmd.write(("#!/bin/sh\nPROG_HOME=\"" + replaceChars(f.getParent()) + "\"\n" +
					"CWD=$PWD\n" + "cd $PROG_HOME\n" + "./" +
					f.getName() + " $1 $2 $3 $4 &\n" + 
					"cd $CWD").getBytes()); 
			cmd.close();
			Element e = new Element("file"); 
			e.setText("/usr/bin/" + command); 
			product.addContent(e);
			exec("chmod 755 /usr/bin/" + command); 
			// create desktop
			FileOutputStream desktop = new FileOutputStream("/usr/share/applications/" + command + ".desktop"); 
			// The desktop entry names the icon by file name only, matching the copy placed in
			// /usr/share/pixmaps below.
			desktop.write(
					("[Desktop Entry]\nEncoding=UTF-8\nName=" + text + "\n"
							+ "Type=Application\n" + "Exec=" + command + "\n"
							+ "Icon=" + g.getName() + "\n" + "Terminal=false\n" 
							+ "GenericName=" + text + "\n" 
							+ "Comment=" + text + "\n"
							+ "Categories=" + group + "\n").getBytes("utf-8")); 
			desktop.close();
			Element e2 = new Element("file"); 
			e2.setText("/usr/share/applications/" + command + ".desktop"); 
			product.addContent(e2);
			// copy image
			FileInputStream input = new FileInputStream(image); 
			FileOutputStream out = new FileOutputStream("/usr/share/pixmaps/" + g.getName()); 
			byte[] array = new byte[1024];
			int len;
			while ((len = input.read(array)) > 0) {
				out.write(array, 0, len);
			}
			out.close();
			input.close();
			
			Element e3 = new Element("file"); 
			e3.setText("/usr/share/pixmaps/" + g.getName()); 
			product.addContent(e3);
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Resolves exe under installDir and exits if it is missing. Otherwise it runs
	 * installdata\Shortcut.exe to write tmp.lnk in the working directory, moves that file to
	 * target plus .lnk, and records the result in product.
	 */
	private void createWindowsShortcut(String target, String exe) {
		try {
			exe = CommonFunctions.getAbsolutePath(installDir, exe);
			File f = new File(exe);
			if (!f.exists()) {
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.130")); //$NON-NLS-1$
				Object[] args = { exe };
				box.setMessage(mf.format(args));
				box.open();
				System.exit(1);
			}
			File shortcut = new File("installdata\\Shortcut.exe"); //$NON-NLS-1$
			String params = shortcut.getAbsolutePath() + " /F:\"tmp.lnk\"" //$NON-NLS-1$
					+ " /A:C" + " /I:\"" + f.getAbsolutePath() + "\"" + " /T:\"" + f.getAbsolutePath() + "\"" + " /W:\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					+ f.getParent() + "\""; //$NON-NLS-1$
			// exec waits for the helper to finish, so tmp.lnk is complete before it is moved.
			exec(params);
			moveFile("tmp.lnk", target + ".lnk"); //$NON-NLS-1$ //$NON-NLS-2$
			Element e = new Element("file"); //$NON-NLS-1$
			e.setText(target + ".lnk"); //$NON-NLS-1$
			product.addContent(e);
		} catch (Exception e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(e.getMessage());
			box.open();
			System.exit(1);
		}
	}

	/**
	 * Moves by copying source to target in 1024-byte chunks and then deleting source; an existing
	 * target is overwritten.
	 */
	private void moveFile(String source, String target) throws IOException {
		File input = new File(source);
		File output = new File(target);
		FileInputStream in = new FileInputStream(source);
		FileOutputStream out = new FileOutputStream(output);
		byte[] array = new byte[1024];
		int len;
		while ((len = in.read(array)) > 0) {
			out.write(array, 0, len);
		}
		out.close();
		in.close();
		input.delete();
		array = null;
	}

	/**
	 * Walks dir recursively and adds each entry's path relative to workDir. A subfolder is added
	 * after its contents, so copyFile sees a folder's files before the folder itself. Any error
	 * ends the process with a dialog.
	 */
	private void buildFileList(String dir) {
		if (dir.equals("installdata")) {
			return;
		}
		File currDir = new File(dir);
		String[] files = currDir.list();
		for (int i = 0; i < files.length; i++) {
			File f = new File(dir + SEPARATOR + files[i]);
			try {
				if (f.isDirectory()) {
					buildFileList(dir + SEPARATOR + files[i]);
					fileList.add(CommonFunctions.getRelativePath(workDir, dir + SEPARATOR + files[i]));
				} else {
					fileList.add(CommonFunctions.getRelativePath(workDir, dir + SEPARATOR + files[i]));
				}
			} catch (Exception e) {
				shell.setCursor(display.getSystemCursor(SWT.CURSOR_ARROW));
				MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
				if (e.getMessage() != null) {
					box.setMessage(e.getMessage());
				} else {
					box.setMessage(Messages.getString("InstallWizard.94")); //$NON-NLS-1$
				}
				box.open();
				System.exit(1);
			}
		}
	}

	/**
	 * Builds the destination page: a text field seeded with installDir and a Browse button that
	 * opens a folder dialog at the current text.
	 */
	private void selectLocation() {
		if (main != null) {
			if (!main.isDisposed()) {
				main.dispose();
			}
		}
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setText(Messages.getString("InstallWizard.18")); //$NON-NLS-1$
		Label label = new Label(main, SWT.WRAP);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.102")); //$NON-NLS-1$
		Object[] args = { programName, versionNumber };
		label.setText(mf.format(args));
		Label empty = new Label(main, SWT.NONE);
		empty.setText(""); //$NON-NLS-1$
		Group destination = new Group(main, SWT.NONE);
		destination.setText(Messages.getString("InstallWizard.21")); //$NON-NLS-1$
		destination.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		destination.setLayout(new GridLayout(2, false));
		final Text location = new Text(destination, SWT.BORDER);
		location.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		location.setText(installDir);
		location.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent arg0) {
				// installDir follows every edit, trimmed. On Linux any whitespace is removed after
				// a warning, because the path later goes inside command strings that exec splits
				// on whitespace. Setting the text again refires this listener, which then finds no
				// spaces and stops.
				installDir = location.getText().trim();
				if (OS == LINUX) {
					if (installDir.indexOf(" ") != -1) {
						MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
						box.setMessage(Messages.getString("InstallWizard.147")); //$NON-NLS-1$
						box.open();
						installDir = installDir.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
						location.setText(installDir);
					}
				}
			}
		});
		Button browse = new Button(destination, SWT.PUSH);
		browse.setText(Messages.getString("InstallWizard.22")); //$NON-NLS-1$
		browse.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				DirectoryDialog fd = new DirectoryDialog(shell, SWT.SAVE);
				fd.setFilterPath(location.getText());
				String where = fd.open();
				if (where != null) {
					// Setting the text fires the modify listener, which updates installDir.
					location.setText(where);
				}
			}
		});
		next.setText(Messages.getString("InstallWizard.23")); //$NON-NLS-1$
		holder.layout();
	}

	/**
	 * Shows the license with accept and decline radio buttons; Next is enabled only while accepted
	 * is true, and the choice survives leaving and returning to the page.
	 */
	private void displayLicense() {
		if (main != null) {
			if (!main.isDisposed()) {
				main.dispose();
			}
		}
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setText(Messages.getString("InstallWizard.24")); //$NON-NLS-1$
		Label label = new Label(main, SWT.WRAP);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.103")); //$NON-NLS-1$
		Object[] args = { programName, versionNumber };
		label.setText(mf.format(args));
		StyledText text = new StyledText(main, SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		text.setText(loadLicense());
		Label label3 = new Label(main, SWT.WRAP);
		label3.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.104")); //$NON-NLS-1$
		label3.setText(mf2.format(args));
		Button accept = new Button(main, SWT.RADIO);
		accept.setText(Messages.getString("InstallWizard.27")); //$NON-NLS-1$
		accept.setSelection(accepted);
		accept.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				next.setEnabled(true);
				accepted = true;
			}
		});
		Button decline = new Button(main, SWT.RADIO);
		decline.setText(Messages.getString("InstallWizard.28")); //$NON-NLS-1$
		decline.setSelection(!accepted);
		decline.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				// do nothing
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				next.setEnabled(false);
				accepted = false;
			}
		});
		previous.setEnabled(true);
		next.setEnabled(accepted);
		next.setText(Messages.getString("InstallWizard.29")); //$NON-NLS-1$
		holder.layout();
		decline.setFocus();
	}

	/**
	 * Reads the license as UTF-8 line by line and joins the lines with \n, so every line ending
	 * becomes a single newline. A missing file and a read error each show their own message and
	 * exit.
	 */
	private String loadLicense() {
		String licenseFile = getLicenseFile();
		try {
			FileInputStream stream = new FileInputStream(licenseFile);
			InputStreamReader input = new InputStreamReader(stream, "UTF-8");
			BufferedReader reader = new BufferedReader(input);
			StringBuffer buffer = new StringBuffer();
			String line = ""; //$NON-NLS-1$
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n"); //$NON-NLS-1$
			}
			reader.close();
			return buffer.toString();
		} catch (FileNotFoundException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.33")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		} catch (IOException e) {
			MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			box.setMessage(Messages.getString("InstallWizard.34")); //$NON-NLS-1$
			box.open();
			System.exit(1);
		}
		// Java requires a return after the catch blocks even though each of them exits.
		return ""; //$NON-NLS-1$
	}

	/**
	 * Prefers installdata/License_<language>.txt, for example License_de.txt when language is de,
	 * and falls back to installdata/License.txt.
	 */
	private String getLicenseFile() {
		if (new File("installdata/License_" + language + ".txt").exists()) {
			return "installdata/License_" + language + ".txt";
		}
		return "installdata/License.txt"; //$NON-NLS-1$
	}

	/**
	 * Builds the first page: the title paragraph in bold, then further paragraphs appended in
	 * plain text; Previous is disabled because there is no earlier page.
	 */
	private void showWelcome() {
		if (main != null) {
			if (!main.isDisposed()) {
				main.dispose();
			}
		}
		main = new Group(holder, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		StyledText text = new StyledText(main, SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));
		MessageFormat mf = new MessageFormat(Messages.getString("InstallWizard.105")); //$NON-NLS-1$
		Object[] args = { programName, versionNumber };
		String welcome = mf.format(args);
		text.setText(welcome);
		// The bold range covers only the title set so far; text appended afterwards lies outside
		// it.
		StyleRange range = new StyleRange(0, welcome.length(), text.getForeground(), text.getBackground(), SWT.BOLD);
		text.setStyleRange(range);
		text.append("\n\n"); //$NON-NLS-1$
		MessageFormat mf2 = new MessageFormat(Messages.getString("InstallWizard.106")); //$NON-NLS-1$
		text.append(mf2.format(args));
		text.append("\n\n"); //$NON-NLS-1$
		text.append(Messages.getString("InstallWizard.40")); //$NON-NLS-1$
		text.append("\n\n"); //$NON-NLS-1$
		text.append(Messages.getString("InstallWizard.42")); //$NON-NLS-1$
		previous.setEnabled(false);
		next.setEnabled(true);
		holder.layout();
	}

	/**
	 * Runs the SWT event loop until the shell is disposed, which Cancel or closing the window
	 * causes.
	 */
	private void show() {
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	// Main entry
	public static void main(String[] args) {
		// Errors escaping the constructor or the event loop are written to Install.log in the
		// working directory.
		try {
			InstallWizard wizard = new InstallWizard();
			wizard.show();
		} catch (Exception e) {
			PrintWriter writer;
			try {
				writer = new PrintWriter("Install.log");
				e.printStackTrace(writer);
				writer.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
	}

	/**
	 * Runs command through Runtime.exec, which splits the string on whitespace. Standard output is
	 * drained on a StreamReader thread so the child cannot stall on a full pipe, and the method
	 * returns what that reader collected.
	 */
	String exec(final String command) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command);
		StreamReader reader = new StreamReader(process.getInputStream());
		reader.start();
		process.waitFor();
		// join after waitFor ensures the reader has finished before its result is taken.
		reader.join();
		// The reader closes standard output; the other two pipes are closed here.
		process.getErrorStream().close();
		process.getOutputStream().close();
		return reader.getResult();
	}
}
