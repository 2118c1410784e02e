package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's sign-in. authorize starts the login screen for result; its
 * answer, handed back through authorizeCallback, carries "access_token", "user_id" and "name"
 * (or "error"). Each user who signs in joins the in-memory graph that AsyncFacebookRunner answers
 * from.
 */
public class Facebook {

	public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	public static final int AUTHORIZE_REQUEST_CODE = 0xFB;

	public interface DialogListener {
		void onComplete(Bundle iValues);

		void onFacebookError(FacebookError iError);

		void onError(DialogError iError);

		void onCancel();
	}

	// The graph's users, by id: each one who signed in.
	static final Map<String, String> sUsers = new LinkedHashMap<String, String>();

	private String mApplicationID;
	private String mAccessToken = null;
	private String mUserID = null;
	private DialogListener mListener = null;

	public Facebook(String iApplicationID) {
		mApplicationID = iApplicationID;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	String GetUserID() {
		return mUserID;
	}

	public void authorize(Activity iActivity, String[] iPermissions, DialogListener iListener) {
		mListener = iListener;
		Intent aLogin = new Intent(LOGIN_ACTION).putExtra("client_id", mApplicationID).putExtra("scope", TextUtils.join(",", iPermissions));
		// Always starts this login screen for result, unlike the SDK, which can fall back to a web
		// dialog.
		iActivity.startActivityForResult(aLogin, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int iRequestCode, int iResultCode, Intent iData) {
		if (iRequestCode != AUTHORIZE_REQUEST_CODE) {
			return;
		}
		String aError = iData == null ? null : iData.getStringExtra("error");
		if (iResultCode == Activity.RESULT_OK && aError == null && iData.hasExtra("access_token")) {
			mUserID = iData.getStringExtra("user_id");
			synchronized (sUsers) {
				sUsers.put(mUserID, iData.getStringExtra("name"));
			}
			mAccessToken = iData.getStringExtra("access_token");
			mListener.onComplete(iData.getExtras());
		}
		else if (iResultCode == Activity.RESULT_OK) {
			mListener.onFacebookError(new FacebookError(aError, iData.getIntExtra("error_code", 0)));
		}
		else if (aError != null) {
			mListener.onError(new DialogError(aError));
		}
		else {
			mListener.onCancel();
		}
	}
}
