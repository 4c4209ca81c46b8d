/*
 * Tests MainActivity with Robolectric. It covers the notice dialog, shown until it is confirmed
 * with its box ticked, and the switch that starts and stops MediaButtonService and enables the
 * other controls. Those controls' changes reach a running service's overlay by broadcast. On
 * window focus the activity sends ACTION_SHOW and sets its controls from the service's answer, or
 * leaves them off when nothing answers. A KEY_WHEN_CALL stamp one second old opens a dialog-style
 * screen, without the notice or the action bar, that closes when its state is saved.
 */
package com.syvalix.automotivemode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Host {
	/**
	 * Kept so tests can send lifecycle events, such as focus and state saving, after setup.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private void open(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	/** A normal start once the notice is confirmed. */
	private void open() {
		// A true KEY_CONFIRM skips the notice, so the tests below reach the controls directly.
		prefs().edit().putBoolean(Const.KEY_CONFIRM, true).commit();
		open(new Intent(app(), MainActivity.class));
	}

	private View find(int id) {
		return activity.findViewById(id);
	}

	private RadioGroup colors() {
		return (RadioGroup) find(R.id.radioGroup);
	}

	/**
	 * Turns the switch on, starts the service from the intent that the switch sent, and lets the
	 * switch's show and the service's answer go through before the test acts.
	 */
	private View overlayOn() throws InterruptedException {
		// On battery, so the service starts without changing the timeout.
		plug(0);
		open();
		find(R.id.checkBox).performClick();
		// The service is built from the very intent that the switch started, so it gets whatever
		// MainActivity put in it; the 0 and 1 are the start flags and the start id.
		Robolectric.buildService(MediaButtonService.class, shadowOf(app()).getNextStartedService())
				.create().startCommand(0, 1);
		// The switch sends ACTION_SHOW from a worker thread; waiting for that thread lets the
		// service answer before the overlay is looked up.
		workers(false);
		return overlay();
	}

	private AlertDialog notice() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void noticeShowsUntilConfirmedWithBoxTicked() {
		open(new Intent(app(), MainActivity.class));
		assertTrue(notice().isShowing());
		notice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Read with a true default, so false proves that the unticked confirmation was written,
		// and the notice comes back on the next open.
		assertFalse(prefs().getBoolean(Const.KEY_CONFIRM, true));

		open(new Intent(app(), MainActivity.class));
		AlertDialog second = notice();
		assertTrue(second.isShowing());
		((CheckBox) second.findViewById(R.id.checkBox2)).setChecked(true);
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean(Const.KEY_CONFIRM, false));

		open(new Intent(app(), MainActivity.class));
		// The third open shows no new dialog, so the latest dialog is still the second.
		assertSame(second, notice());
	}

	@Test
	public void noticeCancelStopsServiceAndCloses() {
		open(new Intent(app(), MainActivity.class));
		notice().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.finish), ShadowToast.getTextOfLatestToast());
		assertEquals(MediaButtonService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchStartsAndStopsServiceAndControls() throws InterruptedException {
		open();
		// Every control stays disabled while the switch is off.
		assertFalse(find(R.id.seekBar).isEnabled());
		find(R.id.checkBox).performClick();
		assertEquals(MediaButtonService.class.getName(),
				shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertTrue(find(R.id.cbText).isEnabled() && find(R.id.seekBarSize).isEnabled());
		assertTrue(colors().getChildAt(3).isEnabled());
		// Enabled controls are drawn at full alpha and disabled ones at half, as the check after
		// switching off shows.
		assertEquals(1f, find(R.id.tvSize).getAlpha(), 0);
		assertTrue(prefs().getBoolean(Const.KEY_AUTO_MODE, false));
		workers(false);
		// Found only after workers(false), because the switch sends ACTION_SHOW from its thread.
		assertNotNull(last(Const.ACTION_SHOW));

		find(R.id.checkBox).performClick();
		assertEquals(MediaButtonService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(find(R.id.seekBar).isEnabled() || colors().getChildAt(0).isEnabled());
		assertEquals(0.5f, find(R.id.tvAlpha).getAlpha(), 0);
		assertFalse(prefs().getBoolean(Const.KEY_AUTO_MODE, true));
	}

	@Test
	public void trackTextBoxShowsAndHidesOverlayTexts() throws Exception {
		View overlay = overlayOn();
		find(R.id.cbText).performClick();
		idle();
		assertEquals(View.VISIBLE, overlay.findViewById(R.id.textGroup).getVisibility());
		find(R.id.cbText).performClick();
		idle();
		assertEquals(View.GONE, overlay.findViewById(R.id.textGroup).getVisibility());
	}

	@Test
	public void colorButtonColorsOverlay() throws Exception {
		View overlay = overlayOn();
		// The second radio button's text color is the color it picks; only the hue, within one
		// degree, has to match the overlay's play button.
		RadioButton red = (RadioButton) colors().getChildAt(1);
		red.performClick();
		idle();
		float[] chosen = new float[3], shown = new float[3];
		Color.colorToHSV(red.getCurrentTextColor(), chosen);
		Color.colorToHSV(background(overlay.findViewById(R.id.ibPlay)), shown);
		assertEquals(chosen[0], shown[0], 1f);
	}

	@Test
	public void opacityBarSetsOverlayOpacity() throws Exception {
		View overlay = overlayOn();
		SeekBar seekBar = (SeekBar) find(R.id.seekBar);
		// The ACTION_ALPHA broadcast carries the bar's progress, not an alpha: progress 9 becomes
		// a background alpha of 229 out of 255 in the overlay.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		idle();
		assertEquals(9, last(Const.ACTION_ALPHA).getIntExtra(Const.KEY_ALPHA, 0));
		assertEquals(229, Color.alpha(background(overlay)));
	}

	@Test
	public void sizeBarResizesOverlayOnRelease() throws Exception {
		View overlay = overlayOn();
		SeekBar bar = (SeekBar) find(R.id.seekBarSize);
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A press and a release at mid-bar, so the resize comes from the released tracking.
			bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), action, bar.getWidth() / 2f, 1, 0));
		}
		idle();
		// The width is (progress + 6) times half the radio group's height; with progress 4 and a
		// height of 40 that is 10 * 20 = 200.
		int size = (bar.getProgress() + 6) * (colors().getHeight() / 2);
		assertTrue(bar.getProgress() > 0);
		assertEquals(size, overlay.findViewById(R.id.mediaButtonGroup).getLayoutParams().width);
	}

	@Test
	public void focusSavesIconSizeAndRunningServiceSetsControls() {
		open();
		RadioButton green = (RadioButton) colors().getChildAt(2);
		prefs().edit().putInt(Const.KEY_ALPHA, 153).putBoolean(Const.KEY_TEXT_VISIBLE, true)
				.putInt(Const.KEY_COLOR, green.getCurrentTextColor())
				.putInt(Const.KEY_SIZE, 10 * (colors().getHeight() / 2)).commit();
		plug(0);
		// Started directly, so the service reads these preferences itself.
		Robolectric.buildService(MediaButtonService.class).create().startCommand(0, 1);

		// Focus comes after layout, so the radio buttons have their widths when the default icon
		// size is saved.
		controller.windowFocusChanged(true);
		idle();
		assertEquals(colors().getChildAt(0).getWidth(), prefs().getFloat(Const.KEY_DEF_ICON_SIZE, 0), 0);
		assertTrue(((CompoundButton) find(R.id.checkBox)).isChecked());
		assertTrue(((CheckBox) find(R.id.cbText)).isChecked());
		// A saved alpha of 153 reads back as progress 5.
		assertEquals(5, ((SeekBar) find(R.id.seekBar)).getProgress());
		assertEquals(4, ((SeekBar) find(R.id.seekBarSize)).getProgress());
		assertTrue(green.isChecked());
	}

	@Test
	public void focusWithoutServiceLeavesSwitchOff() {
		open();
		controller.windowFocusChanged(true);
		idle();
		// ACTION_SHOW goes out even with no service running; nothing answers, so the switch and
		// the controls stay off.
		assertNotNull(last(Const.ACTION_SHOW));
		assertFalse(((CompoundButton) find(R.id.checkBox)).isChecked());
		assertFalse(find(R.id.cbText).isEnabled());
	}

	@Test
	public void menuStartOpensDialogModeThatClosesOnSave() {
		open(new Intent(app(), MainActivity.class)
				.putExtra(Const.KEY_WHEN_CALL, System.currentTimeMillis() - 1000));
		assertNull(notice());
		assertNull(activity.getSupportActionBar());
		// In this mode, saving state, as happens when the screen is left, finishes the activity.
		controller.saveInstanceState(new Bundle());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void staleStampOpensNormalModeAndFinishBroadcastCloses() {
		open(new Intent(app(), MainActivity.class)
				.putExtra(Const.KEY_WHEN_CALL, System.currentTimeMillis() - 6000));
		assertTrue(notice().isShowing());
		assertNotNull(activity.getSupportActionBar());
		controller.saveInstanceState(new Bundle());
		assertFalse(activity.isFinishing());
		// The overlay's menu sends ACTION_FINISH, which closes the normal screen as well.
		broadcast(new Intent(Const.ACTION_FINISH));
		assertTrue(activity.isFinishing());
	}
}
