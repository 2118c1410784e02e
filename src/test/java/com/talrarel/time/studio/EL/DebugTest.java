/*
 * Checks that Debug logs nothing while switched off and, once SetDebug(true) is called, logs each
 * call at its method's level under the tag EL[...] of the class passed, keeping the throwable of
 * an error.
 */
package com.talrarel.time.studio.EL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.talrarel.time.studio.EL.Purchase.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {

	/**
	 * The switch is set through a static call, so it is reset after each test to keep tests from
	 * affecting one another.
	 */
	@After
	public void TurnOff() {
		Debug.SetDebug(false);
	}

	@Test
	public void LogsUnderClassTagAtLevelOnlyWhenOn() {
		// Logged while the switch is off, so the tag must have no entries.
		Debug.LogWarning(Result.class, "off");
		assertTrue(ShadowLog.getLogsForTag("EL[Result]").isEmpty());

		Debug.SetDebug(true);
		Debug.LogDebug(Result.class, "debug");
		Debug.LogWarning(Result.class, "warning");
		Debug.LogError(Debug.class, "error", new IllegalStateException("cause"));

		assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("EL[Result]").get(0).type);
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("EL[Result]").get(1).type);
		assertEquals(2, ShadowLog.getLogsForTag("EL[Result]").size());
		ShadowLog.LogItem aError = ShadowLog.getLogsForTag("EL[Debug]").get(0);
		assertEquals(Log.ERROR, aError.type);
		assertEquals("cause", aError.throwable.getMessage());
	}
}
