/*
 * A callback interface with one method; implementers are notified through setDone.
 */
package com.example.MobilePhotokx.webtool;

public interface SetListener {
	void setDone();
}
