/*
 * Drives BlackActivity through Robolectric, with the phone around it simulated by Host. Each test
 * seeds the shared preferences, opens the activity, and then sends a broadcast, a click or an ad
 * callback. It then checks the screen timeout, the media keys sent, the ad views and whether the
 * activity is finishing. The install stamp decides the ad: none in the first week, a banner after
 * eight days, a video after a month. workers(false) lets the activity's sleeping thread finish and
 * run what it posted, so a test can check what happens once the wait ends.
 */
package com.syvalix.automotivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BlackActivityTest extends Host {
	/**
	 * Milliseconds in a day, 86,400,000, typed long so that days * DAY stays in long arithmetic;
	 * 31 days is about 2.7 billion, past the int range.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private BlackActivity activity;

	/** Opens the black screen as MediaButtonService does on unplugging. */
	private void open() {
		activity = Robolectric.buildActivity(BlackActivity.class,
				new Intent(app(), BlackActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
	}

	private void installedDaysAgo(long days) {
		// Written with commit() so the backdated stamp is saved before open() reads it.
		prefs().edit().putLong("install", System.currentTimeMillis() - days * DAY).commit();
	}

	private View root() {
		// The first child of the content frame is the layout's root, whose click is the tap that
		// closes the screen and whose third child is the store button.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private int adCount() {
		return ((ViewGroup) activity.findViewById(R.id.flAd)).getChildCount();
	}

	@Test
	public void firstOpenRecordsInstallShowsNoAdAndTurnsScreenOffAfterWait() throws Exception {
		open();
		// With no stamp saved, opening stores the current time; the 60-second margin allows for a
		// slow run.
		assertTrue(prefs().getLong("install", 0) > System.currentTimeMillis() - 60000);
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(0, adCount());
		assertEquals(Const.TIME_SCREEN_ON_MAX, timeout());
		// While the wait runs the timeout is MAX; once the worker's wait ends it drops to MIN so
		// the screen goes off.
		workers(false);
		assertEquals(Const.TIME_SCREEN_ON_MIN, timeout());
	}

	@Test
	public void afterAWeekBannerShowsWithLongerWait() {
		installedDaysAgo(8);
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(0, adCount());
		assertEquals(Const.TIME_SCREEN_ON_AD, activity.waitTime);
	}

	@Test
	public void afterAMonthVideoAdPlaysAndItsEndTurnsScreenOff() {
		installedDaysAgo(31);
		open();
		assertEquals(1, adCount());
		// AdManager posts its completion right after the start, so setup() has already run the end
		// and the timeout is MIN without waiting for workers.
		assertEquals(Const.TIME_SCREEN_ON_MIN, timeout());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals(Const.TIME_SCREEN_ON_AD, activity.waitTime);
	}

	@Test
	public void videoAdFailureShowsBanner() {
		installedDaysAgo(31);
		open();
		// The failure callback alone, even with a null reason, switches the screen to the banner.
		activity.onFailedToPlayAd(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void screenOnRestoresUserTimeoutOverAppsOwnAndCloses() throws Exception {
		prefs().edit().putInt(Const.KEY_USER_TIME, 60000).commit();
		// The timeout is the app's own MIN before opening, so screen-on may put back the user's
		// saved 60000; the later workers(false) shows the ended wait does not lower it again.
		setTimeout(Const.TIME_SCREEN_ON_MIN);
		open();
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(60000, timeout());
		assertTrue(activity.isFinishing());
		workers(false);
		assertEquals(60000, timeout());
	}

	@Test
	public void screenOnLeavesTimeoutThatUserChangedSinceServiceStart() {
		prefs().edit().putInt(Const.KEY_USER_TIME, 60000).commit();
		// Only the timeout before opening differs from the last test, 30000 instead of MIN;
		// screen-on then keeps the MAX that opening set rather than restoring 60000.
		setTimeout(30000);
		open();
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(Const.TIME_SCREEN_ON_MAX, timeout());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void powerConnectedKeepsScreenOnResumesMusicAndCloses() throws Exception {
		prefs().edit().putBoolean(Const.KEY_AUDIO_ACTIVE, true).commit();
		open();
		// Set after opening, as if the wait had already lowered it; plugging in must raise it back
		// to MAX.
		setTimeout(Const.TIME_SCREEN_ON_MIN);
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(Const.TIME_SCREEN_ON_MAX, timeout());
		// A play key down and up, 126 and -126, because KEY_AUDIO_ACTIVE records that music was
		// playing at unplugging.
		assertEquals(Arrays.asList(126, -126), keys());
		assertTrue(activity.isFinishing());
		workers(false);
		assertEquals(Const.TIME_SCREEN_ON_MAX, timeout());
	}

	@Test
	public void tapRestoresTimeoutResumesMusicAndCloses() throws Exception {
		prefs().edit().putInt(Const.KEY_USER_TIME, 60000).putBoolean(Const.KEY_AUDIO_ACTIVE, true).commit();
		open();
		root().performClick();
		assertEquals(60000, timeout());
		assertEquals(Arrays.asList(126, -126), keys());
		assertTrue(activity.isFinishing());
		workers(false);
		assertEquals(60000, timeout());
	}

	@Test
	public void storeButtonOpensMarketPageAndPhoneWithoutStoreIsCaught() {
		open();
		View store = ((ViewGroup) root()).getChildAt(2);
		store.performClick();
		Intent market = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());

		// With checkActivities(true), starting an activity that nothing can handle throws; the
		// second click passes only if the activity catches that, and nothing is recorded as
		// started.
		shadowOf(app()).checkActivities(true);
		store.performClick();
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
