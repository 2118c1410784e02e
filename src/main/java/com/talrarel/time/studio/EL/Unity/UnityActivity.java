/*
 * Hosts a Unity player in a full-screen Android activity and forwards lifecycle, configuration,
 * focus and key events to it. SetupActivity creates and initialises the player once. onCreate
 * calls it and shows the player's view only when set up on create; otherwise a subclass must call
 * it before onResume, which, like the other forwarding callbacks, uses the player without a null
 * check. The keep-screen-on flag is set while resumed and cleared on pause and destroy, and the
 * player is quit on destroy only if asked.
 */
package com.talrarel.time.studio.EL.Unity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class UnityActivity extends Activity {
	//------------------------------------------------------------------------------------------------------------------------
	// Member
	//------------------------------------------------------------------------------------------------------------------------
	private UnityPlayer mUnityPlayer;
	private boolean mIsSetupOnCreate;
	private boolean mIsKeepScreen;
	private boolean mIsUnityQuitOnDestroy;
	
	//------------------------------------------------------------------------------------------------------------------------
	// Method
	//------------------------------------------------------------------------------------------------------------------------
	protected UnityPlayer GetUnityPlayer() {
		return mUnityPlayer;
	}
	
	/**
	 * Android creates activities through a no-argument constructor, so a subclass supplies these
	 * three options from its own.
	 */
	public UnityActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, boolean iIsUnityQuitOnDestroy) {
		mIsSetupOnCreate = iIsSetupOnCreate;
		mIsKeepScreen = iIsKeepScreen;
		mIsUnityQuitOnDestroy = iIsUnityQuitOnDestroy;
		mUnityPlayer = null;
	}
	
	public void SetupActivity() {
		// The null check makes repeated calls do nothing after the first.
		if (mUnityPlayer == null) {
			// Theme and window feature are set before any content view, since Android rejects
			// requestWindowFeature once content has been added.
			this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			mUnityPlayer = new UnityPlayer(this);
			if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", false)) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			
			// The GLES mode falls back to 1 when the player's settings hold no "gles_mode", and
			// 32-bit colour is always off.
			int aGLESMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
			boolean aTrueColor8888 = false;
			mUnityPlayer.init(aGLESMode, aTrueColor8888);
		}
	}
	
	// Activity Lifecycle
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mIsSetupOnCreate) {
			SetupActivity();
			
			this.setContentView(mUnityPlayer.getView());
			mUnityPlayer.getView().requestFocus();
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		SetKeepScreenFlag(false);
		if (mIsUnityQuitOnDestroy) {
			mUnityPlayer.quit();
		}
	}
	
	@Override protected void onStart() {
		super.onStart();
	}
	
	@Override protected void onStop() {
		super.onStop();
	}
	
	@Override protected void onResume() {
		super.onResume();
		mUnityPlayer.resume();
		SetKeepScreenFlag(true);
	}
	
	@Override protected void onPause() {
		super.onPause();
		SetKeepScreenFlag(false);
		mUnityPlayer.pause();
	}
	
	// Unity Input Message
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.onWindowFocusChanged(hasFocus);
	}
	
	@Override public boolean onKeyDown(int ikeyCode, KeyEvent iEvent) {
		// The menu key goes to the default Activity handling; every other key goes to the player,
		// and its return value is passed on.
		return ikeyCode == KeyEvent.KEYCODE_MENU ?
			   super.onKeyDown(ikeyCode, iEvent) : //ignore menu key
			   mUnityPlayer.onKeyDown(ikeyCode, iEvent);
	}
	
	@Override public boolean onKeyUp(int ikeyCode, KeyEvent iEvent) {
		return ikeyCode == KeyEvent.KEYCODE_MENU ?
			   super.onKeyUp(ikeyCode, iEvent) : //ignore menu key
			   mUnityPlayer.onKeyUp(ikeyCode, iEvent);
	}
	
	private void SetKeepScreenFlag(boolean iOnOff) {
		if (mIsKeepScreen) {
			if (iOnOff) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}
}
