package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of the login screen itself.
 */
public class DialogError extends Exception {

	/**
	 * Takes only a message. The SDK's DialogError also takes an error code and a failing URL.
	 */
	public DialogError(String iMessage) {
		super(iMessage);
	}
}
