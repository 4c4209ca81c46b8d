/*
 * Tests MediaButtonService with Robolectric. start() builds it with the intent the app sends and
 * finds its overlay window, whose layout params hold its position. The service reads the position,
 * alpha, size and text visibility from preferences and runs in the foreground. While the phone is
 * plugged in it raises the screen timeout to MAX, after saving the user's own timeout. The tests
 * press overlay buttons, drag the window, send settings, track and power broadcasts, and destroy
 * the service, then check keys, timeout, broadcasts and saved preferences.
 */
package com.syvalix.automotivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaButtonServiceTest extends Host {
	private ServiceController<MediaButtonService> service;
	private View overlay;

	/** Starts the service as MainActivity and BootReceiver do. */
	private void start() {
		service = Robolectric.buildService(MediaButtonService.class,
				new Intent(app(), MediaButtonService.class)).create().startCommand(0, 1);
		// Null if the service added no window.
		overlay = overlay();
	}

	private View find(int id) {
		return overlay.findViewById(id);
	}

	private WindowManager.LayoutParams window() {
		return (WindowManager.LayoutParams) overlay.getLayoutParams();
	}

	@Test
	public void startShowsOverlayFromPrefsInForegroundAndKeepsScreenOnWhilePlugged() {
		// The y value may be negative; alpha 102, 40 percent of 255, must appear as the
		// background's alpha.
		prefs().edit().putInt(Const.KEY_X, 10).putInt(Const.KEY_Y, -20).putInt(Const.KEY_ALPHA, 102)
				.putInt(Const.KEY_SIZE, 400).putBoolean(Const.KEY_TEXT_VISIBLE, true).commit();
		setTimeout(60000);
		plug(BatteryManager.BATTERY_PLUGGED_USB);
		start();

		assertEquals(10, window().x);
		assertEquals(-20, window().y);
		assertEquals(102, Color.alpha(background(overlay)));
		assertEquals(400, find(R.id.mediaButtonGroup).getLayoutParams().width);
		assertEquals(View.VISIBLE, find(R.id.textGroup).getVisibility());
		// The timeout found at start, 60000, is kept as the user's, so that stopping can restore
		// it.
		assertEquals(60000, prefs().getInt(Const.KEY_USER_TIME, 0));
		// The notification id is the app-name string resource id; FLAG_ONGOING_EVENT keeps the
		// notification from being swiped away.
		assertEquals(R.string.app_name, shadowOf(service.get()).getLastForegroundNotificationId());
		assertTrue((shadowOf(service.get()).getLastForegroundNotification().flags
				& Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Const.TIME_SCREEN_ON_MAX, timeout());
	}

	@Test
	public void startOnBatteryKeepsTimeoutAndAppOwnTimeoutIsNotSavedAsUsers() {
		setTimeout(Const.TIME_SCREEN_ON_MIN);
		plug(0);
		start();

		assertEquals(Const.TIME_SCREEN_ON_MIN, timeout());
		// MIN is the app's own value, so it is not taken for the user's.
		assertFalse(prefs().contains(Const.KEY_USER_TIME));
		assertEquals(View.GONE, find(R.id.textGroup).getVisibility());
	}

	@Test
	public void mediaButtonsSendTheirKeyDownThenUp() {
		plug(0);
		start();
		for (int id : new int[] {R.id.ibPrevious, R.id.ibPause, R.id.ibPlay, R.id.ibNext}) {
			find(id).performClick();
		}
		// Previous is 88, pause 127, play 126 and next 87, each sent as a down and then an up.
		assertEquals(Arrays.asList(88, -88, 127, -127, 126, -126, 87, -87), keys());
	}

	@Test
	public void musicPlayerTrackShowsInOverlay() {
		plug(0);
		start();
		// A music player's metadata broadcast; its three extras must end up in the overlay's text
		// views.
		broadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Artist")
				.putExtra("album", "Album").putExtra("track", "Track"));

		assertEquals("Artist", ((TextView) find(R.id.tvArtist)).getText().toString());
		assertEquals("Album", ((TextView) find(R.id.tvAlbum)).getText().toString());
		assertEquals("Track", ((TextView) find(R.id.tvTrack)).getText().toString());
	}

	@Test
	public void showIsAnsweredWithSettingsBroadcastToOverlay() {
		plug(0);
		start();
		broadcast(new Intent(Const.ACTION_COLOR).putExtra(Const.KEY_COLOR, Color.RED));
		broadcast(new Intent(Const.ACTION_ALPHA).putExtra(Const.KEY_ALPHA, 4));
		broadcast(new Intent(Const.ACTION_SIZE).putExtra(Const.KEY_SIZE, 300));
		broadcast(new Intent(Const.ACTION_TEXT_VISIBLE).putExtra(Const.KEY_TEXT_VISIBLE, true));

		// The answer echoes every setting changed by broadcast, so a newly opened MainActivity can
		// set its controls from it.
		broadcast(new Intent(Const.ACTION_SHOW));
		Intent reShow = last(Const.ACTION_RE_SHOW);
		assertEquals(4, reShow.getIntExtra(Const.KEY_ALPHA, 0));
		assertEquals(300, reShow.getIntExtra(Const.KEY_SIZE, 0));
		assertEquals(Color.RED, reShow.getIntExtra(Const.KEY_COLOR, 0));
		assertTrue(reShow.getBooleanExtra(Const.KEY_TEXT_VISIBLE, false));
	}

	@Test
	public void overlayButtonsTogglePanelAndRowAndMenuAlternates() {
		prefs().edit().putBoolean(Const.KEY_TEXT_VISIBLE, true).putInt(Const.KEY_SIZE, 400).commit();
		plug(0);
		start();

		// The first click hides the menu button and the button row; the second click shows the row
		// again.
		find(R.id.ibMedia).performClick();
		assertEquals(View.GONE, find(R.id.ibMenu).getVisibility());
		assertEquals(View.GONE, find(R.id.mediaButtonGroup).getVisibility());
		find(R.id.ibMedia).performClick();
		assertEquals(View.VISIBLE, find(R.id.mediaButtonGroup).getVisibility());

		find(R.id.textGroup).performClick();
		// Clicking the texts folds the button row to width 0, and the next click restores the
		// saved 400.
		assertEquals(0, find(R.id.mediaButtonGroup).getLayoutParams().width);
		find(R.id.textGroup).performClick();
		assertEquals(400, find(R.id.mediaButtonGroup).getLayoutParams().width);

		// The menu alternates: the first click closes any open MainActivity with ACTION_FINISH,
		// and the second opens a new one stamped with the current time.
		find(R.id.ibMenu).performClick();
		assertNotNull(last(Const.ACTION_FINISH));
		assertNull(shadowOf(app()).getNextStartedActivity());
		find(R.id.ibMenu).performClick();
		Intent settings = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
		// MainActivity checks this stamp to decide whether to open as a dialog.
		assertTrue(settings.getLongExtra(Const.KEY_WHEN_CALL, 0) > System.currentTimeMillis() - 5000L);
	}

	private void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				action, x, y, 0));
	}

	@Test
	public void dragMovesWindowWithinScreenAndIsNoClick() {
		plug(0);
		start();
		View play = find(R.id.ibPlay);
		int x = window().x;
		touch(play, MotionEvent.ACTION_DOWN, 1, 1);
		// A move of 100 pixels shifts the window by 100 and, being a drag, sends no key.
		touch(play, MotionEvent.ACTION_MOVE, 101, 1);
		touch(play, MotionEvent.ACTION_UP, 101, 1);
		idle();
		assertEquals(x + 100, window().x);
		assertTrue(keys().isEmpty());

		touch(play, MotionEvent.ACTION_DOWN, 1, 1);
		// A move far off the screen stops the window at half the screen width.
		touch(play, MotionEvent.ACTION_MOVE, 100001, 1);
		assertEquals(app().getResources().getDisplayMetrics().widthPixels / 2, window().x);
	}

	@Test
	public void powerDisconnectedRecordsMusicOpensBlackScreenAndPauses() {
		plug(0);
		start();
		// Music playing at unplugging is saved as KEY_AUDIO_ACTIVE and then paused with key 127.
		shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(prefs().getBoolean(Const.KEY_AUDIO_ACTIVE, false));
		assertEquals(BlackActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList(127, -127), keys());
	}

	@Test
	public void powerConnectedKeepsScreenOnAndResumesMusicPlayingAtUnplugging() throws Exception {
		prefs().edit().putBoolean(Const.KEY_AUDIO_ACTIVE, true).commit();
		plug(0);
		start();
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(Arrays.asList(126, -126), keys());
		// workers(false) lets every waiting thread end before the timeout is read, so a late write
		// would show here.
		workers(false);
		assertEquals(Const.TIME_SCREEN_ON_MAX, timeout());
	}

	@Test
	public void powerConnectedSendsNoPlayWhenMusicWasStopped() {
		prefs().edit().putBoolean(Const.KEY_AUDIO_ACTIVE, false).commit();
		plug(0);
		start();
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertTrue(keys().isEmpty());
	}

	@Test
	public void stopRemovesOverlayRestoresAppTimeoutAndSavesSettings() {
		setTimeout(60000);
		plug(BatteryManager.BATTERY_PLUGGED_AC);
		start();
		broadcast(new Intent(Const.ACTION_SIZE).putExtra(Const.KEY_SIZE, 300));
		// Destroying must leave the broadcast size and the window's position in preferences.
		service.destroy();

		assertNull(overlay());
		// Plugged in, the service raised the timeout to MAX; destroying it puts back the 60000
		// saved at start.
		assertEquals(60000, timeout());
		assertEquals(300, prefs().getInt(Const.KEY_SIZE, 0));
		assertEquals(window().y, prefs().getInt(Const.KEY_Y, 1));
	}

	@Test
	public void stopLeavesTimeoutThatUserChanged() {
		setTimeout(60000);
		plug(0);
		start();
		// A change the user made after start, to 30000, must survive the stop.
		setTimeout(30000);
		service.destroy();
		assertEquals(30000, timeout());
	}
}
