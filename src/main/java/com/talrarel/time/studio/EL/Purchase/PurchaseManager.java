/*
 * Drives the billing service over one bound connection: StartSetup binds and checks support, and
 * the purchase, inventory and consume calls then use the bound service. A purchase goes out
 * through getBuyIntent and a screen started for result, and comes back through OnActivityResult,
 * which the host activity must forward. Inventory queries and consumption run on a new thread and
 * post their listener call to the main thread. Purchase data from the service becomes a Purchase
 * only once its RSA signature verifies. mIsAsyncOperation is raised as an operation starts and
 * lowered just before its listener is called.
 */
package com.talrarel.time.studio.EL.Purchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.talrarel.time.studio.EL.Debug;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, purchase flows, inventory queries
 * and consumption. Every outcome reaches its listener as a Result, on the main thread.
 */
public class PurchaseManager {
	// Listener
	public interface OnSetupFinishedListener {
		void OnSetupFinished(Result iResult);
	}

	/**
	 * Gets a null purchase on every failure; a purchase is passed only with a success result,
	 * after its signature verified and its JSON parsed.
	 */
	public interface OnPurchaseFinishedListener {
		void OnPurchaseFinished(Result iResult, Purchase iPurchase);
	}

	/**
	 * The inventory is passed even on failure and holds whatever was added before the failing
	 * step, such as the in-app purchases when the subscription query fails.
	 */
	public interface OnQueryInventoryFinishedListener {
		void OnQueryInventoryFinished(Result iResult, Inventory iInventory);
	}

	public interface OnConsumeFinishedListener {
		void OnConsumeFinished(Result iResult, Purchase iPurchase);

		void OnConsumeMultiFinished(List<Result> iResults, List<Purchase> iPurchases);
	}

	// Billing service
	private static final int API_VERSION = 3;
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String BIND_PACKAGE = "com.android.vending";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/**
	 * getPurchases returns the data and signature lists side by side: the signature at each index
	 * belongs to the data at that index.
	 */
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	// Request code of the purchase screen's activity result
	private static final int PURCHASE_REQUEST_CODE = 10001;

	// Data member
	private Context mContext;
	private String mPublicKey;
	/**
	 * Bound to the main looper, so results computed on worker threads reach their listeners on the
	 * main thread whichever thread built the manager.
	 */
	private Handler mMainThreadHandler;
	/**
	 * Set when the service connects and cleared on disconnect or Terminate; every billing call
	 * goes through it, so those calls need the service connected.
	 */
	private IInAppBillingService mService = null;
	/**
	 * Held only when bindService accepted the bind, so Terminate unbinds only a connection that
	 * was bound.
	 */
	private ServiceConnection mServiceConnection = null;
	/**
	 * True only once the in-app billing check returned OK; Terminate clears it.
	 */
	private boolean mIsSetup = false;
	/**
	 * Set during setup from the subscription check; it gates LaunchPurchaseFlow_Subscription and
	 * the second query of QueryInventoryAsync.
	 */
	private boolean mIsSubscriptionSupported = false;
	private boolean mIsAsyncOperation = false;
	/**
	 * Item type of the flow on the purchase screen, kept so that OnActivityResult can tag the
	 * returned Purchase; each accepted buy intent overwrites it.
	 */
	private String mPurchaseItemType = null;

	/**
	 * Each listener must be set before any call that reports to it, setup included.
	 */
	private OnSetupFinishedListener mSetupFinishedListener = null;
	private OnPurchaseFinishedListener mPurchaseFinishedListener = null;
	private OnQueryInventoryFinishedListener mQueryInventoryFinishedListener = null;
	private OnConsumeFinishedListener mConsumeFinishedListener = null;

	//------------------------------------------------------------------------------------------------------------------------
	// Method
	//------------------------------------------------------------------------------------------------------------------------
	/**
	 * iPublicKey is the application's base64 X.509 RSA key; without it no purchase verifies.
	 */
	public PurchaseManager(Context iContext, String iPublicKey) {
		mContext = iContext;
		mPublicKey = iPublicKey;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
	}

	// Set
	public void SetSetupFinishedListener(OnSetupFinishedListener iListener) {
		mSetupFinishedListener = iListener;
	}

	public void SetPurchaseFinishedListener(OnPurchaseFinishedListener iListener) {
		mPurchaseFinishedListener = iListener;
	}

	public void SetQueryInventoryFinishedListener(OnQueryInventoryFinishedListener iListener) {
		mQueryInventoryFinishedListener = iListener;
	}

	public void SetConsumeFinishedListener(OnConsumeFinishedListener iListener) {
		mConsumeFinishedListener = iListener;
	}

	// Query
	public boolean IsSetup() {
		return mIsSetup;
	}

	public boolean IsSubscriptionSupported() {
		return mIsSubscriptionSupported;
	}

	public boolean IsAsyncOperation() {
		return mIsAsyncOperation;
	}

	// Setup
	/**
	 * Binds to the billing service; the setup listener hears the outcome once it is connected, or
	 * at once when the bind is refused.
	 */
	public void StartSetup() {
		ServiceConnection aConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName iName, IBinder iService) {
				mService = IInAppBillingService.Stub.asInterface(iService);
				String aPackageName = mContext.getPackageName();
				Result aResult;
				try {
					// Subscriptions are checked only after in-app billing reports OK; a failed
					// in-app check leaves both flags as they were and passes its code on.
					int aResponse = mService.isBillingSupported(API_VERSION, aPackageName, ITEM_TYPE_INAPP);
					if (aResponse == Result.IAB_RESPONSE_OK) {
						mIsSubscriptionSupported = mService.isBillingSupported(API_VERSION, aPackageName, ITEM_TYPE_SUBS) == Result.IAB_RESPONSE_OK;
						mIsSetup = true;
						aResult = new Result(aResponse, "Setup successful.");
					}
					else {
						aResult = new Result(aResponse, "Error checking for billing v3 support.");
					}
				}
				catch (RemoteException iException) {
					// A remote failure of either check ends here; if it was the subscription
					// check, mIsSetup is still not set.
					aResult = new Result(Result.REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				mSetupFinishedListener.OnSetupFinished(aResult);
			}

			@Override
			public void onServiceDisconnected(ComponentName iName) {
				mService = null;
			}
		};

		// setPackage makes the intent explicit, so only the billing service of BIND_PACKAGE can
		// take the bind.
		Intent aIntent = new Intent(BIND_ACTION).setPackage(BIND_PACKAGE);
		if (mContext.bindService(aIntent, aConnection, Context.BIND_AUTO_CREATE)) {
			mServiceConnection = aConnection;
		}
		else {
			// A refused bind leaves mServiceConnection null and reports at once, on the caller's
			// thread.
			mSetupFinishedListener.OnSetupFinished(new Result(Result.IAB_RESPONSE_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void Terminate() {
		if (mServiceConnection != null) {
			mContext.unbindService(mServiceConnection);
		}
		mServiceConnection = null;
		mService = null;
		mIsSetup = false;
	}

	// Purchase
	public void LaunchPurchaseFlow(Activity iActivity, String iProductID) {
		LaunchPurchaseFlow(iActivity, iProductID, "");
	}

	public void LaunchPurchaseFlow(Activity iActivity, String iProductID, String iDeveloperPayload) {
		StartPurchaseFlow(iActivity, iProductID, ITEM_TYPE_INAPP, iDeveloperPayload);
	}

	public void LaunchPurchaseFlow_Subscription(Activity iActivity, String iProductID) {
		// Refused before any service call, and without raising mIsAsyncOperation, whenever setup
		// found no subscription support or has not run.
		if (mIsSubscriptionSupported == false) {
			mPurchaseFinishedListener.OnPurchaseFinished(new Result(Result.SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}
		StartPurchaseFlow(iActivity, iProductID, ITEM_TYPE_SUBS, "");
	}

	/**
	 * Starts the purchase screen of the buy intent; its answer comes back through OnActivityResult.
	 */
	private void StartPurchaseFlow(Activity iActivity, String iProductID, String iItemType, String iDeveloperPayload) {
		// Raised before the buy-intent call; each failure caught below lowers it again before the
		// listener hears of it.
		mIsAsyncOperation = true;
		Result aResult;
		try {
			Bundle aBuyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), iProductID, iItemType, iDeveloperPayload);
			int aResponse = aBuyIntentBundle.getInt(RESPONSE_CODE);
			if (aResponse == Result.IAB_RESPONSE_OK) {
				PendingIntent aPendingIntent = aBuyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// Stored only once the service accepts the request, so a refused request leaves
				// the earlier flow's type in place.
				mPurchaseItemType = iItemType;
				// The screen answers through the activity's onActivityResult with
				// PURCHASE_REQUEST_CODE; mIsAsyncOperation stays raised until OnActivityResult
				// runs.
				iActivity.startIntentSenderForResult(aPendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
				return;
			}
			aResult = new Result(aResponse, "Unable to buy item");
		}
		catch (SendIntentException iException) {
			aResult = new Result(Result.SEND_INTENT_FAILED, "Failed to send intent.");
		}
		catch (RemoteException iException) {
			aResult = new Result(Result.REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		mIsAsyncOperation = false;
		mPurchaseFinishedListener.OnPurchaseFinished(aResult, null);
	}

	/**
	 * Takes the purchase screen's answer. Returns false for any other request code, which is left
	 * to the caller.
	 */
	public boolean OnActivityResult(int iRequestCode, int iResultCode, Intent iData) {
		if (iRequestCode != PURCHASE_REQUEST_CODE) {
			return false;
		}

		Result aResult;
		Purchase aPurchase = null;
		// A missing data intent, or a missing RESPONSE_CODE extra, counts as OK here, which leaves
		// the result code and the purchase data to decide.
		int aResponse = iData == null ? Result.IAB_RESPONSE_OK : iData.getIntExtra(RESPONSE_CODE, Result.IAB_RESPONSE_OK);
		// Cancel is tested first, so a canceled screen with no data still reports a user cancel
		// rather than an unknown response.
		if (iResultCode == Activity.RESULT_CANCELED) {
			aResult = new Result(Result.IAB_RESPONSE_USER_CANCELED, "User canceled.");
		}
		else if (iResultCode != Activity.RESULT_OK || iData == null) {
			aResult = new Result(Result.UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		else if (aResponse != Result.IAB_RESPONSE_OK) {
			aResult = new Result(aResponse, "Problem purchasing item.");
		}
		else {
			String aPurchaseData = iData.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			// Missing purchase data or a missing signature makes Verify return false, so this
			// reports a verification failure rather than throwing.
			if (Verify(aPurchaseData, iData.getStringExtra(RESPONSE_INAPP_SIGNATURE)) == false) {
				aResult = new Result(Result.VERIFICATION_FAILED, "Signature verification failed.");
			}
			else {
				try {
					aPurchase = new Purchase(mPurchaseItemType, aPurchaseData);
					aResult = new Result(Result.IAB_RESPONSE_OK, "Success");
				}
				catch (JSONException iException) {
					aResult = new Result(Result.BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}

		// Lowered on every path before the listener runs, so IsAsyncOperation is already false
		// inside the listener.
		mIsAsyncOperation = false;
		mPurchaseFinishedListener.OnPurchaseFinished(aResult, aPurchase);
		return true;
	}

	// Inventory
	/**
	 * Gathers the owned purchases whose signatures verify, off the main thread.
	 */
	public void QueryInventoryAsync() {
		mIsAsyncOperation = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory aInventory = new Inventory();
				Result aQueryResult = QueryPurchases(aInventory, ITEM_TYPE_INAPP);
				// The subscription query runs only after an in-app success and only when setup
				// found subscription support. Its result replaces the in-app one, so a
				// subscription failure is reported even when in-app purchases are in the
				// inventory.
				if (aQueryResult.IsSuccess() && mIsSubscriptionSupported) {
					aQueryResult = QueryPurchases(aInventory, ITEM_TYPE_SUBS);
				}

				final Result aResult = aQueryResult;
				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mIsAsyncOperation = false;
						mQueryInventoryFinishedListener.OnQueryInventoryFinished(aResult, aInventory);
					}
				});
			}
		}).start();
	}

	private Result QueryPurchases(Inventory iInventory, String iItemType) {
		try {
			Bundle aOwned = mService.getPurchases(API_VERSION, mContext.getPackageName(), iItemType, null);
			int aResponse = aOwned.getInt(RESPONSE_CODE);
			if (aResponse != Result.IAB_RESPONSE_OK) {
				return new Result(aResponse, "Error refreshing inventory (querying owned items).");
			}

			ArrayList<String> aDataList = aOwned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> aSignatureList = aOwned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			for (int aIndex = 0; aIndex < aDataList.size(); ++aIndex) {
				// An entry that fails verification is logged and skipped, and the loop goes on;
				// JSON that does not parse ends the whole query with BAD_RESPONSE and keeps the
				// entries already added.
				if (Verify(aDataList.get(aIndex), aSignatureList.get(aIndex))) {
					iInventory.AddPurchase(new Purchase(iItemType, aDataList.get(aIndex)));
				}
				else {
					Debug.LogWarning(PurchaseManager.class, "Purchase signature verification failed. Not adding item.");
				}
			}
			return new Result(Result.IAB_RESPONSE_OK, "Inventory refresh successful.");
		}
		catch (RemoteException iException) {
			return new Result(Result.REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		}
		catch (JSONException iException) {
			return new Result(Result.BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
	}

	// Consume
	public void ConsumeAsync(Purchase iPurchase) {
		StartConsume(Collections.singletonList(iPurchase), true);
	}

	public void ConsumeAsync(List<Purchase> iPurchases) {
		StartConsume(iPurchases, false);
	}

	/**
	 * Consumes each purchase in turn off the main thread; the results keep the purchases' order.
	 */
	private void StartConsume(final List<Purchase> iPurchases, final boolean iIsSingle) {
		mIsAsyncOperation = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<Result> aResults = new ArrayList<Result>();
				// Purchases are consumed one after another on this worker thread; a refused or
				// remotely failed consume becomes a Result, so it does not stop the rest.
				for (Purchase aPurchase : iPurchases) {
					aResults.add(Consume(aPurchase));
				}

				mMainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						mIsAsyncOperation = false;
						// The single form has exactly one entry, so index 0 is both its purchase
						// and its result; an empty list in the list form still reports, with two
						// empty lists.
						if (iIsSingle) {
							mConsumeFinishedListener.OnConsumeFinished(aResults.get(0), iPurchases.get(0));
						}
						else {
							mConsumeFinishedListener.OnConsumeMultiFinished(aResults, iPurchases);
						}
					}
				});
			}
		}).start();
	}

	private Result Consume(Purchase iPurchase) {
		// Only in-app items are consumable: a subscription is refused without a service call, and
		// so is an in-app purchase with no token.
		if (ITEM_TYPE_INAPP.equals(iPurchase.GetItemType()) == false) {
			return new Result(Result.INVALID_CONSUMPTION, "Items of type '" + iPurchase.GetItemType() + "' can't be consumed.");
		}
		if (TextUtils.isEmpty(iPurchase.GetToken())) {
			return new Result(Result.MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + iPurchase.GetProductID());
		}
		try {
			// The service's code is returned as it is; PurchaseManagerTest expects the not-owned
			// code when an already consumed token is sent again.
			int aResponse = mService.consumePurchase(API_VERSION, mContext.getPackageName(), iPurchase.GetToken());
			return new Result(aResponse, "Consume of sku " + iPurchase.GetProductID());
		}
		catch (RemoteException iException) {
			return new Result(Result.REMOTE_EXCEPTION, "Remote exception while consuming sku " + iPurchase.GetProductID());
		}
	}

	// Security
	/**
	 * True only when the signature verifies against the public key (SHA1withRSA); a missing key,
	 * data or signature never verifies.
	 */
	private boolean Verify(String iData, String iSignature) {
		if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(iData) || TextUtils.isEmpty(iSignature)) {
			Debug.LogError(PurchaseManager.class, "Purchase verification failed: missing key, data or signature.");
			return false;
		}
		try {
			// Bad base64 throws IllegalArgumentException, and a key that is not X.509 RSA throws a
			// GeneralSecurityException; both are caught below.
			PublicKey aKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
			Signature aSignature = Signature.getInstance("SHA1withRSA");
			aSignature.initVerify(aKey);
			aSignature.update(iData.getBytes());
			// A signature that does not match returns false, and one the verifier cannot parse
			// throws SignatureException, which the catch also turns into false.
			return aSignature.verify(Base64.decode(iSignature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException | IllegalArgumentException iException) {
			Debug.LogError(PurchaseManager.class, "Purchase verification failed.", iException);
			return false;
		}
	}
}
