/*
 * Maps product IDs to owned purchases: PurchaseManager fills it through the package-private
 * AddPurchase, and callers read it with HasPurchase and GetPurchase.
 */
package com.talrarel.time.studio.EL.Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases that an inventory query found, by product ID.
 */
public class Inventory {
	// Data member
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	//------------------------------------------------------------------------------------------------------------------------
	// Method
	//------------------------------------------------------------------------------------------------------------------------
	public boolean HasPurchase(String iProductID) {
		return mPurchaseMap.containsKey(iProductID);
	}

	public Purchase GetPurchase(String iProductID) {
		// Returns null when no purchase with that ID was added.
		return mPurchaseMap.get(iProductID);
	}

	void AddPurchase(Purchase iPurchase) {
		// A second purchase with the same product ID replaces the first.
		mPurchaseMap.put(iPurchase.GetProductID(), iPurchase);
	}
}
