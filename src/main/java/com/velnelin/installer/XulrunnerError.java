/*
 * Modal dialog that shows one wrapped message, a blank spacer line and an OK button that closes
 * it. The constructor builds and packs the shell without opening it; show opens it and runs its
 * own event loop, returning only once the shell is disposed.
 */
package com.velnelin.installer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class XulrunnerError extends Dialog {

	Shell shell;
	private Display display;

	public XulrunnerError(Shell parent) {
		super(parent, SWT.NONE);
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		display = shell.getDisplay();
		shell.setLayout(new GridLayout());

		Label label1 = new Label(shell, SWT.WRAP);
		label1.setText(Messages.getString("MozillaError.0")); //$NON-NLS-1$

		Label empty = new Label(shell, SWT.NONE);
		empty.setText(""); //$NON-NLS-1$

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("MozillaError.2")); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));
		ok.addSelectionListener(new SelectionListener() {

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
	}

	public void show() {
		shell.open();
		// Closing through OK or the title bar disposes the shell and ends this loop.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
