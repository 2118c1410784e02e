/*
 * Drives billing through PuzzleCityActivity as the host starts it, and reads the game's replies as
 * messages through PuzzleCityHost. Each test begins after the OnBillingSupported message. The
 * activity carries no billing key, so paid purchases fail verification and reach the game as
 * RESULT_FAILED, with no purchase-state message and an empty inventory.
 */
package jp.arith.metic.PuzzleCityEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private BillingStore mStore;
	private PuzzleCityActivity mActivity;

	@Before
	public void StartGame() throws Exception {
		mStore = PuzzleCityHost.RegisterBillingStore();
		mActivity = PuzzleCityHost.Start().get();
		// Waiting for this message means setup has reported before each test runs.
		PuzzleCityHost.NextMessage("OnBillingSupported");
	}

	@Test
	public void ProductsAreRefusedBeforeSetupAndAcceptedAfter() {
		// Built without being created, so billing never set up and every billing call returns
		// false.
		PuzzleCityActivity aNotSetUp = Robolectric.buildActivity(PuzzleCityActivity.class).get();
		assertFalse(aNotSetUp.RegisterProduct_InApp("gem", true));
		assertFalse(aNotSetUp.RequestPurchase_InApp("gem"));
		assertFalse(aNotSetUp.QueryInventory());

		assertTrue(mActivity.ClearProducts());
		assertTrue(mActivity.RegisterProduct_InApp("gem", true));
	}

	@Test
	public void BillingIsSupportedForInAppAndSubscription() {
		assertTrue(mActivity.CheckBillingSupported_InApp());
		assertTrue(mActivity.CheckBillingSupported_Subscription());
	}

	@Test
	public void InAppPurchaseIsCancelledWhenUnpaidAndFailsVerificationWhenPaid() throws Exception {
		mActivity.RegisterProduct_InApp("gem", true);
		assertTrue(mActivity.RequestPurchase_InApp("gem"));
		PuzzleCityHost.Idle();
		// A second request while a purchase screen is open is refused.
		assertFalse(mActivity.RequestPurchase_InApp("gem", "second"));
		PuzzleCityHost.AnswerPurchaseScreen(mActivity, mStore);
		// The unpaid store answers the screen as a cancel.
		assertTrue(PuzzleCityHost.NextMessage("OnRequestPurchaseResponse").contains("\"ResponseCode\":\"RESULT_USER_CANCELED\""));

		mStore.SetPaid(true);
		assertTrue(mActivity.RequestPurchase_InApp("gem", "payload"));
		PuzzleCityHost.Idle();
		Intent aScreen = PuzzleCityHost.AnswerPurchaseScreen(mActivity, mStore);
		// The developer payload reaches the store's purchase screen unchanged.
		assertEquals("payload", aScreen.getStringExtra("developerPayload"));
		assertTrue(PuzzleCityHost.NextMessage("OnRequestPurchaseResponse").contains("\"ResponseCode\":\"RESULT_FAILED\""));
		// No purchase-state message follows a failed verification.
		assertNull(PuzzleCityHost.NextMessage("OnPurchaseStateChange"));
	}

	@Test
	public void SubscriptionPurchaseAsksTheStoreForASubscription() throws Exception {
		assertTrue(mActivity.RequestPurchase_Subscription("monthly"));
		Intent aScreen = PuzzleCityHost.AnswerPurchaseScreen(mActivity, mStore);
		// A subscription request reaches the store with type subs and the product ID.
		assertEquals("subs", aScreen.getStringExtra("type"));
		assertEquals("monthly", aScreen.getStringExtra("productId"));
		assertTrue(PuzzleCityHost.NextMessage("OnRequestPurchaseResponse").contains("\"ResponseCode\":\"RESULT_USER_CANCELED\""));
	}

	@Test
	public void InventoryQueryLeavesOutPurchasesThatDoNotVerify() throws Exception {
		mStore.SetPaid(true);
		mActivity.RegisterProduct_InApp("gem", false);
		mActivity.RequestPurchase_InApp("gem");
		PuzzleCityHost.Idle();
		PuzzleCityHost.AnswerPurchaseScreen(mActivity, mStore);

		assertTrue(mActivity.QueryInventory());
		// An inventory holding no verified purchase gives an empty message.
		assertEquals("", PuzzleCityHost.NextMessage("OnQueryInventoryFinished"));
		assertNull(PuzzleCityHost.NextMessage("OnPurchaseStateChange"));
	}

	@Test
	public void OtherActivityResultsArePassedOnAndBillingsAreTaken() throws Exception {
		mActivity.RequestPurchase_InApp("gem");
		PuzzleCityHost.Idle();
		// Request code 1 is not the purchase one, so the pending purchase stays open and a new
		// request is still refused.
		shadowOf(mActivity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertFalse(mActivity.RequestPurchase_InApp("gem"));

		PuzzleCityHost.AnswerPurchaseScreen(mActivity, mStore);
		assertTrue(PuzzleCityHost.NextMessage("OnRequestPurchaseResponse").contains("RESULT_USER_CANCELED"));
		// Once the purchase screen has answered, requests are accepted again.
		assertTrue(mActivity.RequestPurchase_InApp("gem"));
	}
}
