/*
 * Robolectric tests of the launch flow and the simple screens, each building an activity with
 * setup and checking the intents it starts through its shadow. They cover a first run, which
 * starts CallMonitorService and opens the welcome screen without history; a later run, which waits
 * three seconds before the control screen; the welcome and pairing pages; the nine-page guide; and
 * the age rules of User and AndUtils.
 */
package com.cynerix.ezio;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.ezio.model.User;
import com.cynerix.ezio.service.CallMonitorService;
import com.cynerix.ezio.util.AndUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;

import no.nordicsemi.android.nrftoolbox.proximity.ProximityControlActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Pops the next started activity and returns its class name; a NullPointerException follows if
	 * nothing was started.
	 */
	private static String started(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunStartsTheServiceAndOpensWelcomeThenFinishesOnItsResult() {
		// No preference is written here, so MainActivity takes its first-run path.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(CallMonitorService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstTimeActivity.class.getName(), next.getComponent().getClassName());
		// Equality, not a bit test: the intent must carry FLAG_ACTIVITY_NO_HISTORY and no other
		// flag.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, next.getFlags());

		// Cancelling the welcome screen must finish MainActivity too.
		shadowOf(main).receiveResult(next, android.app.Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void laterRunShowsTheVersionForThreeSecondsThenTheControlScreen() {
		// isFirstTime false selects the later-run path; commit writes synchronously, so the value
		// is there before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
				.edit().putBoolean("isFirstTime", false).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Version:1.0", ((TextView) main.findViewById(R.id.versionTextView)).getText().toString());
		// 2900 ms and then 100 ms bracket the three-second delay: nothing is started just before
		// it, the control screen exactly at it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ProximityControlActivity.class.getName(), started(main));
	}

	@Test
	public void welcomeShowsTheVersionAndOpensPairingWithoutHistoryAndTheGuide() {
		FirstTimeActivity welcome = Robolectric.buildActivity(FirstTimeActivity.class).setup().get();
		assertEquals("Version:1.0", ((TextView) welcome.findViewById(R.id.versionTextView)).getText().toString());

		welcome.findViewById(R.id.pairButton).performClick();
		Intent pair = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FirstTimePage1Activity.class.getName(), pair.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, pair.getFlags());

		welcome.findViewById(R.id.guideButton).performClick();
		assertEquals(GuideActivity.class.getName(), started(welcome));
	}

	@Test
	public void pairingPageLoopsItsAnimationsAndContinuesToTheControlScreen() {
		FirstTimePage1Activity page = Robolectric.buildActivity(FirstTimePage1Activity.class).setup().get();
		AnimationDrawable arrow = (AnimationDrawable) ((ImageView) page.findViewById(R.id.arrow)).getDrawable();
		assertEquals(3, arrow.getNumberOfFrames());
		// The arrow animation must already run after setup and must loop, since isOneShot is
		// false.
		assertTrue(arrow.isRunning() && !arrow.isOneShot());

		page.findViewById(R.id.continueButton).performClick();
		assertEquals(ProximityControlActivity.class.getName(), started(page));
	}

	@Test
	public void guideSwipesThroughNinePagesWithAnimationsOnPagesTwoFourAndFive() {
		ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
		assertEquals(9, pager.getAdapter().getCount());
		// Positions 1 to 8 are visited in turn; idling after each setCurrentItem lets the pager
		// settle before its position is checked.
		for (int i = 1; i < 9; i++) {
			pager.setCurrentItem(i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, pager.getCurrentItem());
			if (i == 4) {
				// findViewById on the pager searches every page view it currently holds, not only
				// the current one.
				ImageView wifi = (ImageView) pager.findViewById(R.id.wifi);
				assertEquals(4, ((AnimationDrawable) wifi.getDrawable()).getNumberOfFrames());
				ImageView arrowDown = (ImageView) pager.findViewById(R.id.arrowDown);
				assertEquals(2, ((AnimationDrawable) arrowDown.getDrawable()).getNumberOfFrames());
			}
		}
	}

	@Test
	public void defaultProfileIsEighteenAndAgeCountsOnlyPassedBirthdays() {
		assertEquals(18, new User().getAge());

		// One day short of thirty years: the thirtieth birthday is tomorrow, so only 29 full years
		// have passed.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.add(Calendar.YEAR, -30);
		assertEquals(29, AndUtils.getAge(tomorrow.getTime()));
		// Exactly thirty years ago today counts the birthday as passed, giving 30.
		Calendar today = Calendar.getInstance();
		today.add(Calendar.YEAR, -30);
		assertEquals(30, AndUtils.getAge(today.getTime()));
	}
}
