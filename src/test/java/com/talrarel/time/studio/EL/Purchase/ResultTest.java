/*
 * Pins Result's code:text descriptions, its message format and which codes count as success.
 */
package com.talrarel.time.studio.EL.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest {

	@Test
	public void DescribesBillingLocalAndUnknownCodes() {
		assertEquals("7:Item Already Owned", Result.GetResponseDescription(Result.IAB_RESPONSE_ITEM_ALREADY_OWNED));
		assertEquals("-1003:Purchase signature verification failed", Result.GetResponseDescription(Result.VERIFICATION_FAILED));
		assertEquals("-1010:Invalid consumption attempt", Result.GetResponseDescription(Result.INVALID_CONSUMPTION));
		// Codes with no name, positive or negative, are described as Unknown.
		assertEquals("9:Unknown", Result.GetResponseDescription(9));
		assertEquals("-5:Unknown", Result.GetResponseDescription(-5));
		assertEquals("-1011:Unknown", Result.GetResponseDescription(-1011));
	}

	@Test
	public void SucceedsOnlyForZeroAndWrapsMessage() {
		assertTrue(new Result(Result.IAB_RESPONSE_OK).IsSuccess());
		// RESULT_BASE is described as OK yet counts as a failure, so success depends on the code
		// and not on its text.
		assertTrue(new Result(Result.RESULT_BASE).IsFailure());
		assertFalse(new Result(Result.IAB_RESPONSE_USER_CANCELED).IsSuccess());
		assertEquals("3:Billing Unavailable", new Result(3).GetMessage());
		// A given message is followed by the response description in parentheses; with no message,
		// the message is the description alone.
		assertEquals("Buy failed(response: 7:Item Already Owned)", new Result(7, "Buy failed").GetMessage());
		assertEquals("PurchaseResult : -1000:OK", new Result(Result.RESULT_BASE).ToString());
	}
}
