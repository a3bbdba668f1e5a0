/*
 * Reuses the delete confirmation by adapting an ExitListener into a DeleteListener.
 */
package com.example.MobilePhotokx;

import android.content.Context;

/**
 * Yes/no confirmation. Yes calls finishEditing(), then the dialog closes. No closes it.
 */
public class ExitConfirmDialog extends DeleteConfirmDialog {

	public ExitConfirmDialog(Context context, String text) {
		super(context, text);
	}

	/**
	 * Overloads the parent setter; the wrapper maps deleteUser to finishEditing and replaces any
	 * earlier listener.
	 */
	public void setDialogListener(final ExitListener listener) {
		setDialogListener(new DeleteListener() {
			@Override
			public void deleteUser() {
				listener.finishEditing();
			}
		});
	}
}
