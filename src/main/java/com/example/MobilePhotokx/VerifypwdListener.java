/*
 * Receives the password once the server has confirmed it.
 */
package com.example.MobilePhotokx;

public interface VerifypwdListener {
	void verifypwd(String password);
}
