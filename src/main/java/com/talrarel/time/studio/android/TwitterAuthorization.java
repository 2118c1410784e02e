/*
 * Shows the sign-in page in a WebView inside a dialog and captures the oauth_verifier when the
 * browser is redirected to CALLBACK_URL. Authorize loads the URL from
 * TwitterAPI.GetAuthorizationURL, and a spinner covers page loads until the first page finishes
 * and the dialog appears. A redirect to the callback is parsed and closes the dialog. onDismiss
 * then hands the verifier (null if none was captured) to TwitterAPI.SetOAuthVerifier on a new
 * thread and resets state for the next sign-in. A non-null mDialog means a sign-in is on screen.
 */
package com.talrarel.time.studio.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TwitterAuthorization implements DialogInterface.OnDismissListener {

	private Context mContext;
	private TwitterAPI mTwitterAPI;
	private Dialog mDialog;
	private WebView mWebView;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Set by TwitterWebViewClient.onPageStarted, then read and reset to null by the thread started
	 * in onDismiss.
	 */
	private String mOAuthVerifier;
	
	/**
	 * A page URL starting with this prefix ends the sign-in; that page itself is never shown.
	 */
	private static final String CALLBACK_URL = "http://example.com/";
	
	public TwitterAuthorization(Context pContext, TwitterAPI pTwitterAPI) {
		
		this.mContext = pContext;
		this.mTwitterAPI = pTwitterAPI;
		this.mDialog = null;
		this.mWebView = null;
		this.mProgressDialog = null;
		this.mOAuthVerifier = null;
		
		CreateWebView();
	}
	
	public void Authorize() {
		
		// A second call while the dialog is open does nothing. The WebView built in the
		// constructor is reused for every sign-in.
		if(mDialog == null) {
			
			String aURL = mTwitterAPI.GetAuthorizationURL();
	
			if(aURL != null)
				this.mWebView.loadUrl(aURL);
		}
	}
	
	/**
	 * Any dismissal, including a user closing the dialog, passes the verifier on; null leads to
	 * "OAuthFailed" in SetOAuthVerifier. The exchange makes a network call, so it runs off the UI
	 * thread.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		
		DestroyWebView();
		
		new Thread(new Runnable() {
	         @Override
	         public void run() {
	             
	        	 mTwitterAPI.SetOAuthVerifier(mOAuthVerifier);
	        	 mOAuthVerifier = null;
	         }
	     }).start();
		
		mDialog = null;
	}
	
	private void ShowWebViewDialog() {
		
		if(mDialog == null) {
			
			mDialog = new Dialog(mContext);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The same WebView becomes the content each time, which is why DestroyWebView detaches
			// it from its old parent first.
			mDialog.setContentView(mWebView);
			mDialog.setOnDismissListener(this);
			mDialog.show();
		}
	}
	
	private void DismissWebViewDialog() {
		
		if(mDialog != null)
			mDialog.dismiss();
	}
	
	private void ShowProgressDialog() {
		
		if(mProgressDialog == null) {
		
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("Loading. Please wait...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}
	
	private void DismissProgressDialog() {
		
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void CreateWebView() {
		
		if(mWebView == null) {
			
			this.mWebView = new WebView(mContext);
			mWebView.setWebViewClient(new TwitterWebViewClient());
			mWebView.setWebChromeClient(new TwitterWebChromeClient());
		}
	}
	
	/**
	 * Only detaches the WebView and stops loading; it stays usable for the next dialog.
	 */
	private void DestroyWebView() {
		
		if(mWebView != null) {
		
			ViewGroup aViewGroup = (ViewGroup)mWebView.getParent();
			
			if(aViewGroup != null)
				aViewGroup.removeView(mWebView);
			
			mWebView.stopLoading();
		}
	}
	
	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			if(url != null && url.startsWith(CALLBACK_URL)) {

				// Pick the oauth_verifier out of the callback's query string, which may be missing
				String[] aURL = url.split("\\?");
				// For example, CALLBACK_URL + "?oauth_token=a&oauth_verifier=v" yields the
				// parameters oauth_token=a and oauth_verifier=v, and the verifier becomes "v".
				// Only the first two parameters are checked.
				String[] aURLParameters = (aURL.length > 1 ? aURL[1] : "").split("&");
				
				// A "denied" first parameter leaves the verifier null, so the dismissal reports
				// failure.
				if(!aURLParameters[0].startsWith("denied")) {

					if(aURLParameters[0].startsWith("oauth_verifier"))
						mOAuthVerifier = aURLParameters[0].split("=")[1];
					
					else if(aURLParameters.length > 1 && aURLParameters[1].startsWith("oauth_verifier"))
						mOAuthVerifier = aURLParameters[1].split("=")[1];
				} 
				
				DismissWebViewDialog();
				
			} else {	
				// Any other page shows the spinner, which ShowProgressDialog creates only once
				// until it is dismissed.
				ShowProgressDialog();
			}
			
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			// The spinner is non-null only after a load started. The first finished page swaps it
			// for the sign-in dialog, and later pages just hide it.
			if(mProgressDialog != null) {
				DismissProgressDialog();
				ShowWebViewDialog();
			}
			
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
			// After an error the spinner is gone, so onPageFinished does not open the dialog.
			// mDialog stays null and a later Authorize can try again.
			DismissProgressDialog();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	private class TwitterWebChromeClient extends WebChromeClient {

	}

}
