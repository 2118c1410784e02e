/*
 * Drives the game's TwitterAPI against a local TwitterServer and judges each case by the parameter
 * Unity's Twitter_Callback receives, read in order with PuzzleCityHost.NextMessage, while
 * PuzzleCityHost plays the browser on the login page. All tests share the port chosen by the first
 * one, so each test's server must be stopped after it for the next test to bind that port.
 */
package jp.arith.metic.PuzzleCityEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.talrarel.time.studio.android.TwitterAPI;
import com.twitter.TwitterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	private int mPort;
	private TwitterServer mServer;
	private PuzzleCityActivity mActivity;
	private TwitterAPI mTwitter;

	/**
	 * Points twitter4j at the Twitter server stand-in through its own settings, once for the JVM,
	 * since twitter4j reads them once.
	 */
	@Before
	public void StartServerAndGame() throws Exception {
		if (System.getProperty("twitter4j.restBaseURL") == null) {
			// Port 0 lets the system pick a free port, and the socket closes when the try ends,
			// which frees that port for TwitterServer to bind.
			try (ServerSocket aSocket = new ServerSocket(0)) {
				String aBase = "http://127.0.0.1:" + aSocket.getLocalPort() + "/";
				System.setProperty("twitter4j.restBaseURL", aBase + "1.1/");
				System.setProperty("twitter4j.oauth.requestTokenURL", aBase + "oauth/request_token");
				System.setProperty("twitter4j.oauth.authorizationURL", aBase + "oauth/authorize");
				System.setProperty("twitter4j.oauth.accessTokenURL", aBase + "oauth/access_token");
			}
		}
		mPort = new URL(System.getProperty("twitter4j.restBaseURL")).getPort();
		mServer = new TwitterServer(mPort, "http://example.com/");
		PuzzleCityHost.RegisterBillingStore();
		mActivity = PuzzleCityHost.Start().get();
		mTwitter = mActivity.GetTwitterAPI();
	}

	@After
	public void StopServer() {
		mServer.Stop();
	}

	@Test
	public void FirstTweetLogsInThenTheStoredTokenPostsAndRepeatsAreDuplicates() throws Exception {
		mTwitter.Tweets("Built my first tower", null);
		// No page was loaded before, so the previous URL is null, and the page's URL is kept to
		// compare later logins with.
		String aLoginPage = PuzzleCityHost.AnswerTwitterLogin(mActivity, null, "allow");
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));

		mTwitter.Tweets("Reached level 2", null);
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));
		mTwitter.Tweets("Reached level 2", null);
		assertEquals("Duplicate", PuzzleCityHost.NextMessage("Twitter_Callback"));
		// No new login page was loaded, so the stored token served both later tweets.
		assertEquals(aLoginPage, shadowOf(PuzzleCityHost.TwitterWebView(mActivity)).getLastLoadedUrl());
	}

	@Test
	public void TweetsMadeTogetherLogInOnceAndAllPost() throws Exception {
		// Holding the server keeps the first tweet's login waiting while the second is made.
		synchronized (mServer) {
			mTwitter.Tweets("First together", null);
			mTwitter.Tweets("Second together", null);
			// TwitterServer.Handle is synchronized on the server, so while this block holds it
			// every request waits, the first login's included.
			Thread.sleep(100);
		}
		PuzzleCityHost.AnswerTwitterLogin(mActivity, null, "allow");
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));
	}

	@Test
	public void TweetWithImageCompletes() throws Exception {
		File aImage = File.createTempFile("city", ".png");
		Files.write(aImage.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// Only four bytes are written, since the server reads the status part alone and never
		// looks at the image.
		mTwitter.Tweets("My city", aImage.getPath());
		PuzzleCityHost.AnswerTwitterLogin(mActivity, null, "allow");
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));
	}

	@Test
	public void DeniedLoginFailsAndDropsTheQueuedTweet() throws Exception {
		mTwitter.Tweets("Denied", null);
		String aLoginPage = PuzzleCityHost.AnswerTwitterLogin(mActivity, null, "deny");
		assertEquals("OAuthFailed", PuzzleCityHost.NextMessage("Twitter_Callback"));

		mTwitter.Tweets("Allowed", null);
		// The WebView's last URL is still the denied page, so passing it makes ShowTwitterLogin
		// wait for the new one.
		PuzzleCityHost.AnswerTwitterLogin(mActivity, aLoginPage, "allow");
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));
		// Null after the ten-second wait shows that the tweet queued before the denial was never
		// posted.
		assertNull(PuzzleCityHost.NextMessage("Twitter_Callback"));
	}

	@Test
	public void CallbackWithoutAVerifierFailsTheLogin() throws Exception {
		mTwitter.Tweets("No query", null);
		String aLoginPage = PuzzleCityHost.ShowTwitterLogin(mActivity, null);
		// Starting the bare callback page plays a redirect with no query at all, and so with no
		// verifier.
		PuzzleCityHost.StartTwitterPage(mActivity, "http://example.com/");
		assertEquals("OAuthFailed", PuzzleCityHost.NextMessage("Twitter_Callback"));

		mTwitter.Tweets("One parameter", null);
		PuzzleCityHost.ShowTwitterLogin(mActivity, aLoginPage);
		PuzzleCityHost.StartTwitterPage(mActivity, "http://example.com/?oauth_token=none");
		assertEquals("OAuthFailed", PuzzleCityHost.NextMessage("Twitter_Callback"));
	}

	@Test
	public void ServerGoneFailsAndKeepsTheTokenWhichARevokedTokenDrops() throws Exception {
		mTwitter.Tweets("Before", null);
		String aLoginPage = PuzzleCityHost.AnswerTwitterLogin(mActivity, null, "allow");
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));

		mServer.Stop();
		mTwitter.Tweets("Gone", null);
		// The post fails on the stopped server, but the token stays: the next tweet sends it again
		// instead of loading a login page.
		assertEquals("Failed", PuzzleCityHost.NextMessage("Twitter_Callback"));

		// The new server knows no token, so it refuses the stored one.
		mServer = new TwitterServer(mPort, "http://example.com/");
		mTwitter.Tweets("Revoked", null);
		assertEquals("Failed", PuzzleCityHost.NextMessage("Twitter_Callback"));
		mTwitter.Tweets("Back", null);
		// The refused token was dropped, so this tweet loads a new login page with a new request
		// token.
		assertNotEquals(aLoginPage, PuzzleCityHost.AnswerTwitterLogin(mActivity, aLoginPage, "allow"));
		assertEquals("Complete", PuzzleCityHost.NextMessage("Twitter_Callback"));
	}
}
