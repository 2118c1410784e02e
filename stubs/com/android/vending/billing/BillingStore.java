package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play's billing service: a store that supports API 3 for "inapp" and "subs",
 * holds no product list and no signing key, and answers unpaid. Its purchase screen answers
 * cancelled until a test's own call to SetPaid(true); the store then owns what the screen sells,
 * signed with nothing, since it has no key.
 */
public class BillingStore extends IInAppBillingService.Stub {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";

	private static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	private Context mContext;
	private boolean mIsPaid = false;
	private int mOrderCount = 0;
	// Owned purchases by token: their JSON and their item type.
	private Map<String, JSONObject> mOwnedPurchases = new HashMap<String, JSONObject>();
	private Map<String, String> mOwnedTypes = new HashMap<String, String>();

	public BillingStore(Context iContext) {
		mContext = iContext;
	}

	public void SetPaid(boolean iIsPaid) {
		mIsPaid = iIsPaid;
	}

	@Override public int isBillingSupported(int iApiVersion, String iPackageName, String iType) {
		return iApiVersion >= 3 && (iType.equals("inapp") || iType.equals("subs")) ? 0 : 3;
	}

	@Override public synchronized Bundle getBuyIntent(int iApiVersion, String iPackageName, String iSku, String iType, String iDeveloperPayload) {
		Bundle aBundle = new Bundle();
		for (JSONObject aPurchase : mOwnedPurchases.values()) {
			if (aPurchase.optString("productId").equals(iSku)) {
				aBundle.putInt(RESPONSE_CODE, 7);
				return aBundle;
			}
		}
		Intent aScreen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("packageName", iPackageName).putExtra("productId", iSku)
				.putExtra("type", iType).putExtra("developerPayload", iDeveloperPayload);
		aBundle.putInt(RESPONSE_CODE, 0);
		aBundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, aScreen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return aBundle;
	}

	/**
	 * iContinuationToken is ignored and every owned purchase comes in one answer with no
	 * continuation token, whereas Google Play may split a long list across answers.
	 */
	@Override public synchronized Bundle getPurchases(int iApiVersion, String iPackageName, String iType, String iContinuationToken) {
		ArrayList<String> aProducts = new ArrayList<String>();
		ArrayList<String> aData = new ArrayList<String>();
		ArrayList<String> aSignatures = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> aEntry : mOwnedPurchases.entrySet()) {
			if (mOwnedTypes.get(aEntry.getKey()).equals(iType)) {
				aProducts.add(aEntry.getValue().optString("productId"));
				aData.add(aEntry.getValue().toString());
				aSignatures.add("");
			}
		}
		Bundle aBundle = new Bundle();
		aBundle.putInt(RESPONSE_CODE, 0);
		aBundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", aProducts);
		aBundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", aData);
		aBundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", aSignatures);
		return aBundle;
	}

	@Override public synchronized int consumePurchase(int iApiVersion, String iPackageName, String iPurchaseToken) {
		mOwnedTypes.remove(iPurchaseToken);
		return mOwnedPurchases.remove(iPurchaseToken) != null ? 0 : 8;
	}

	/**
	 * What the purchase screen started from the buy intent answers: cancelled (response 1) while
	 * unpaid, else the new purchase, which the store then owns.
	 */
	public synchronized ActivityResult AnswerPurchaseScreen(Intent iScreen) throws JSONException {
		Intent aAnswer = new Intent();
		if (mIsPaid == false) {
			return new ActivityResult(Activity.RESULT_CANCELED, aAnswer.putExtra(RESPONSE_CODE, 1));
		}
		String aToken = UUID.randomUUID().toString();
		JSONObject aPurchase = new JSONObject()
				.put("orderId", "order." + (++mOrderCount))
				.put("packageName", iScreen.getStringExtra("packageName"))
				.put("productId", iScreen.getStringExtra("productId"))
				.put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0)
				.put("developerPayload", iScreen.getStringExtra("developerPayload"))
				.put("purchaseToken", aToken);
		mOwnedPurchases.put(aToken, aPurchase);
		mOwnedTypes.put(aToken, iScreen.getStringExtra("type"));
		aAnswer.putExtra(RESPONSE_CODE, 0).putExtra("INAPP_PURCHASE_DATA", aPurchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
		return new ActivityResult(Activity.RESULT_OK, aAnswer);
	}
}
