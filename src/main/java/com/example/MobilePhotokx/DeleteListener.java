/*
 * Callback run when the user confirms a DeleteConfirmDialog.
 */
package com.example.MobilePhotokx;

public interface DeleteListener {
	void deleteUser();
}
