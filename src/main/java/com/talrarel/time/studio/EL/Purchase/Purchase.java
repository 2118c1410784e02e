/*
 * Parses one purchase's JSON once, at construction, into fields that the getters return, and keeps
 * the raw text and the item type for toString. PurchaseManager builds one for each verified entry,
 * and its Consume reads the item type and the token.
 */
package com.talrarel.time.studio.EL.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its item type and the fields of its purchase
 * JSON.
 */
public class Purchase {
	// Data member
	private String mItemType;
	private String mJson;
	private String mOrderID;
	private String mProductID;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;

	//------------------------------------------------------------------------------------------------------------------------
	// Method
	//------------------------------------------------------------------------------------------------------------------------
	public Purchase(String iItemType, String iJson) throws JSONException {
		// Throws JSONException when iJson does not parse as a JSON object; the field reads below
		// never throw.
		JSONObject aJson = new JSONObject(iJson);
		mItemType = iItemType;
		mJson = iJson;
		// optString, optLong and optInt give an empty string or 0 for an absent key, so a JSON
		// object without these keys still yields a Purchase.
		mOrderID = aJson.optString("orderId");
		mProductID = aJson.optString("productId");
		mPurchaseTime = aJson.optLong("purchaseTime");
		// 0 purchased, 1 canceled, 2 refunded.
		mPurchaseState = aJson.optInt("purchaseState");
		mDeveloperPayload = aJson.optString("developerPayload");
		mToken = aJson.optString("purchaseToken");
	}

	// Get
	public String GetItemType() {
		return mItemType;
	}

	public String GetOrderID() {
		return mOrderID;
	}

	public String GetProductID() {
		return mProductID;
	}

	public long GetPurchaseTime() {
		return mPurchaseTime;
	}

	public int GetPurchaseState() {
		return mPurchaseState;
	}

	public String GetDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String GetToken() {
		return mToken;
	}

	@Override public String toString() {
		return "Purchase(" + mItemType + "):" + mJson;
	}
}
