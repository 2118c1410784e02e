/*
 * Connects a Unity player to in-app billing. Unity-side code calls the public methods to register
 * products, check support, start purchases and query owned items, and PurchaseManager answers
 * through four listener fields that forward each outcome to the Unity object named by
 * SEND_MESSAGE_OBJECT_NAME, mostly as Gson-built JSON. SetupActivity creates the handler and the
 * manager, so the billing calls only return true once it has run. The product map, filled by
 * registration, decides whether a finished purchase is consumed first or reported at once.
 * sInstance and sGson are static, set in onCreate and cleared in onDestroy.
 */
package com.talrarel.time.studio.EL.Unity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarel.time.studio.EL.Debug;
import com.talrarel.time.studio.EL.Purchase.Inventory;
import com.talrarel.time.studio.EL.Purchase.Purchase;
import com.talrarel.time.studio.EL.Purchase.PurchaseManager;
import com.talrarel.time.studio.EL.Purchase.Result;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityPurchaseActivity extends UnityActivity
{
	// ======================================================================
	// Public Static Variable
	// ======================================================================
	public static UnityPurchaseActivity	sInstance = null;

	// ======================================================================
	// Private Static Constant Variable
	// ======================================================================
	/* SendMessage. */
	private static final String SEND_MESSAGE_OBJECT_NAME = "EL_PurchaseManager";

	/* Product Type. */
	private static final int PRODUCT_CONSUMABLE = 0;
	/**
	 * Codes stored as values in mProductMap; a consumable product is consumed before Unity is told
	 * it is owned, and a non-consumable one is reported directly.
	 */
	private static final int PRODUCT_NON_CONSUMABLE = 1;

	/* Purchase state. */
	private static final String PURCHASE_STATE_PURCHASED = "PURCHASED";
	/**
	 * The three strings below are sent as "PurchaseState" in OnPurchaseStateChange and match
	 * purchase-state codes 0, 1 and 2 in CallPurchaseStateChanged.
	 */
	private static final String PURCHASE_STATE_CANCELED = "CANCELED";
	private static final String PURCHASE_STATE_REFUNDED = "REFUNDED";

	// ======================================================================
	// Private Static Variable
	// ======================================================================
	private static Gson	sGson = null;

	// ======================================================================
	// Private Member Variable
	// ======================================================================
	private String		mPublicKey = null;

	/**
	 * When true, onCreate runs SetupActivity and shows the Unity view; when false, the caller must
	 * call SetupActivity itself before billing works.
	 */
	private boolean		mIsSetupOnCreate = false;

	private Handler		mMainThreadHandler = null;
	private PurchaseManager	mPurchaseManager = null;
	/**
	 * Holds whether billing setup succeeded; it is written by SETUP_FINISHED_LISTENER and reset in
	 * onDestroy.
	 */
	private boolean		mIsPurchase = false;

	/**
	 * Maps a product ID to PRODUCT_CONSUMABLE or PRODUCT_NON_CONSUMABLE; registering the same ID
	 * again overwrites its type.
	 */
	private Map<String, Integer>		mProductMap = null;

	// ======================================================================
	// Public Functions
	// ======================================================================
	public UnityPurchaseActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen, boolean iIsUnityQuitOnDestroy, String iPublicKey)
	{
		// Default.
		super(false, iIsKeepScreen, iIsUnityQuitOnDestroy);

		// Member default data.
		mPublicKey = iPublicKey;
		// The base class is given false so it does not set itself up; this class keeps the flag
		// and makes that choice in onCreate.
		mIsSetupOnCreate = iIsSetupOnCreate;

		mMainThreadHandler = null;
		mPurchaseManager = null;
		mIsPurchase = false;

		// The map exists from construction, so ClearProducts works even before setup.
		mProductMap = new HashMap<String, Integer>();
	}

	@Override
	public void SetupActivity()
	{
		// Create main thread handler.
		mMainThreadHandler = new Handler();

		// Create billing helper.
		mPurchaseManager = new PurchaseManager(this, mPublicKey);
		// All four listeners are attached before StartSetup, so the setup listener is in place
		// when setup reports its result.
		mPurchaseManager.SetSetupFinishedListener(SETUP_FINISHED_LISTENER);
		mPurchaseManager.SetPurchaseFinishedListener(PURCHASE_FINISHED_LISTENER);
		mPurchaseManager.SetQueryInventoryFinishedListener(QUERY_INVENTORY_FINISHED_LISTENER);
		mPurchaseManager.SetConsumeFinishedListener(CONSUME_FINISHED_LISTENER);

		// Start the setup.
		mPurchaseManager.StartSetup();

		// The base setup runs only after the billing manager exists, and Unity is told afterwards
		// that setup is done.
		super.SetupActivity();

		UnitySendMessage("OnSetupActivity", "");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Instance.
		sInstance = this;

		// The Gson instance is used by the map overload of UnitySendMessage, so messages with
		// parameters depend on onCreate having run.
		sGson = new GsonBuilder().create();

		// Mirrors the base class's own setup path, which was turned off by passing false to the
		// super constructor.
		if (mIsSetupOnCreate == true)
		{
			this.SetupActivity();

			// Shows Unity's view, as UnityActivity.onCreate does when it sets up itself.
			this.setContentView(this.GetUnityPlayer().getView());
			this.GetUnityPlayer().getView().requestFocus();
		}
	}

	@Override
	protected void onDestroy()
	{
		// 활동 종료!!
		UnitySendMessage("OnDestroyActivity", "");

		// 유니티 종료..
		this.GetUnityPlayer().quit();

		// unbind!!
		mIsPurchase = false;
		// The manager is null if SetupActivity never ran.
		if (mPurchaseManager != null)
		{
			mPurchaseManager.Terminate();
		}
		mPurchaseManager = null;
		mMainThreadHandler = null;

		// The billing manager is terminated before the base class is destroyed.
		super.onDestroy();

		// Instance.
		sInstance = null;

		sGson = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The manager gets the first chance to handle the result of its purchase flow; only
		// results it does not claim go to the base class. This needs SetupActivity to have run.
		if (!mPurchaseManager.OnActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean ClearProducts()
	{
		Debug.LogDebug(this.getClass(), "ClearProducts");

		mProductMap.clear();

		return true;
	}

	public boolean RegisterProduct_InApp(String iProductID, boolean iIsConsumable)
	{
		Debug.LogDebug(this.getClass(), "RegisterProduct_InApp");

		boolean aResult = false;

		if (mPurchaseManager != null)
		{
			// For example, iIsConsumable true stores 0 and false stores 1; registration is
			// refused, returning false, until SetupActivity has created the manager.
			mProductMap.put(iProductID, iIsConsumable == true ? PRODUCT_CONSUMABLE : PRODUCT_NON_CONSUMABLE);
			aResult = true;
		}

		return aResult;
	}

	public boolean CheckBillingSupported_InApp()
	{
		Debug.LogDebug(this.getClass(), "CheckBillingSupported_InApp");
		// True only after the manager exists and reports that setup has completed.
		return mPurchaseManager != null && mPurchaseManager.IsSetup() == true;
	}

	public boolean CheckBillingSupported_Subscription()
	{
		return mPurchaseManager != null && mPurchaseManager.IsSubscriptionSupported() == true;
	}

	public boolean RequestPurchase_InApp(final String iProductID)
	{
		Debug.LogDebug(this.getClass(), "RequestPurchase_InApp");

		boolean aResult = false;

		// Refused while another asynchronous billing operation is pending; true means the flow was
		// queued, and the outcome arrives later through PURCHASE_FINISHED_LISTENER.
		if (mPurchaseManager != null && mPurchaseManager.IsAsyncOperation() == false)
		{
			// The flow runs on the thread whose Handler was created in SetupActivity, not on the
			// caller's thread.
			mMainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, iProductID);
				}
			});

			aResult = true;
		}

		return aResult;
	}

	public boolean RequestPurchase_InApp(final String iProductID, final String iDeveloperPayload)
	{
		Debug.LogDebug(this.getClass(), "RequestPurchase_InApp");

		boolean aResult = false;

		if (mPurchaseManager != null && mPurchaseManager.IsAsyncOperation() == false)
		{
			mMainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					mPurchaseManager.LaunchPurchaseFlow(UnityPurchaseActivity.this, iProductID, iDeveloperPayload);
				}
			});

			aResult = true;
		}

		return aResult;
	}

	public boolean RequestPurchase_Subscription(String iProductID)
	{
		Debug.LogDebug(this.getClass(), "RequestPurchase_Subscription");

		boolean aResult = false;

		if (mPurchaseManager != null && mPurchaseManager.IsAsyncOperation() == false)
		{
			// Unlike the in-app requests, the subscription flow is launched directly on the
			// calling thread without going through the handler.
			mPurchaseManager.LaunchPurchaseFlow_Subscription(this, iProductID);

			aResult = true;
		}

		return aResult;
	}

	public boolean QueryInventory()
	{
		Debug.LogDebug(this.getClass(), "QueryInventory");

		boolean aResult = false;

		if (mPurchaseManager != null)
		{
			Debug.LogDebug(this.getClass(), "QueryInventory A");
			// Refused while another asynchronous operation is pending; owned items are reported
			// later by QUERY_INVENTORY_FINISHED_LISTENER.
			if (mPurchaseManager.IsAsyncOperation() == false)
			{
				Debug.LogDebug(this.getClass(), "QueryInventory B");
				mMainThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						mPurchaseManager.QueryInventoryAsync();
					}
				});

				aResult = true;
			}
		}

		return aResult;
	}

	// ======================================================================
	// Private Static Functions
	// ======================================================================
	public static void UnitySendMessage(String iFunction, String iParameter)
	{
		Debug.LogDebug(UnityPurchaseActivity.class, "UnitySendMessage(" + SEND_MESSAGE_OBJECT_NAME + ", " + iFunction + ", " + iParameter + ")");

		// Every message goes to the same Unity GameObject, with iFunction naming the method to
		// invoke there.
		UnityPlayer.UnitySendMessage(SEND_MESSAGE_OBJECT_NAME, iFunction, iParameter);
	}

	private static void UnitySendMessage(String iFunction, HashMap<String, Object> iParameters)
	{
		// For example, the setup listener's map becomes {"Supported":true,"ProductType":"inapp"},
		// with key order set by the HashMap.
		String aJsonMessage = sGson.toJson(iParameters);
		UnitySendMessage(iFunction, aJsonMessage);
	}

	// ======================================================================
	// Private Functions
	// ======================================================================
	private void CallPurchaseStateChanged(Purchase iPurchase)
	{
		// Developer payload.
		String aDeveloperPayload = iPurchase.GetDeveloperPayload();
		// A missing payload is sent as an empty string, so the JSON always carries a string field.
		if (aDeveloperPayload == null)
		{
			aDeveloperPayload = "";
		}

		// Purchase state.
		String aPurchaseState = "";
		// Codes other than 0, 1 and 2 leave the state as an empty string.
		switch (iPurchase.GetPurchaseState())
		{
		case 0:
			aPurchaseState = PURCHASE_STATE_PURCHASED;
			break;

		case 1:
			aPurchaseState = PURCHASE_STATE_CANCELED;
			break;

		case 2:
			aPurchaseState = PURCHASE_STATE_REFUNDED;
			break;
		}

		// Transfer.
		HashMap<String, Object> aParameters = new HashMap<String, Object>();
		aParameters.put("PurchaseState", aPurchaseState);
		aParameters.put("ProductID", iPurchase.GetProductID());
		aParameters.put("OrderID", iPurchase.GetOrderID());
		aParameters.put("PurchaseTime", iPurchase.GetPurchaseTime());
		aParameters.put("DeveloperPayload", aDeveloperPayload);

		UnitySendMessage("OnPurchaseStateChange", aParameters);
	}

	// ======================================================================
	// Callback Functions
	// ======================================================================
	private final PurchaseManager.OnSetupFinishedListener	SETUP_FINISHED_LISTENER = new PurchaseManager.OnSetupFinishedListener()
	{
		@Override
		public void OnSetupFinished(Result iResult) 
		{
			Debug.LogDebug(UnityPurchaseActivity.class, "Setup finished.");

			// The result is stored before notifying Unity, which hears about both success and
			// failure.
			mIsPurchase = iResult.IsSuccess();

			HashMap<String, Object> aParameters = new HashMap<String, Object>();

			aParameters.put("Supported", mIsPurchase);
			aParameters.put("ProductType", "inapp");

			UnitySendMessage("OnBillingSupported", aParameters);

			if (!mIsPurchase)
			{
				// Oh noes, there was a problem.
				Debug.LogError(UnityPurchaseActivity.class, "Problem setting up in-app billing : " + iResult);
				return;
			}

			// Hooray, we are setup!
			Debug.LogDebug(UnityPurchaseActivity.class, "Setup successful.");
		}
	};

	private final PurchaseManager.OnPurchaseFinishedListener	PURCHASE_FINISHED_LISTENER = new PurchaseManager.OnPurchaseFinishedListener()
	{
		@Override
		public void OnPurchaseFinished(Result iResult, Purchase iPurchase)
		{
			Debug.LogDebug(UnityPurchaseActivity.class, "Purchase finished : " + iResult + ", purchase : " + iPurchase);

			String aResponse;

			// IAB_RESPONSE_OK maps to RESULT_OK, a user cancel maps to RESULT_USER_CANCELED, and
			// every other response maps to RESULT_FAILED.
			if (iResult.GetResponse() == Result.IAB_RESPONSE_OK)
			{
				aResponse = "RESULT_OK";
			}

			else
			if (iResult.GetResponse() == Result.IAB_RESPONSE_USER_CANCELED)
			{
				aResponse = "RESULT_USER_CANCELED";
			}

			else
			{
				aResponse = "RESULT_FAILED";
			}

			HashMap<String, Object> aParameters = new HashMap<String, Object>();

			// The purchase can be null when the flow fails, so empty strings stand in for its
			// fields.
			aParameters.put("ProductID", iPurchase != null ? iPurchase.GetProductID() : "");
			aParameters.put("ProductType", iPurchase != null ? iPurchase.GetItemType() : "");
			aParameters.put("ResponseCode", aResponse);

			// The response is sent before the failure check, so Unity also learns of cancels and
			// errors.
			UnitySendMessage("OnRequestPurchaseResponse", aParameters);

			if (iResult.IsFailure())
			{
				Debug.LogError(UnityPurchaseActivity.class, "Error purchasing : " + iResult);
				return;
			}

			// successful purchase
			Debug.LogDebug(UnityPurchaseActivity.class, "Purchase successful.");

			// Check product type.
			int aProductType = mProductMap.get(iPurchase.GetProductID());

			// A consumable purchase is reported only after ConsumeAsync succeeds, through
			// CONSUME_FINISHED_LISTENER, while a non-consumable one is reported right away.
			if (aProductType == PRODUCT_CONSUMABLE)
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Purchase is " + iPurchase.GetProductID() + ". Starting consumption.");

				mPurchaseManager.ConsumeAsync(iPurchase);
			}

			else
			if (aProductType == PRODUCT_NON_CONSUMABLE)
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Purchase is " + iPurchase.GetProductID() + ". Congratulating user.");

				CallPurchaseStateChanged(iPurchase);
			}
		}
	};

	private PurchaseManager.OnQueryInventoryFinishedListener QUERY_INVENTORY_FINISHED_LISTENER = new PurchaseManager.OnQueryInventoryFinishedListener()
	{
		@Override
		public void OnQueryInventoryFinished(Result iResult, Inventory iInventory)
		{
			// Unity is told the query finished whatever the outcome; owned products follow as
			// separate OnPurchaseStateChange messages.
			UnitySendMessage("OnQueryInventoryFinished", "");

			if (iResult.IsFailure())
			{
				Debug.LogError(UnityPurchaseActivity.class, "Failed to query inventory : " + iResult);
				return;
			}

			Debug.LogDebug(UnityPurchaseActivity.class, "Query inventory was successful.");

			// Only registered product IDs are checked, so owned items that were never registered
			// are not reported.
			if (mProductMap.isEmpty() == false)
			{
				List<Purchase> aConsumeList = new ArrayList<Purchase>();

				// Iterate products and get.
				for (String aProductID : mProductMap.keySet())
				{
					// Check purchase.
					if (iInventory.HasPurchase(aProductID))
					{
						Purchase aPurchase = iInventory.GetPurchase(aProductID);
						Debug.LogDebug(UnityPurchaseActivity.class, "Purchase : " + aPurchase);

						// Check product type.
						int aProductType = mProductMap.get(aProductID);

						if (aProductType == PRODUCT_CONSUMABLE)
						{
							// Consumables are collected so they can be consumed in a single call
							// after the loop.
							aConsumeList.add(aPurchase);
						}

						else
						{
							CallPurchaseStateChanged(aPurchase);
						}
					}
				}

				// Consume all owned consumable products at once.
				if (aConsumeList.isEmpty() == false)
				{
					// Results for this batch come back through OnConsumeMultiFinished.
					mPurchaseManager.ConsumeAsync(aConsumeList);
				}
			}
		}
	};

	private PurchaseManager.OnConsumeFinishedListener	CONSUME_FINISHED_LISTENER = new PurchaseManager.OnConsumeFinishedListener()
	{
		@Override
		public void OnConsumeFinished(Result iResult, Purchase iPurchase)
		{
			Debug.LogDebug(UnityPurchaseActivity.class, "Consumption finished. Purchase : " + iPurchase + ", result : " + iResult);

			// Only a successful consumption is reported to Unity as a state change.
			if (iResult.IsSuccess())
			{
				Debug.LogDebug(UnityPurchaseActivity.class, "Consumption successful. Provisioning.");

				CallPurchaseStateChanged(iPurchase);
			}

			else
			{
				Debug.LogError(UnityPurchaseActivity.class, "");
			}

			Debug.LogDebug(UnityPurchaseActivity.class, "End consumption flow.");
		}

		@Override
		public void OnConsumeMultiFinished(List<Result> iResults, List<Purchase> iPurchases)
		{
			// Results and purchases are paired by index; for example, with two consumed items,
			// iResults.get(1) is the result for iPurchases.get(1).
			for (int aIndex = 0; aIndex < iResults.size(); ++aIndex)
			{
				this.OnConsumeFinished(iResults.get(aIndex), iPurchases.get(aIndex));
			}
		}
	};
}
