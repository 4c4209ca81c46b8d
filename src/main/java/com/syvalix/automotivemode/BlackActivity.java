/*
 * Shows a black screen that raises the system screen-off timeout while it is open, then lowers it
 * after a wait. onCreate saves the current timeout, writes the maximum, picks the wait from how
 * long ago the first run was (no ad, a banner after 7 days, a video ad after 30 days) and starts
 * screenOff(), whose delayed write sets the short timeout. Screen-on, power connection and a tap
 * may each write their own timeout, set isTimeoutSet so the delayed write is skipped, and close
 * the activity. Power connection and a tap can also send a play key press through KeySender.
 */
package com.syvalix.automotivemode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.appvador.ads.AdListener;
import com.appvador.ads.AdManager;
import com.appvador.ads.ErrorCode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class BlackActivity extends Activity implements AdListener{
	private static final String TAG = "BlackActivity";

	AdManager mAdManager;
	FrameLayout adLayout;

	/**
	 * Timeout in effect before onCreate replaced it, or TIME_SCREEN_ON_DEF if the setting is
	 * missing; the screen-on and tap handling compare it with the app's own timeout values.
	 */
	private int userTime;

	/**
	 * Delay that screenOff() sleeps before writing the short timeout; onCreate raises it to
	 * TIME_SCREEN_ON_AD when an ad is shown, and must do so before calling screenOff().
	 */
	int waitTime = Const.TIME_SCREEN_ON_MIN;
	// Set once a screen-on, power connection or tap has set the timeout, which screenOff() then keeps.
	private boolean isTimeoutSet = false;
	/**
	 * Created on the main thread along with the activity, so runnables posted from the screenOff()
	 * thread run on the same thread that sets isTimeoutSet.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_black);

		// The old value must be read before it is overwritten with the maximum, or userTime would
		// only ever see TIME_SCREEN_ON_MAX.
		userTime = Settings.System.getInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_DEF);

		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_MAX);

		SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
		// Long.MAX_VALUE marks a first run: the current time is stored and no ad is shown on that
		// launch.
		long installTime = sp.getLong("install", Long.MAX_VALUE);
		if(installTime == Long.MAX_VALUE){
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("install", System.currentTimeMillis());
			editor.commit();
		}
		else if(System.currentTimeMillis() - installTime > 30L * 24L * 60L * 60L * 1000L){
			Log.v(TAG, "installTime:" + installTime + "_now:" + System.currentTimeMillis());
			mAdManager = new AdManager(this, "YOUR_APPVADOR_APP_ID");
			mAdManager.setAdListener(this);
			mAdManager.load();
			adLayout = (FrameLayout) findViewById(R.id.flAd);
			waitTime = Const.TIME_SCREEN_ON_AD;
		}
		else if(System.currentTimeMillis() - installTime > 7L * 24L * 60L * 60L * 1000L) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);

			waitTime = Const.TIME_SCREEN_ON_AD;
		}

		// Runs only after waitTime is final; for example, ten days after the first run the wait is
		// TIME_SCREEN_ON_AD rather than TIME_SCREEN_ON_MIN.
		screenOff();

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		registerReceiver(myReceiver, iFilter);
	}

	/**
	 * Sleeps off the main thread, then posts the settings write back through handler, unless the
	 * timeout was set meanwhile. The wait is 5023 ms without ads and 20023 ms with ads.
	 */
	private void screenOff(){
		// Nothing cancels this thread, so isTimeoutSet is what stops the later write once another
		// path has chosen a timeout.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(waitTime);

					handler.post(new Runnable() {
						@Override
						public void run() {
							if(isTimeoutSet) return;
							Settings.System.putInt(getContentResolver(),
									Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_MIN);
						}
					});
				} catch (InterruptedException e) {
					// When the sleep is interrupted no write is posted, and the timeout keeps
					// whatever value was last written.
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	public BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
				SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
				int defTime = sp.getInt(Const.KEY_USER_TIME, Const.TIME_SCREEN_ON_DEF);

				// Restores the saved user time only when the timeout found at start was the
				// default, one of the app's own values, or already equal to the saved value. For
				// example, with user_time holding 60000 and userTime 180023, the timeout becomes
				// 60000. If none match, nothing is written here and isTimeoutSet stays false, so a
				// pending screenOff() write still goes through.
				if(userTime == Const.TIME_SCREEN_ON_DEF ||
						userTime == Const.TIME_SCREEN_ON_MAX ||
						userTime == Const.TIME_SCREEN_ON_MIN ||
						userTime == Const.TIME_SCREEN_ON_AD || userTime == defTime) {
					Settings.System.putInt(getContentResolver(),
							Settings.System.SCREEN_OFF_TIMEOUT, defTime);
					isTimeoutSet = true;
				}
				finish();
			}
			// Connecting power leaves the maximum timeout in place instead of restoring the user's
			// value.
			if(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)){
				Settings.System.putInt(getContentResolver(),
						Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_MAX);
				isTimeoutSet = true;

				SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
				boolean isAudioActive = sp.getBoolean(Const.KEY_AUDIO_ACTIVE, false);

				if(isAudioActive){
					long eventTime = SystemClock.uptimeMillis();
					long upTime = SystemClock.uptimeMillis();

					// A down event followed by an up event makes one press.
					KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
					KeyEvent upEvent = new KeyEvent(upTime, upTime,
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);

					new KeySender((AudioManager) getSystemService(Context.AUDIO_SERVICE),
							downEvent, upEvent).execute();
				}
				finish();
			}
		}
	};

	/**
	 * Tap handling ends with the timeout set to the saved user time (user_time, or
	 * TIME_SCREEN_ON_DEF if it is absent), sets isTimeoutSet, and may send the same play key press
	 * before closing.
	 */
	public void onClick(View v){
		SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
		int defTime = sp.getInt(Const.KEY_USER_TIME, Const.TIME_SCREEN_ON_DEF);

		if(userTime == Const.TIME_SCREEN_ON_DEF ||
				userTime == Const.TIME_SCREEN_ON_MAX ||
				userTime == Const.TIME_SCREEN_ON_MIN ||
				userTime == Const.TIME_SCREEN_ON_AD || userTime == defTime) {
			Settings.System.putInt(getContentResolver(),
					Settings.System.SCREEN_OFF_TIMEOUT, defTime);
		}
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, defTime);
		isTimeoutSet = true;

		boolean isAudioActive = sp.getBoolean(Const.KEY_AUDIO_ACTIVE, false);

		if(isAudioActive){
			long eventTime = SystemClock.uptimeMillis();
			long upTime = SystemClock.uptimeMillis();

			KeyEvent downEvent = new KeyEvent(eventTime, eventTime,
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0);
			KeyEvent upEvent = new KeyEvent(upTime, upTime,
					KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0);

			new KeySender((AudioManager) getSystemService(Context.AUDIO_SERVICE),
					downEvent, upEvent).execute();
		}
		finish();
	}

	public void showGooglePlay(View v){
		Uri uri = Uri.parse("market://details?id=com.syvalix.automotive_mode");
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		// The catch keeps the activity running when no app can handle the store link.
		try {
			startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Only reached after the 30-day branch, the only place where the listener is set and
	 * mAdManager and adLayout are assigned.
	 */
	@Override
	public void onReadyToPlayAd() {
		// Ad is loaded; show it in the ad layout
		mAdManager.showAd(adLayout);
	}

	/**
	 * This and the other empty callbacks are required by AdListener and do nothing.
	 */
	@Override
	public void onStartAd() {
	}

	@Override
	public void onCompletionAd() {
		// Called when the ad finishes playing
		Settings.System.putInt(getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_MIN);
	}

	/**
	 * Falls back to the same banner used between 7 and 30 days; waitTime keeps its ad value.
	 */
	@Override
	public void onFailedToPlayAd(ErrorCode errorCode) {
		// Called when the ad fails to play; fall back to the banner
		AdView mAdView = (AdView) findViewById(R.id.adView);
		mAdView.setVisibility(View.VISIBLE);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onReplayAd() {
	}

	@Override
	public void onClickAd() {
	}

	@Override
	public void onUnmuteAd() {
	}

	@Override
	public void onMuteAd() {
	}

	@Override
	public void onCloseAd() {
	}

	@Override
	public void onPlayingAd() {
	}
}
