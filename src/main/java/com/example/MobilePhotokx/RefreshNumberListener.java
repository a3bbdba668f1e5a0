/*
 * Receives the number the device uses after ChangeNumberDialog succeeds.
 */
package com.example.MobilePhotokx;

public interface RefreshNumberListener {
	void refreshNumber(String new_num);
}
