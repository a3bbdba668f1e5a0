/*
 * Callback reporting a previewed photo's path, index and action code.
 */
package com.example.MobilePhotokx;

public interface PreviewSingleListener {
	
	void updateItem(String mPath, int index, int action);
}
