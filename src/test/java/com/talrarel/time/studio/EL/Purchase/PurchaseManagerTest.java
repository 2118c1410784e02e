/*
 * Runs PurchaseManager against the billing store that PuzzleCityHost registers, with this class as
 * the setup, purchase and consume listener, collecting every Result in arrival order. SetUp binds,
 * idles the main looper and clears the setup result. Next waits for the next result, polling and
 * idling because consumption reports from a worker thread through a post. The tests expect
 * unverified purchases to be refused while the store still counts them as owned.
 */
package com.talrarel.time.studio.EL.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import jp.arith.metic.PuzzleCityEN.PuzzleCityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest implements PurchaseManager.OnSetupFinishedListener, PurchaseManager.OnPurchaseFinishedListener, PurchaseManager.OnConsumeFinishedListener {

	private BillingStore mStore;
	private Activity mActivity;
	/**
	 * Results from every listener, in arrival order; Next takes them from the front.
	 */
	private List<Result> mResults = new ArrayList<Result>();
	private Purchase mPurchase;

	@Override public void OnSetupFinished(Result iResult) {
		mResults.add(iResult);
	}

	@Override public void OnPurchaseFinished(Result iResult, Purchase iPurchase) {
		mResults.add(iResult);
		mPurchase = iPurchase;
	}

	@Override public void OnConsumeFinished(Result iResult, Purchase iPurchase) {
		mResults.add(iResult);
	}

	@Override public void OnConsumeMultiFinished(List<Result> iResults, List<Purchase> iPurchases) {
		mResults.addAll(iResults);
	}

	@Before
	public void Bind() {
		mStore = PuzzleCityHost.RegisterBillingStore();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private PurchaseManager SetUp(String iPublicKey) {
		PurchaseManager aManager = new PurchaseManager(mActivity, iPublicKey);
		aManager.SetSetupFinishedListener(this);
		aManager.SetPurchaseFinishedListener(this);
		aManager.SetConsumeFinishedListener(this);
		aManager.StartSetup();
		// Idling lets the bind's connection callback run, so the setup result exists before it is
		// cleared.
		shadowOf(Looper.getMainLooper()).idle();
		mResults.clear();
		return aManager;
	}

	/** A manager with no key, to which the paid store has just sold a gem. */
	private PurchaseManager BoughtGem() throws Exception {
		mStore.SetPaid(true);
		PurchaseManager aManager = SetUp("");
		aManager.LaunchPurchaseFlow(mActivity, "gem");
		ActivityResult aAnswer = mStore.AnswerPurchaseScreen(PuzzleCityHost.PurchaseScreen(mActivity));
		// The recorded intent-sender request supplies the request code the manager used, so
		// OnActivityResult accepts the answer.
		aManager.OnActivityResult(shadowOf(mActivity).getLastIntentSenderRequest().requestCode, aAnswer.getResultCode(), aAnswer.getResultData());
		return aManager;
	}

	private Result Next() throws InterruptedException {
		// Up to 1000 tries of 10 ms, about ten seconds, idling each time so that posts from worker
		// threads run; remove(0) then throws if nothing arrived.
		for (int aTry = 0; aTry < 1000 && mResults.isEmpty(); ++aTry) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return mResults.remove(0);
	}

	@Test
	public void PurchasesThatDoNotVerifyAreRefusedWithOrWithoutKey() throws Exception {
		PurchaseManager aNoKey = BoughtGem();
		assertEquals(Result.VERIFICATION_FAILED, Next().GetResponse());
		aNoKey.LaunchPurchaseFlow(mActivity, "gem");
		// The refused purchase still counts as owned, so a second flow fails at the buy intent.
		assertEquals(Result.IAB_RESPONSE_ITEM_ALREADY_OWNED, Next().GetResponse());

		// A non-empty key against which these data and signature do not verify also gives
		// VERIFICATION_FAILED, just as no key did.
		PurchaseManager aWrongKey = SetUp("bm90IGEga2V5");
		Intent aSigned = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gem\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		aWrongKey.OnActivityResult(10001, Activity.RESULT_OK, aSigned);
		assertEquals(Result.VERIFICATION_FAILED, Next().GetResponse());
		// A failed verification passes no purchase to the listener.
		assertNull(mPurchase);
	}

	@Test
	public void ConsumesOwnedTokensAndRefusesOthers() throws Exception {
		PurchaseManager aManager = BoughtGem();
		Next();
		// The owned entry is read from the store, so the consumed Purchase carries its token.
		String aOwned = mStore.getPurchases(3, mActivity.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0);

		aManager.ConsumeAsync(new Purchase("inapp", aOwned));
		assertEquals(Result.IAB_RESPONSE_OK, Next().GetResponse());
		// The same token again, a subs item, and JSON with no token; their results come back in
		// this order.
		aManager.ConsumeAsync(Arrays.asList(new Purchase("inapp", aOwned), new Purchase("subs", aOwned), new Purchase("inapp", "{\"productId\":\"gem\"}")));
		assertEquals(Result.IAB_RESPONSE_ITEM_NOT_OWNED, Next().GetResponse());
		assertEquals(Result.INVALID_CONSUMPTION, Next().GetResponse());
		assertEquals(Result.MISSING_TOKEN, Next().GetResponse());
	}
}
