/*
 * Answers every request from in-memory data on a new thread. The Facebook SDK sends the request to
 * the Graph API over the network and calls onIOException, onFileNotFoundException or
 * onMalformedURLException when that fails, while this stub never calls those three.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's asynchronous Graph requests. Each request runs on its own
 * thread against the in-memory graph: "me" and "me/friends" are made from the users who signed in
 * through Facebook, and a POST to "me/feed" or "me/photos" stores the post.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String iResponse, Object iState);

		void onIOException(IOException iException, Object iState);

		void onFileNotFoundException(FileNotFoundException iException, Object iState);

		void onMalformedURLException(MalformedURLException iException, Object iState);

		void onFacebookError(FacebookError iError, Object iState);
	}

	// The graph's posts, in the order they were made.
	private static final List<JSONObject> sPosts = new ArrayList<JSONObject>();

	private Facebook mFacebook;

	public AsyncFacebookRunner(Facebook iFacebook) {
		mFacebook = iFacebook;
	}

	public void request(String iGraphPath, RequestListener iListener, Object iState) {
		request(iGraphPath, new Bundle(), "GET", iListener, iState);
	}

	public void request(final String iGraphPath, final Bundle iParameters, final String iHttpMethod, final RequestListener iListener, final Object iState) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					iListener.onComplete(Answer(iGraphPath, iParameters, iHttpMethod), iState);
				}
				catch (FacebookError iError) {
					iListener.onFacebookError(iError, iState);
				}
				catch (JSONException iException) {
					iListener.onFacebookError(new FacebookError(iException.getMessage(), 0), iState);
				}
			}
		}).start();
	}

	private String Answer(String iGraphPath, Bundle iParameters, String iHttpMethod) throws FacebookError, JSONException {
		if (mFacebook.isSessionValid() == false) {
			throw new FacebookError("An active access token must be used.", 2500);
		}
		String aUserID = mFacebook.GetUserID();
		if (iHttpMethod.equals("GET") && (iGraphPath.equals("me") || iGraphPath.equals("me/friends"))) {
			JSONArray aFriends = new JSONArray();
			JSONObject aMe = null;
			synchronized (Facebook.sUsers) {
				for (Map.Entry<String, String> aUser : Facebook.sUsers.entrySet()) {
					JSONObject aJson = new JSONObject().put("id", aUser.getKey()).put("name", aUser.getValue());
					if (aUser.getKey().equals(aUserID)) {
						aMe = aJson;
					}
					else {
						aFriends.put(aJson);
					}
				}
			}
			return iGraphPath.equals("me") ? aMe.toString() : new JSONObject().put("data", aFriends).toString();
		}
		if (iHttpMethod.equals("POST") && (iGraphPath.equals("me/feed") || iGraphPath.equals("me/photos"))) {
			synchronized (sPosts) {
				JSONObject aPost = new JSONObject().put("id", aUserID + "_" + (sPosts.size() + 1)).put("from", aUserID)
						.put("message", iParameters.getString("message"));
				if (iGraphPath.equals("me/photos")) {
					aPost.put("size", iParameters.getByteArray("source").length);
				}
				sPosts.add(aPost);
				return new JSONObject().put("id", aPost.getString("id")).toString();
			}
		}
		throw new FacebookError("Unknown path components: /" + iGraphPath, 2500);
	}
}
