/*
 * Queues Graph API jobs (fetch the current user, fetch the friend list, post to the feed, upload a
 * photo) and runs them one at a time through AsyncFacebookRunner, signing in first whenever the
 * session is invalid. Each public method adds a Request and calls ExecuteRequests. That method
 * either starts the login dialog, whose LoginDialogListener resumes the queue on success or
 * empties it on failure, or polls one request and marks it running. Each request's listener
 * reports a result string through Callback and then calls ExecuteNextRequest, which clears the
 * running flag and starts the next request. The two flags mIsLoginProcess and mIsRequestProcess
 * are the shared state that allow at most one login or one request at a time.
 */
package com.talrarel.time.studio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.talrarel.time.studio.EL.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.arith.metic.PuzzleCityEN.PuzzleCityActivity;

public class FacebookAPI {

	private Activity mActivity;
	private Facebook mFacebook;
	private String[] mPermissions;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * True from the moment authorize is started until any LoginDialogListener callback runs; while
	 * it is set, ExecuteRequests returns at once and queued requests wait.
	 */
	private boolean mIsLoginProcess;
	/**
	 * True from the poll in ExecuteRequests until that request's listener calls
	 * ExecuteNextRequest.
	 */
	private boolean mIsRequestProcess;
	private Queue<Request> mRequestQueue;
	
	/**
	 * Passed as the first argument of UnitySendMessage with every result string this class sends.
	 */
	private static final String CALLBACK_FUNCTION = "Facebook_Callback";
	
	public FacebookAPI(Activity pActivity, String pApplicationID, String[] pPermissions) {
		
		this.mActivity = pActivity;
		this.mFacebook = new Facebook(pApplicationID);
		this.mPermissions = pPermissions;
		this.mAsyncRunner = new AsyncFacebookRunner(this.mFacebook);
		this.mIsLoginProcess = false;
		this.mIsRequestProcess = false;
		
		// Listeners poll it on the runner's threads while the UI thread adds to it.
		this.mRequestQueue = new ConcurrentLinkedQueue<Request>();
	}
	
	/**
	 * The hosting activity must forward its results here so the login started in ExecuteRequests
	 * can complete and reach LoginDialogListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		this.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * The return value is always true; the real result arrives later through Callback as "GetUser"
	 * followed by the raw response, or as "Failed".
	 */
	public boolean GetUser() {
		
		this.mRequestQueue.add(new GetUserRequest());
		ExecuteRequests();
		
		return true;
	}
	
	public boolean IsLoggedIn() {
		
		return mFacebook.isSessionValid();
	}
	
	public boolean GetFriends() {
		
		Log.d("FacebookAPI", "GetFriends()");
		this.mRequestQueue.add(new GetFriendsRequest());
		ExecuteRequests();
		return true;
	}

    public boolean WallPost(String pMessage) {

        this.mRequestQueue.add(new WallPostRequest(pMessage));
        ExecuteRequests();

        return true;
    }

    public boolean UploadImage(String pMessage, String pImagePath) {

        this.mRequestQueue.add(new UploadImageRequest(pMessage, pImagePath));
        ExecuteRequests();

        return true;
    }

	/**
	 * Every outcome (Complete, Failed, LoginFailed, LoginCancel, or a prefixed response) leaves
	 * this class only through this method.
	 */
	private void Callback(String pParameter) {
		
		Log.d("FacebookAPI", "Callback("+pParameter+")");
		PuzzleCityActivity.UnitySendMessage(CALLBACK_FUNCTION, pParameter);
	}
	
	/**
	 * Runs at most one request. The next one starts only once the running one has ended, so
	 * requests never overlap and keep their queue order.
	 */
	private synchronized void ExecuteRequests() {
		
		if(mIsRequestProcess == true) {
			Debug.LogDebug(getClass(), "ExecuteRequests return @ mIsRequestProcess");
			return;
		}
		
		if(mIsLoginProcess == true) {
			Debug.LogDebug(getClass(), "ExecuteRequests return @ mIsLoginProcess");
			return;
		}
		
		// An invalid session starts authorization before the empty-queue check, and
		// mIsLoginProcess stops a second dialog from opening while the first is still open.
		if(mFacebook.isSessionValid() == false) {
			Debug.LogDebug(getClass(), "ExecuteRequests return @ isSessionValid() == true");
			mIsLoginProcess = true;
			this.mFacebook.authorize(this.mActivity, this.mPermissions, new LoginDialogListener());
			return;
		}
		
		if(this.mRequestQueue.isEmpty() == true) {
			Debug.LogDebug(getClass(), "ExecuteRequests return @ isEmpty() == true");
			return;
		}
		
		Request aRequest = this.mRequestQueue.poll();
		// The flag is set before Run because a request can fail synchronously (see
		// UploadImageRequest), call ExecuteNextRequest from inside this synchronized method, and
		// clear the flag again through the reentrant lock.
		mIsRequestProcess = true;
		aRequest.Run();
	}
	
	/**
	 * Called when the running request has ended, on whichever thread it ended.
	 */
	private synchronized void ExecuteNextRequest() {
		
		mIsRequestProcess = false;
		ExecuteRequests();
	}
	
	private void ClearRequests() {
		
		this.mRequestQueue.clear();
	}

	/**
	 * On success, login resumes the queue. Each failure path drops all queued requests, including
	 * any added while the dialog was open, so they are not sent after a later login, and then
	 * reports LoginFailed or LoginCancel.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		
		@Override
		public void onComplete(Bundle values) {
			
			mIsLoginProcess = false;
			Debug.LogDebug(getClass(), "onComplete");
			ExecuteRequests();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			
			mIsLoginProcess = false;
			Debug.LogDebug(getClass(), "onFacebookError : " + error.getErrorCode());
			Debug.LogDebug(getClass(), "Type : " + error.getErrorCode() + "Code : " + error.getErrorCode());
			error.printStackTrace();
			ClearRequests();
			Callback("LoginFailed");
		}
		
		@Override
		public void onError(DialogError error) {
			
			mIsLoginProcess = false;
			Debug.LogDebug(getClass(), "onError");
			ClearRequests();
			Callback("LoginFailed");
		}
		
		@Override
		public void onCancel() {
			
			mIsLoginProcess = false;
			Debug.LogDebug(getClass(), "onCancel");
			ClearRequests();
			Callback("LoginCancel");
		}
	}
	
	/**
	 * Run must start exactly one call whose listener eventually calls ExecuteNextRequest.
	 * Otherwise mIsRequestProcess stays true and no later request ever runs.
	 */
	private abstract class Request {
		
		public abstract void Run();
		
		/**
		 * Sends one result string per outcome and then advances the queue. onComplete ignores the
		 * response body, so WallPostRequest and UploadImageRequest report a bare "Complete".
		 */
		protected class CommonRequestListener implements AsyncFacebookRunner.RequestListener {

			@Override
			public void onComplete(String response, Object state) {
				
				Callback("Complete");
				ExecuteNextRequest();
			}

			@Override
			public void onIOException(IOException e, Object state) {
				
				Callback("Failed");
				ExecuteNextRequest();
			}

			@Override
			public void onFileNotFoundException(FileNotFoundException e, Object state) {

				Callback("Failed");
				ExecuteNextRequest();
			}
			
			@Override
			public void onMalformedURLException(MalformedURLException e, Object state) {

				Callback("Failed");
				ExecuteNextRequest();
			}

			@Override
			public void onFacebookError(FacebookError e, Object state) {

				Callback("Failed");
				ExecuteNextRequest();
			}
		}
	}
	
	private class GetUserRequest extends Request {
		
		@Override
		public void Run() {
			
			mAsyncRunner.request("me", new GetUserRequestListener(), null);
		}

		protected class GetUserRequestListener extends CommonRequestListener {

			protected GetUserRequestListener() {
				super();
			}

			@Override
			public void onComplete(String response, Object state) {
				
				try {
					Callback("GetUser"+response);
				} catch(Exception pException) {
					Callback("Failed");
				}
					
				ExecuteNextRequest();
			}
		}
	}
	
	private class GetFriendsRequest extends Request {

		@Override
		public void Run() {
			
			mAsyncRunner.request("me/friends", new GetFriendIDsRequestListener(), null);
		}

		protected class GetFriendIDsRequestListener extends CommonRequestListener {

			protected GetFriendIDsRequestListener() {
				super();
			}

			@Override
			public void onComplete(String response, Object state) {
				
				Log.d("FacebookAPI", "GetFriends() response = " + response);
				
				try {
					Callback("GetFriends"+response);
				} catch(Exception pException) {
					Callback("Failed");
				}
					
				ExecuteNextRequest();
			}
		}
	}

    private class WallPostRequest extends Request {

        private String mMessage;

        public WallPostRequest(String pMessage) {
            mMessage = pMessage;
        }

        @Override
        public void Run() {

            Bundle aParameters = new Bundle();
            aParameters.putString("message", mMessage);
            // Posts to the user's feed with the message as the only parameter.
            mAsyncRunner.request("me/feed", aParameters, "POST", new CommonRequestListener(), null);
        }
    }

    private class UploadImageRequest extends Request {

        private String mMessage;
        private String mImagePath;

        public UploadImageRequest(String pMessage, String pImagePath) {
            mMessage = pMessage;
            mImagePath = pImagePath;
        }

        @Override
        public void Run() {

            try {
                File aImageFile = new File(mImagePath);
                // The buffer is sized from the file length, and the file's bytes go out as the
                // "source" parameter beside the message.
                byte[] aSource = new byte[(int)aImageFile.length()];

                try (FileInputStream aStream = new FileInputStream(aImageFile)) {
                    aStream.read(aSource);
                }

                Bundle aParameters = new Bundle();
                aParameters.putString("message", mMessage);
                aParameters.putByteArray("source", aSource);

                mAsyncRunner.request("me/photos", aParameters, "POST", new CommonRequestListener(), null);

            }catch(Exception pException) {
                Callback("Failed");
                ExecuteNextRequest();
            }

        }
    }
}
