/*
 * Callbacks that move the sign-up wizard one screen forward or back.
 */
package com.rallatix.datefordate;

public interface SignUpNavigationInterface {
	public void goForward();

	public void goBack();
}
