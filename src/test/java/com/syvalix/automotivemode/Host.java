/*
 * Base class for the Robolectric tests that supplies the simulated phone: the app and its
 * preferences, the sticky battery state, the system screen timeout, media keys dispatched through
 * AudioManager, the window manager's overlay views and the broadcasts sent. Broadcasts are
 * delivered only when the main looper is idled, which broadcast() and workers() do. Before each
 * test, background tasks are made to run at once. After each test, every worker thread is
 * interrupted and joined.
 */
package com.syvalix.automotivemode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * What the phone around the app does in the tests: its power state, screen timeout and media keys,
 * and the app's worker threads, none of which outlives its test.
 */
abstract class Host {
	@Before
	public void runKeySenderAtOnce() {
		// Runs each queued AsyncTask on the calling thread, so media keys sent through such a task
		// show in keys() as soon as the click or broadcast returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void endWorkers() throws InterruptedException {
		workers(true);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The sticky battery broadcast that a phone always has; 0 is on battery. */
	static void plug(int plugged) {
		// Sticky, so a receiver registered afterwards still gets this state; BATTERY_PLUGGED_USB
		// or BATTERY_PLUGGED_AC mean plugged in.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
	}

	static int timeout() {
		// Gives 0 when no timeout was ever set.
		return Settings.System.getInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
	}

	static void setTimeout(int time) {
		Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
	}

	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		// The paused main looper only queues the delivery; idling it runs the receivers before the
		// test checks their effect.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The key codes of the media key presses sent, as down and up pairs. */
	static List<Integer> keys() {
		List<Integer> keys = new ArrayList<>();
		for (KeyEvent e : shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE))
				.getDispatchedMediaKeyEvents()) {
			// A down event is stored as the key code and an up event as its negative, so one play
			// press gives 126, -126.
			keys.add(e.getAction() == KeyEvent.ACTION_DOWN ? e.getKeyCode() : -e.getKeyCode());
		}
		return keys;
	}

	/** The overlay window of media buttons, if one was added. */
	static View overlay() {
		ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
		for (View window : wm.getViews()) {
			if (window.findViewById(R.id.ibMedia) != null) return window;
		}
		return null;
	}

	static int background(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	/** The last broadcast sent with the action. */
	static Intent last(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) {
			// The scan keeps going so that the latest match wins; the result is null when none was
			// sent.
			if (action.equals(i.getAction())) found = i;
		}
		return found;
	}

	/** Waits for the app's sleeping worker threads, or ends them, then runs what they posted. */
	static void workers(boolean end) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads started without a name are called "Thread-N"; join() waits out a sleep
			// unless end has interrupted it first.
			if (t.getName().startsWith("Thread-")) {
				if (end) t.interrupt();
				t.join();
			}
		}
		idle();
	}
}
