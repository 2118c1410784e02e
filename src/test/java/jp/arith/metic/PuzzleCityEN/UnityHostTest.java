package jp.arith.metic.PuzzleCityEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {

	@Test
	public void StartSetsUpUnityAndBilling() throws Exception {
		PuzzleCityHost.RegisterBillingStore();
		PuzzleCityActivity aActivity = PuzzleCityHost.Start().get();

		assertEquals("jp.arith.metic.PuzzleCityEN", aActivity.getPackageName());
		ViewGroup aContent = aActivity.findViewById(android.R.id.content);
		assertEquals(1, aContent.getChildCount());
		// The content holds exactly one view, and that view has the focus.
		assertTrue(aContent.getChildAt(0).isFocused());
		assertEquals("", PuzzleCityHost.NextMessage("OnSetupActivity"));
		String aSupport = PuzzleCityHost.NextMessage("OnBillingSupported");
		// The JSON is checked by substrings and is passed as the message, so a failure shows the
		// whole text.
		assertTrue(aSupport, aSupport.contains("\"Supported\":true") && aSupport.contains("\"ProductType\":\"inapp\""));
	}

	@Test
	public void StartWithoutPlayBillingTellsUnityItIsNotSupported() throws Exception {
		// No billing store is registered and the bind action is made unbindable, so binding Play's
		// billing fails.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		PuzzleCityActivity aActivity = PuzzleCityHost.Start().get();

		assertTrue(PuzzleCityHost.NextMessage("OnBillingSupported").contains("\"Supported\":false"));
		assertFalse(aActivity.CheckBillingSupported_InApp());
	}

	@Test
	public void HostForwardsLifecycleFocusConfigurationAndKeys() {
		PuzzleCityHost.RegisterBillingStore();
		ActivityController<PuzzleCityActivity> aController = PuzzleCityHost.Start();
		PuzzleCityActivity aActivity = aController.get();
		int aKeepScreen = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

		assertTrue(PuzzleCityHost.UnityLog().contains("resume()"));
		// Masking the flags with FLAG_KEEP_SCREEN_ON leaves the flag itself only while it is set,
		// and after the pause the mask gives 0.
		assertEquals(aKeepScreen, aActivity.getWindow().getAttributes().flags & aKeepScreen);
		aController.windowFocusChanged(true);
		// The new Configuration is a copy of the current one, so nothing in it changes, and the
		// test checks only that configurationChanged was forwarded.
		aController.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		aActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		aActivity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		aActivity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		aActivity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		aController.pause();

		// 4 is KEYCODE_BACK, while the menu key, 82, must not reach Unity, as the next assertion
		// checks.
		assertTrue(PuzzleCityHost.UnityLog().containsAll(java.util.List.of("onWindowFocusChanged(true)", "onKeyDown(4)", "onKeyUp(4)", "pause()")));
		assertTrue(PuzzleCityHost.UnityLog().stream().anyMatch(aLine -> aLine.startsWith("configurationChanged(")));
		assertFalse(PuzzleCityHost.UnityLog().contains("onKeyDown(82)") || PuzzleCityHost.UnityLog().contains("onKeyUp(82)"));
		assertEquals(0, aActivity.getWindow().getAttributes().flags & aKeepScreen);
	}

	@Test
	public void DestroyTellsUnityQuitsAndUnbindsBilling() throws Exception {
		PuzzleCityHost.RegisterBillingStore();
		ActivityController<PuzzleCityActivity> aController = PuzzleCityHost.Start();
		aController.pause().stop().destroy();

		assertEquals("", PuzzleCityHost.NextMessage("OnDestroyActivity"));
		assertTrue(PuzzleCityHost.UnityLog().contains("quit()"));
		// Exactly one service connection was unbound on destroy, and billing then reports
		// unsupported.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertFalse(aController.get().CheckBillingSupported_InApp());
	}
}
