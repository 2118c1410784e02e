/*
 * Tests the activity's FacebookAPI through PuzzleCityHost, where a first request starts a login
 * and the queued request runs once AnswerLogin feeds the login's activity result. Each request
 * reports one Facebook_Callback message. The tests cover user and friend lookups, wall posts and
 * image uploads, the order in which queued requests finish, and a canceled or failed login
 * dropping the queue.
 */
package jp.arith.metic.PuzzleCityEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.talrarel.time.studio.android.FacebookAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private static Intent LoginAnswer(String iUserID, String iName) {
		// The extras the tests give a successful login: a token, a user ID and a name.
		return new Intent().putExtra("access_token", "token" + iUserID).putExtra("user_id", iUserID).putExtra("name", iName);
	}

	/**
	 * Each call logs in one more user in a new activity and checks that user's GetUser reply.
	 */
	private static PuzzleCityActivity LoggedIn(String iUserID, String iName) throws Exception {
		PuzzleCityHost.RegisterBillingStore();
		PuzzleCityActivity aActivity = PuzzleCityHost.Start().get();
		aActivity.GetFacebookAPI().GetUser();
		PuzzleCityHost.AnswerLogin(aActivity, Activity.RESULT_OK, LoginAnswer(iUserID, iName));
		assertEquals("GetUser{\"id\":\"" + iUserID + "\",\"name\":\"" + iName + "\"}", PuzzleCityHost.NextMessage("Facebook_Callback"));
		return aActivity;
	}

	@Test
	public void FirstRequestLogsInThenGetsTheUser() throws Exception {
		PuzzleCityHost.RegisterBillingStore();
		PuzzleCityActivity aActivity = PuzzleCityHost.Start().get();
		FacebookAPI aFacebook = aActivity.GetFacebookAPI();
		assertTrue(aFacebook.GetUser());
		// The request is accepted, but the user is not logged in until the login answer arrives.
		assertFalse(aFacebook.IsLoggedIn());

		PuzzleCityHost.AnswerLogin(aActivity, Activity.RESULT_OK, LoginAnswer("1001", "Ann"));
		assertTrue(aFacebook.IsLoggedIn());
		assertEquals("GetUser{\"id\":\"1001\",\"name\":\"Ann\"}", PuzzleCityHost.NextMessage("Facebook_Callback"));
	}

	@Test
	public void GetFriendsListsTheOtherUsersWhoSignedIn() throws Exception {
		LoggedIn("2001", "Bea");
		PuzzleCityActivity aActivity = LoggedIn("2002", "Cal");
		aActivity.GetFacebookAPI().GetFriends();
		String aFriends = PuzzleCityHost.NextMessage("Facebook_Callback");
		// The friend list holds the earlier user but not the one asking.
		assertTrue(aFriends, aFriends.startsWith("GetFriends{\"data\":[") && aFriends.contains("{\"id\":\"2001\",\"name\":\"Bea\"}"));
		assertFalse(aFriends, aFriends.contains("2002"));
	}

	@Test
	public void WallPostAndUploadImageComplete() throws Exception {
		FacebookAPI aFacebook = LoggedIn("3001", "Dan").GetFacebookAPI();
		File aImage = File.createTempFile("image", ".png");
		Files.write(aImage.toPath(), new byte[] { 1, 2, 3 });

		aFacebook.WallPost("Level 3 cleared");
		assertEquals("Complete", PuzzleCityHost.NextMessage("Facebook_Callback"));
		aFacebook.UploadImage("My city", aImage.getPath());
		assertEquals("Complete", PuzzleCityHost.NextMessage("Facebook_Callback"));
		// A missing image file reports Failed instead of Complete.
		aFacebook.UploadImage("My city", aImage.getPath() + ".missing");
		assertEquals("Failed", PuzzleCityHost.NextMessage("Facebook_Callback"));
	}

	@Test
	public void RequestsMadeWhileOneRunsWaitTheirTurnEvenAfterAFailedUpload() throws Exception {
		FacebookAPI aFacebook = LoggedIn("4001", "Eve").GetFacebookAPI();
		// Holding the graph's users keeps GetFriends running while the other two are made.
		synchronized (ReflectionHelpers.<Object>getStaticField(Facebook.class, "sUsers")) {
			aFacebook.GetFriends();
			aFacebook.UploadImage("Missing", new File("missing.png").getAbsolutePath());
			aFacebook.WallPost("After the missing image");
		}
		// Replies come in request order: the friend list, then the failed upload, then the wall
		// post, so a failure does not end the queue.
		assertTrue(PuzzleCityHost.NextMessage("Facebook_Callback").startsWith("GetFriends"));
		assertEquals("Failed", PuzzleCityHost.NextMessage("Facebook_Callback"));
		assertEquals("Complete", PuzzleCityHost.NextMessage("Facebook_Callback"));
	}

	@Test
	public void CancelledOrFailedLoginDropsTheQueuedRequests() throws Exception {
		PuzzleCityHost.RegisterBillingStore();
		PuzzleCityActivity aActivity = PuzzleCityHost.Start().get();
		FacebookAPI aFacebook = aActivity.GetFacebookAPI();

		aFacebook.GetUser();
		aFacebook.WallPost("queued");
		// A canceled login reports LoginCancel, and neither the GetUser request nor the queued
		// wall post replies afterwards.
		PuzzleCityHost.AnswerLogin(aActivity, Activity.RESULT_CANCELED, null);
		assertEquals("LoginCancel", PuzzleCityHost.NextMessage("Facebook_Callback"));

		aFacebook.GetFriends();
		// An OK result that carries an error extra counts as a failed login.
		PuzzleCityHost.AnswerLogin(aActivity, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
		assertEquals("LoginFailed", PuzzleCityHost.NextMessage("Facebook_Callback"));
		assertFalse(aFacebook.IsLoggedIn());
		// No message is left, since GetUser, the wall post and GetFriends were all dropped.
		assertNull(PuzzleCityHost.NextMessage("Facebook_Callback"));
	}
}
