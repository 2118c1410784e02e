package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of a login or Graph request: a message and a code.
 */
public class FacebookError extends Exception {

	private int mErrorCode;

	/**
	 * The SDK's error also carries an error type. This one holds only a message and a code.
	 */
	public FacebookError(String iMessage, int iErrorCode) {
		super(iMessage);
		mErrorCode = iErrorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
