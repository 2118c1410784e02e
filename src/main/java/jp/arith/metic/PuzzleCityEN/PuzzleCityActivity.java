package jp.arith.metic.PuzzleCityEN;

import android.content.Intent;
import android.os.Bundle;

import com.talrarel.time.studio.EL.Unity.UnityPurchaseActivity;
import com.talrarel.time.studio.android.FacebookAPI;
import com.talrarel.time.studio.android.TwitterAPI;

/**
 * The game's activity, the one the host starts: Unity, billing, Facebook and Twitter.
 */
public class PuzzleCityActivity extends UnityPurchaseActivity
{
	// Settings of the game. No billing key, Facebook application or Twitter consumer is given
	// here, so no purchase passes the billing signature check.
	private static final String BILLING_PUBLIC_KEY = "";
	private static final String FACEBOOK_APPLICATION_ID = "";
	private static final String[] FACEBOOK_PERMISSIONS = { "publish_stream" };
	private static final String TWITTER_CONSUMER_KEY = "";
	private static final String TWITTER_CONSUMER_SECRET = "";

	private FacebookAPI	mFacebookAPI = null;
	private TwitterAPI	mTwitterAPI = null;

	public PuzzleCityActivity()
	{
		super(true, true, true, BILLING_PUBLIC_KEY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both APIs exist only after onCreate; before that, the getters return null.
		mFacebookAPI = new FacebookAPI(this, FACEBOOK_APPLICATION_ID, FACEBOOK_PERMISSIONS);
		mTwitterAPI = new TwitterAPI(this, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Facebook sees every activity result after the superclass has, whatever its request code,
		// billing's included.
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook's login answers through the activity result.
		mFacebookAPI.onActivityResult(requestCode, resultCode, data);
	}

	public FacebookAPI GetFacebookAPI()
	{
		return mFacebookAPI;
	}

	public TwitterAPI GetTwitterAPI()
	{
		return mTwitterAPI;
	}
}
