package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the Unity engine's player, the host that loads this plug-in. It draws nothing: it
 * logs each call and each message it is sent under the tag "Unity", so that a run reads what
 * reached Unity. Its settings are the activity's "Unity" preferences, which a run can set.
 */
public class UnityPlayer {

	private static final String TAG = "Unity";

	private Activity mActivity;
	private View mView;

	public UnityPlayer(Activity iActivity) {
		mActivity = iActivity;
		mView = new View(iActivity);
		mView.setFocusableInTouchMode(true);
		Log.i(TAG, "UnityPlayer(" + iActivity.getClass().getSimpleName() + ")");
	}

	public SharedPreferences getSettings() {
		return mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	public void init(int iGLESMode, boolean iTrueColor8888) {
		Log.i(TAG, "init(" + iGLESMode + ", " + iTrueColor8888 + ")");
	}

	public View getView() {
		return mView;
	}

	public void resume() {
		Log.i(TAG, "resume()");
	}

	public void pause() {
		Log.i(TAG, "pause()");
	}

	public void quit() {
		Log.i(TAG, "quit()");
	}

	public void configurationChanged(Configuration iConfiguration) {
		Log.i(TAG, "configurationChanged(" + iConfiguration.orientation + ")");
	}

	public void onWindowFocusChanged(boolean iHasFocus) {
		Log.i(TAG, "onWindowFocusChanged(" + iHasFocus + ")");
	}

	public boolean onKeyDown(int iKeyCode, KeyEvent iEvent) {
		Log.i(TAG, "onKeyDown(" + iKeyCode + ")");
		return true;
	}

	public boolean onKeyUp(int iKeyCode, KeyEvent iEvent) {
		Log.i(TAG, "onKeyUp(" + iKeyCode + ")");
		return true;
	}

	/**
	 * Only logs here, where Unity would call the named method on the named GameObject with the
	 * parameter.
	 */
	public static void UnitySendMessage(String iObject, String iMethod, String iParameter) {
		Log.i(TAG, "UnitySendMessage(" + iObject + ", " + iMethod + ", " + iParameter + ")");
	}
}
