package jp.arith.metic.PuzzleCityEN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the game's activity in Robolectric, the Android host, with Google Play's billing
 * stand-in bound, and prints what reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleCityStart {

	@Test
	public void Run() {
		PuzzleCityHost.RegisterBillingStore();
		ActivityController<PuzzleCityActivity> aController = PuzzleCityHost.Start();
		// Destroying first means the printed log also holds what shutdown sent to Unity.
		aController.pause().stop().destroy();
		for (String aLine : PuzzleCityHost.UnityLog()) {
			System.out.println(aLine);
		}
	}
}
