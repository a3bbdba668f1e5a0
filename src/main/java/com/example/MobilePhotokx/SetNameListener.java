/*
 * Receives the remark once SetRemarkNameActivity's request succeeds.
 */
package com.example.MobilePhotokx;

public interface SetNameListener {
	void displayName(String name);
}
