/*
 * Callback run when the user confirms an ExitConfirmDialog.
 */
package com.example.MobilePhotokx;

public interface ExitListener {
	void finishEditing();
}
