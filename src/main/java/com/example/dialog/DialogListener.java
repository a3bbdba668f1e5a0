/*
 * Callbacks UserDialog invokes on create and dismiss, passing its dialog ID.
 */
package com.example.dialog;

public interface DialogListener {
    public abstract void onDialogCreate(int dialog_id);
    public abstract void onDialogDismiss(int dialog_id);
}
