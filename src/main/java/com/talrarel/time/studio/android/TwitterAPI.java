/*
 * Posts tweets, optionally with an image, through twitter4j, and runs an OAuth sign-in via
 * TwitterAuthorization when no access token is stored. Tweets queues a TweetsRequest and calls
 * ExecuteRequests. That method, on a new thread and under this object's lock, builds a client,
 * restores the token from the activity's preferences, and then either sends the head of the queue
 * or starts authorization. Authorization calls GetAuthorizationURL and later SetOAuthVerifier,
 * which either stores the exchanged token and resumes the queue or empties the queue. Each sent
 * request reports "Complete", "Duplicate" or "Failed" and then calls ExecuteRequests again for the
 * next one.
 */
package com.talrarel.time.studio.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.arith.metic.PuzzleCityEN.PuzzleCityActivity;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterAPI {

	private Activity mActivity;
	
	private Twitter mTwitter;
	private String mConsumerKey;
	private String mConsumerSecret;
	/**
	 * Non-null only between GetAuthorizationURL and SetOAuthVerifier. While it is set,
	 * ExecuteRequests sends nothing, and SetOAuthVerifier ignores calls when it is null.
	 */
	private RequestToken mRequestToken;
	private String mAccessToken;
	private String mAccessSecret;
	private TwitterAuthorization mAuthorization;
	
	private Queue<Request> mRequestQueue;
	
	private static final String CALLBACK_FUNCTION = "Twitter_Callback";
	/**
	 * Keys in the activity's private preferences, written by StoreAccessToken and read by
	 * RestoreAccessToken.
	 */
	private static final String PREFS_KEY_ACCESS_TOKEN = "twitter_accesstoken";
	private static final String PREFS_KEY_ACCESS_SECRET = "twitter_accesssecret";
	
	public TwitterAPI(Activity pActivity, String pConsumerKey, String pConsumerSecret) {
		
		this.mActivity = pActivity;
		this.mTwitter = null;
		this.mConsumerKey = pConsumerKey;
		this.mConsumerSecret = pConsumerSecret;
		this.mRequestToken = null;
		this.mAccessToken = null;
		this.mAccessSecret = null; 
		this.mAuthorization = new TwitterAuthorization(this.mActivity, this);
		this.mRequestQueue = new ConcurrentLinkedQueue<Request>();
	}
	
	public boolean Tweets(String pMessage, String pImagePath) {
		
		Log.d("PiratesTD", "ImagePath = " + pImagePath);
		
		mRequestQueue.add(new TweetsRequest(pMessage, pImagePath));
		ExecuteRequests();
		
		return true;
	}
	
	/**
	 * mTwitter is null until ExecuteRequests builds it, so this is only reached through the
	 * Authorize call made there. On failure it reports "OAuthFailed" and returns null, and
	 * Authorize then loads nothing.
	 */
	public String GetAuthorizationURL() {
		
		String aURL = null;
		
		try {
			this.mRequestToken = this.mTwitter.getOAuthRequestToken();
			aURL = this.mRequestToken.getAuthorizationURL();
			
		} catch (TwitterException iException) {
			iException.printStackTrace();
			this.mRequestToken = null;
			
			Callback("OAuthFailed");
		}
		
		return aURL;
	}
	
	/**
	 * Shares the lock with ExecuteRequests' thread. A null verifier, from a denied or closed
	 * sign-in, skips the exchange and lands in the failure branch because both tokens were just
	 * cleared.
	 */
	public synchronized void SetOAuthVerifier(String iVerifier) {

		if(this.mRequestToken != null) {
			
			this.mAccessToken = null;
			this.mAccessSecret = null;
			
			if(iVerifier != null)
				try {
					
					AccessToken aAccessToken = this.mTwitter.getOAuthAccessToken(this.mRequestToken, iVerifier);
					this.mAccessToken = aAccessToken.getToken();
					this.mAccessSecret = aAccessToken.getTokenSecret();
					
				} catch (TwitterException e) {
					e.printStackTrace();
				}
			
			// Cleared before ExecuteRequests so that its pending-authorization check lets the
			// queue run again.
			this.mRequestToken = null;
			
			if(this.mAccessToken != null && this.mAccessSecret != null) {
				
				StoreAccessToken();
				// The new thread restores the token that was just stored and sends the head of the
				// queue.
				ExecuteRequests();
				
			} else {
				
				ClearRequests();
				Callback("OAuthFailed");
			}
		}
	}
	
	private void Callback(String pParameter) {
		
		PuzzleCityActivity.UnitySendMessage(CALLBACK_FUNCTION, pParameter);
	}
	
	/**
	 * Each call starts a thread. Sending runs synchronously on that thread while it holds the
	 * lock, so a turn started by Run's own call waits until the current send finishes.
	 */
	private void ExecuteRequests() {

		new Thread(new Runnable() {
			
	         @Override
	         public void run() {
	        	 
	        	 // One thread at a time checks, authorizes and sends, so two never take the same turn.
	        	 synchronized (TwitterAPI.this) {
	        	 
		        	 // Returns while a sign-in is pending or when nothing is queued, leaving any
		        	 // queued requests for SetOAuthVerifier to resume.
		        	 if(mRequestToken != null || mRequestQueue.isEmpty() == true)
		        		 return;
	        	 
					 mTwitter = new TwitterFactory().getInstance();
					 mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
				 
					 // Without a stored token the request stays queued and the sign-in begins;
					 // SetOAuthVerifier restarts the queue afterwards.
					 if(RestoreAccessToken() == false)
						 mAuthorization.Authorize();
					 else {
						
						 mTwitter.setOAuthAccessToken(new AccessToken(mAccessToken, mAccessSecret));
						 mRequestQueue.poll().Run();
					 }
	        	 }
	         }
	     }).start();
	}
	
	private void ClearRequests() {
		
		this.mRequestQueue.clear();
	}
	
	/**
	 * After a 401 both values are null, and putting a null string removes the key, so
	 * RestoreAccessToken returns false and the next turn signs in again.
	 */
	private void StoreAccessToken() {
		
		SharedPreferences aPrefs = this.mActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = aPrefs.edit();
		editor.putString(PREFS_KEY_ACCESS_TOKEN, this.mAccessToken);
		editor.putString(PREFS_KEY_ACCESS_SECRET, this.mAccessSecret);
		editor.commit();
	}
	
	private boolean RestoreAccessToken() {
		
		SharedPreferences aPrefs = this.mActivity.getPreferences(Context.MODE_PRIVATE);
		this.mAccessToken = aPrefs.getString(PREFS_KEY_ACCESS_TOKEN, null);
		this.mAccessSecret = aPrefs.getString(PREFS_KEY_ACCESS_SECRET, null);
		
		if(this.mAccessToken == null || this.mAccessSecret == null)
			return false;
		
		return true;
	}
	
	private abstract class Request {
		
		public abstract void Run();
	}
	
	private class TweetsRequest extends Request {
		
		private String mMessage;
		private String mImagePath;
		
		public TweetsRequest(String pMessage, String pImagePath) {
			
			this.mMessage = pMessage;
			this.mImagePath = pImagePath;
		}
		
		@Override
		public void Run() {

			// Builds its own client from the stored token and consumer pair instead of using
			// mTwitter.
			RestoreAccessToken();
			
			ConfigurationBuilder aConfigurationBuilder = new ConfigurationBuilder();
			aConfigurationBuilder.setOAuthAccessToken(mAccessToken);
			aConfigurationBuilder.setOAuthAccessTokenSecret(mAccessSecret);
			aConfigurationBuilder.setOAuthConsumerKey(mConsumerKey);
			aConfigurationBuilder.setOAuthConsumerSecret(mConsumerSecret);
			Twitter aTwitter = new TwitterFactory(aConfigurationBuilder.build()).getInstance();
			StatusUpdate aStatus = new StatusUpdate(this.mMessage);
            
            // A null path sends a text-only tweet.
            if(this.mImagePath != null)
            	aStatus.media(new File(this.mImagePath));
                
            try {
                 aTwitter.updateStatus(aStatus);
                 Callback("Complete");
                 
            } catch(TwitterException iException) {
            	
            	 // A 403 is reported as "Duplicate". Every other error reports "Failed", and only
            	 // a 401 also wipes the token.
            	 if(iException.getStatusCode() == 403)
            		 Callback("Duplicate");
            	 else {
            		 
            		 // 401 means the token is invalid or revoked; drop the stored token
            		 if(iException.getStatusCode() == 401) {
            			 
            			 Log.e("TwitterAPI", "Twitter sytem error!!");
            			 mAccessToken = null;
            			 mAccessSecret = null;
            			 StoreAccessToken();
            		 }
            		 
            		 iException.printStackTrace();
            		 Callback("Failed");
            	 }
            }
            
			// Runs whatever the outcome, so the next queued tweet is always attempted.
			ExecuteRequests();
		}
	}
}
