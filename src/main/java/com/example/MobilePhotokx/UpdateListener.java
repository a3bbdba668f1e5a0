/*
 * Callback run by UpdateConfirmDialog when an update is confirmed.
 */
package com.example.MobilePhotokx;

public interface UpdateListener {
	void openUpdateDialog();
}
