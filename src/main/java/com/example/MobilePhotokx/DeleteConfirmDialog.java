/*
 * Wraps a DeleteMessageDialog and forwards its delete callback to whichever DeleteListener is set.
 */
package com.example.MobilePhotokx;

import android.content.Context;

import com.example.MobilePhotokx.controltool.DeleteMessageDialog;

/**
 * Yes/no confirmation (a DeleteMessageDialog). Yes calls deleteUser(), then the dialog closes;
 * No closes it.
 */
public class DeleteConfirmDialog {
	private DeleteMessageDialog dialog;
	private DeleteListener listener;

	public DeleteConfirmDialog(Context context, String text) {
		// The listener field is read only when Yes is pressed, so setDialogListener may come any
		// time before that; a later call replaces the earlier listener.
		dialog = new DeleteMessageDialog(context, text, new DeleteMessageDialog.OnDeleteListener() {
			@Override
			public void onDelete() {
				listener.deleteUser();
			}
		});
	}

	public void setDialogListener(DeleteListener listener) {
		this.listener = listener;
	}

	public void showDialog() {
		dialog.show();
	}

	/** Nothing to do: the dialog closes by itself once deleteUser() returns. */
	public void hidDialog() {
	}
}
