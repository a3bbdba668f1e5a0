/*
 * Reuses the delete confirmation dialog for updates by adapting its delete callback.
 */
package com.example.MobilePhotokx;

import android.app.Activity;

/**
 * Yes/no confirmation of an update. Yes calls openUpdateDialog(), then the dialog closes. No
 * closes it.
 */
public class UpdateConfirmDialog extends DeleteConfirmDialog {

	public UpdateConfirmDialog(Activity context, String text) {
		super(context, text);
	}

	public void setDialogListener(final UpdateListener listener) {
		// Wraps listener as a DeleteListener, so the parent's deleteUser() call is forwarded to
		// openUpdateDialog().
		setDialogListener(new DeleteListener() {
			@Override
			public void deleteUser() {
				listener.openUpdateDialog();
			}
		});
	}
}
