package jp.arith.metic.PuzzleCityEN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.BillingStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Plays the device's part under Robolectric: Google Play's bind and purchase screen, the Facebook
 * login screen, and the browser of Twitter's login page. It reads what reached Unity from the
 * lines the Unity stand-in logged.
 */
public final class PuzzleCityHost {

	// The last message read, so that each one is read once.
	private static ShadowLog.LogItem sLastRead = null;

	/** Registers the billing store for the billing bind intent, as Google Play does. */
	public static BillingStore RegisterBillingStore() {
		Application aApplication = RuntimeEnvironment.getApplication();
		BillingStore aStore = new BillingStore(aApplication);
		Intent aBind = new Intent(BillingStore.ACTION_BIND).setPackage(BillingStore.PACKAGE);
		// The service bound for this intent is the store object itself, so the activity receives
		// the local binder and no proxy.
		shadowOf(aApplication).setComponentNameAndServiceForBindServiceForIntent(aBind, new ComponentName(BillingStore.PACKAGE, "BillingService"), aStore);
		return aStore;
	}

	/** Creates, starts, resumes and shows the game's activity, and lets the main looper run. */
	public static ActivityController<PuzzleCityActivity> Start() {
		// Create, start, resume and visible run in the order Android uses, and the activity is
		// resumed and shown before the first check.
		ActivityController<PuzzleCityActivity> aController = Robolectric.buildActivity(PuzzleCityActivity.class).create().start().resume().visible();
		Idle();
		return aController;
	}

	/**
	 * Runs the tasks queued on the main looper, so that work posted from other threads reaches the
	 * activity before a test looks.
	 */
	public static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every line that the Unity stand-in logged. */
	public static List<String> UnityLog() {
		// Gives every line, including those NextMessage has already read; it does not move the
		// read position.
		return ShadowLog.getLogsForTag("Unity").stream().map(aItem -> aItem.msg).toList();
	}

	/**
	 * Waits until Unity is sent iMethod after the messages read so far, and answers its parameter,
	 * or null when none comes within ten seconds.
	 */
	public static String NextMessage(String iMethod) throws InterruptedException {
		// 1000 tries with a 10 ms sleep each make the ten seconds, plus the time spent idling.
		for (int aTry = 0; aTry < 1000; ++aTry) {
			Idle();
			List<ShadowLog.LogItem> aLog = ShadowLog.getLogsForTag("Unity");
			// Reading starts after the last line read, matched by identity. When that line is not
			// in this log, reading starts at the first line.
			int aFrom = 0;
			for (int aLine = 0; aLine < aLog.size(); ++aLine) {
				aFrom = aLog.get(aLine) == sLastRead ? aLine + 1 : aFrom;
			}
			for (int aLine = aFrom; aLine < aLog.size(); ++aLine) {
				String aMessage = aLog.get(aLine).msg;
				// A line such as UnitySendMessage(X, Twitter_Callback, Complete) matches on ",
				// Twitter_Callback, ".
				int aStart = aMessage.indexOf(", " + iMethod + ", ");
				if (aMessage.startsWith("UnitySendMessage(") && aStart >= 0) {
					sLastRead = aLog.get(aLine);
					// Skips the 16 characters of the name and the 4 of the two ", ", and drops the
					// closing ")", so the example gives Complete.
					return aMessage.substring(aStart + iMethod.length() + 4, aMessage.length() - 1);
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	/** The purchase screen that the activity last started from a buy intent. */
	public static Intent PurchaseScreen(Activity iActivity) {
		ShadowActivity.IntentSenderRequest aRequest = shadowOf(iActivity).getLastIntentSenderRequest();
		// Under Robolectric the buy intent's sender is a RoboIntentSender, whose pending intent
		// holds the screen's intent.
		return shadowOf(((RoboIntentSender) aRequest.intentSender).getPendingIntent()).getSavedIntent();
	}

	/** Answers the purchase screen from the store, through the activity's result. */
	public static Intent AnswerPurchaseScreen(Activity iActivity, BillingStore iStore) throws Exception {
		Intent aScreen = PurchaseScreen(iActivity);
		ActivityResult aAnswer = iStore.AnswerPurchaseScreen(aScreen);
		// The result goes back under the request code the activity used, as Android would return
		// it.
		shadowOf(iActivity).callOnActivityResult(shadowOf(iActivity).getLastIntentSenderRequest().requestCode, aAnswer.getResultCode(), aAnswer.getResultData());
		Idle();
		return aScreen;
	}

	/** Answers the Facebook login screen that the activity started. */
	public static void AnswerLogin(Activity iActivity, int iResultCode, Intent iAnswer) {
		// Takes the started login off the queue of started activities, so each call answers the
		// next login.
		ShadowActivity.IntentForResult aLogin = shadowOf(iActivity).getNextStartedActivityForResult();
		shadowOf(iActivity).receiveResult(aLogin.intent, iResultCode, iAnswer);
		Idle();
	}

	/** The WebView in which Twitter's login page is loaded. */
	public static WebView TwitterWebView(PuzzleCityActivity iActivity) {
		// Reads private fields by name, so renaming mAuthorization or mWebView in TwitterAPI
		// breaks this at run time.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(iActivity.GetTwitterAPI(), "mAuthorization"), "mWebView");
	}

	/** Waits for the Twitter login page loaded after iPreviousURL and shows it. Answers its URL. */
	public static String ShowTwitterLogin(PuzzleCityActivity iActivity, String iPreviousURL) throws Exception {
		WebView aWebView = TwitterWebView(iActivity);
		String aURL = shadowOf(aWebView).getLastLoadedUrl();
		// Waits up to about ten seconds for a URL other than iPreviousURL. Past that it goes on
		// with the last URL, which may be null or the previous one.
		for (int aTry = 0; aTry < 1000 && (aURL == null || aURL.equals(iPreviousURL)); ++aTry) {
			Thread.sleep(10);
			aURL = shadowOf(aWebView).getLastLoadedUrl();
		}
		WebViewClient aClient = shadowOf(aWebView).getWebViewClient();
		// Robolectric's WebView loads nothing, so the client is told by hand that the page started
		// and finished.
		aClient.onPageStarted(aWebView, aURL, null);
		aClient.onPageFinished(aWebView, aURL);
		return aURL;
	}

	/** Starts loading iURL in the Twitter login's WebView, as a redirect does. */
	public static void StartTwitterPage(PuzzleCityActivity iActivity, String iURL) {
		WebView aWebView = TwitterWebView(iActivity);
		shadowOf(aWebView).getWebViewClient().onPageStarted(aWebView, iURL, null);
		Idle();
	}

	/**
	 * Plays the browser for the Twitter login page loaded after iPreviousURL: shows the page,
	 * takes the allow or deny answer from the server and starts loading its redirect. Answers the
	 * page's URL.
	 */
	public static String AnswerTwitterLogin(PuzzleCityActivity iActivity, String iPreviousURL, String iAnswer) throws Exception {
		String aURL = ShowTwitterLogin(iActivity, iPreviousURL);
		// The login URL already has a query, so the answer is appended with "&".
		HttpURLConnection aConnection = (HttpURLConnection) new URL(aURL + "&answer=" + iAnswer).openConnection();
		// The redirect is not followed so its Location can be read. Following it would fetch the
		// callback URL itself.
		aConnection.setInstanceFollowRedirects(false);
		// Reading a header sends the request.
		String aRedirect = aConnection.getHeaderField("Location");
		aConnection.disconnect();
		StartTwitterPage(iActivity, aRedirect);
		return aURL;
	}
}
