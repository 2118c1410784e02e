/*
 * Wraps an in-app billing response code together with a readable message. Non-negative codes
 * follow the billing service, and codes from RESULT_BASE downward are local ones. The constructor
 * builds the message once through GetResponseDescription, and IsSuccess treats only code 0 as
 * success.
 */
package com.talrarel.time.studio.EL.Purchase;

public class Result {
	// Base factor of implementation
	public static final int RESULT_BASE = -1000;

	// In-app billing response codes
	public static final int IAB_RESPONSE_OK = 0;
	public static final int IAB_RESPONSE_USER_CANCELED = 1;
	public static final int IAB_RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int IAB_RESPONSE_ITEM_UNAVAILABLE = 4;
	public static final int IAB_RESPONSE_DEVELOPER_ERROR = 5;
	public static final int IAB_RESPONSE_ERROR = 6;
	public static final int IAB_RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int IAB_RESPONSE_ITEM_NOT_OWNED = 8;

	// Implementation specific response code
	public static final int REMOTE_EXCEPTION = RESULT_BASE - 1;
	public static final int BAD_RESPONSE = RESULT_BASE - 2;
	public static final int VERIFICATION_FAILED = RESULT_BASE - 3;
	public static final int SEND_INTENT_FAILED = RESULT_BASE - 4;
	public static final int USER_CANCELLED = RESULT_BASE - 5;
	public static final int UNKNOWN_PURCHASE_RESPONSE = RESULT_BASE - 6;
	public static final int MISSING_TOKEN = RESULT_BASE - 7;
	public static final int UNKNOWN_ERROR = RESULT_BASE - 8;
	public static final int SUBSCRIPTIONS_NOT_AVAILABLE = RESULT_BASE - 9;
	public static final int INVALID_CONSUMPTION = RESULT_BASE - 10;

	// Data member
	private int mResponse;
	private String mMessage;

	//------------------------------------------------------------------------------------------------------------------------
	// Method
	//------------------------------------------------------------------------------------------------------------------------
	public Result(int iResponse) {
		this(iResponse, "");
	}

	/**
	 * An empty iMessage yields the bare description, so Result(6) gives "6:Error"; a non-empty one
	 * wraps it, so Result(-1003, "Verify") gives "Verify(response: -1003:Purchase signature
	 * verification failed)".
	 */
	public Result(int iResponse, String iMessage) {
		mResponse = iResponse;
		mMessage = iMessage;
		if (iMessage.length() > 0) {
			mMessage += "(response: ";
		}
		mMessage += GetResponseDescription(mResponse);
		if (iMessage.length() > 0) {
			mMessage += ")";
		}
	}

	// Get
	public int GetResponse() {
		return mResponse;
	}

	public String GetMessage() {
		return mMessage;
	}

	// Query
	public boolean IsSuccess() {
		// Only code 0 counts as success, so every local code, -1000 included, is a failure.
		return mResponse == IAB_RESPONSE_OK;
	}

	public boolean IsFailure() {
		return IsSuccess() == false;
	}

	public String ToString() {
		return "PurchaseResult : " + GetMessage();
	}

	// Static
	public static String GetResponseDescription(int iResponseCode) {
		// Both tables are indexed directly by offset, so their order must match the constants'
		// values.
		String[] aIABMessages = {
			// 0 ~ 8
			"0:OK", "1:User Canceled", "2:Unknown",
			"3:Billing Unavailable", "4:Item Unavailable",
			"5:Developer Error", "6:Error",
			"7:Item Already Owned", "8:Item Not Owned"};

		String[] aMessages = {
			// Code :-1000 ~ -1010
			"-1000:OK",
			"-1001:Remote exception",
			"-1002:Bad response received",
			"-1003:Purchase signature verification failed",
			"-1004:Send intent failed",
			"-1005:User cancelled",
			"-1006:Unknown purchase response",
			"-1007:Missing token",
			"-1008:Unknown error",
			"-1009:Subscriptions not available",
			"-1010:Invalid consumption attempt"
		};

		String aResult = "";
		// Codes at or below RESULT_BASE are local, and the index is their distance below -1000, so
		// -1003 gives index 3.
		if (iResponseCode <= RESULT_BASE)
		{
			int aIndex = RESULT_BASE - iResponseCode;
			if (0 <= aIndex && aIndex < aMessages.length) {
				aResult = aMessages[aIndex];
			}
			else {
				// Local codes past -1010 land here, so -1011 gives "-1011:Unknown".
				aResult = String.valueOf(iResponseCode) + ":Unknown";
			}
		}
		else
		{
			// Codes from -999 to -1 and codes above 8 fall outside the table, so 9 gives
			// "9:Unknown"; code 2 has a table entry but no constant.
			if (0 <= iResponseCode && iResponseCode < aIABMessages.length) {
				aResult = aIABMessages[iResponseCode];
			}
			else {
				aResult = String.valueOf(iResponseCode) + ":Unknown";
			}
		}
		return aResult;
	}
}
