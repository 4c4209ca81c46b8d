/*
 * Settings screen for the service. A switch starts or stops MediaButtonService and saves
 * KEY_AUTO_MODE, and the text checkbox, colour radio group, alpha bar and size bar send their
 * values as broadcasts. When started with a KEY_WHEN_CALL time from the last 5 seconds, it runs as
 * a dialog, skips the confirmation and finishes when its state is saved. reShowReceiver fills the
 * controls from ACTION_RE_SHOW while the activity is resumed, finishReceiver closes it on
 * ACTION_FINISH, and gaining focus stores the icon width and broadcasts ACTION_SHOW.
 */
package com.syvalix.automotivemode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
	private static final String TAG = "MainActivity";
	private LinearLayout ll;
	private Switch aSwitch;
	private CheckBox cbText;
	private TextView tvAlpha, tvSize;
	private SeekBar seekBar, seekBarSize;
	private RadioGroup rg;
	private boolean isDialog;
	private long whenCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		whenCall = getIntent().getLongExtra(Const.KEY_WHEN_CALL, 0);

		// Dialog mode applies when the caller's time is within 5000 ms of now. With now at 100000,
		// a whenCall of 97000 passes (97000 > 95000) but 94000 does not; a missing extra gives 0,
		// which never passes.
		isDialog = whenCall > System.currentTimeMillis() - 5000L;

		if(!isDialog) {
			// The theme must be applied before super.onCreate() and setContentView() build the
			// views; in dialog mode the declared theme stays.
			setTheme(R.style.AppTheme);
		}
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
		// The confirmation appears on every normal launch until OK is pressed with the checkbox
		// ticked, because OK stores the checkbox state whether or not it is ticked.
		if(!sp.getBoolean(Const.KEY_CONFIRM, false) && !isDialog){
			LayoutInflater inflater = (LayoutInflater) getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.activity_confirm, null);

			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setView(layout);

			alertDialog.setPositiveButton(
					getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean(Const.KEY_CONFIRM,
									((CheckBox)layout.findViewById(R.id.checkBox2)).isChecked());
							editor.commit();
						}
					});

			alertDialog.setNegativeButton(
					getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(MainActivity.this, getString(R.string.finish), Toast.LENGTH_LONG).show();

							Intent serviceIntent = new Intent(
									MainActivity.this.getApplicationContext(), MediaButtonService.class);
							stopService(serviceIntent);
							finish();
						}
					});
			alertDialog.show();
		}

		ll = (LinearLayout) findViewById(R.id.mediaLayout);
		aSwitch = (Switch) findViewById(R.id.checkBox);
		cbText = (CheckBox) findViewById(R.id.cbText);
		rg = (RadioGroup) findViewById(R.id.radioGroup);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBarSize = (SeekBar) findViewById(R.id.seekBarSize);
		tvAlpha = (TextView) findViewById(R.id.tvAlpha);
		tvSize = (TextView) findViewById(R.id.tvSize);
		// Controls start disabled and dimmed, and only the switch listener enables them.
		cbText.setEnabled(false);
		seekBar.setEnabled(false);
		seekBarSize.setEnabled(false);
		for (int i = 0; i < rg.getChildCount(); i++) {
			rg.getChildAt(i).setEnabled(false);
		}

		tvAlpha.setAlpha(0.5f);
		tvSize.setAlpha(0.5f);

		// Also fires when reShowReceiver calls setChecked(true) on an unchecked switch, so a
		// re-show starts the service as well.
		aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				Intent serviceIntent =
						new Intent(MainActivity.this.getApplicationContext(), MediaButtonService.class);

				if (isChecked) {
					startService(serviceIntent);
					tvAlpha.setAlpha(1.0f);
					tvSize.setAlpha(1.0f);
				} else {
					stopService(serviceIntent);
					tvAlpha.setAlpha(0.5f);
					tvSize.setAlpha(0.5f);
				}

				cbText.setEnabled(isChecked);
				seekBar.setEnabled(isChecked);
				seekBarSize.setEnabled(isChecked);
				for (int i = 0; i < rg.getChildCount(); i++) {
					rg.getChildAt(i).setEnabled(isChecked);
				}

				SharedPreferences sp =
						MainActivity.this.getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// BootReceiver reads this flag to decide whether to start the service.
				editor.putBoolean(Const.KEY_AUTO_MODE, isChecked);
				editor.commit();

				// The 500 ms wait runs on its own thread so the UI thread is not blocked;
				// ACTION_SHOW is then sent from that thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(500);
							Intent intent = new Intent();
							intent.setAction(Const.ACTION_SHOW);
							sendBroadcast(intent);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		cbText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent serviceIntent = new Intent();
				serviceIntent.setAction(Const.ACTION_TEXT_VISIBLE);
				serviceIntent.putExtra(Const.KEY_TEXT_VISIBLE, ((CheckBox) v).isChecked());
				sendBroadcast(serviceIntent);
			}
		});

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The colour sent is the chosen button's text colour, and reShowReceiver matches
				// buttons by that same value.
				RadioButton v = (RadioButton) findViewById(checkedId);
				int color = v.getCurrentTextColor();

				Intent serviceIntent = new Intent();
				serviceIntent.setAction(Const.ACTION_COLOR);
				serviceIntent.putExtra(Const.KEY_COLOR, color);
				sendBroadcast(serviceIntent);
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			Intent intent = new Intent();

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are sent, so setProgress() in reShowReceiver does not echo a
				// broadcast. Progress 0 is sent as 1, and reShowReceiver subtracts the 1 again;
				// its default of 5 maps to progress 4.
				if (fromUser) {
					intent.setAction(Const.ACTION_ALPHA);
					intent.putExtra(Const.KEY_ALPHA, progress + 1);
					sendBroadcast(intent);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		seekBarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			Intent intent = new Intent();

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// The size is sent only when the drag ends, scaled by half the radio group height:
			// progress 4 with a 100 px group gives (4 + 6) × 50 = 500.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				intent.setAction(Const.ACTION_SIZE);
				intent.putExtra(Const.KEY_SIZE, (seekBar.getProgress() + 6) * (rg.getHeight() / 2));
				sendBroadcast(intent);
			}
		});

		// Unregistered in onDestroy(), just as reShowReceiver is registered in onResume() and
		// unregistered in onPause(); each pair must stay matched, because unregistering a receiver
		// that is not registered throws.
		IntentFilter iFilterFinish = new IntentFilter();
		iFilterFinish.addAction(Const.ACTION_FINISH);
		registerReceiver(finishReceiver, iFilterFinish);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(reShowReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter iFilterReShow = new IntentFilter();
		iFilterReShow.addAction(Const.ACTION_RE_SHOW);
		registerReceiver(reShowReceiver, iFilterReShow);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(finishReceiver);
	}

	private BroadcastReceiver reShowReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Const.ACTION_RE_SHOW)){
				aSwitch.setChecked(true);
				cbText.setChecked(intent.getBooleanExtra(Const.KEY_TEXT_VISIBLE, false));

				int alpha = intent.getIntExtra(Const.KEY_ALPHA, 5);
				seekBar.setProgress(alpha - 1);

				int size = intent.getIntExtra(Const.KEY_SIZE, 50);
				tvAlpha.setAlpha(1.0f);
				tvSize.setAlpha(1.0f);
				// Reverses the size formula with integer division, so 500 / (100 / 2) − 6 = 4. The
				// result matches only if the radio group height is the same as when the size was
				// sent.
				seekBarSize.setProgress((size / (rg.getHeight() / 2)) - 6);

				// Checks the first button whose text colour equals the value, which fires the
				// radio group listener and rebroadcasts that colour; if no button matches, the
				// selection is left unchanged.
				int color = intent.getIntExtra(Const.KEY_COLOR, 0x00000000);
				for (int i = 0; i < rg.getChildCount(); i++) {
					RadioButton rb = (RadioButton) rg.getChildAt(i);

					if (rb.getCurrentTextColor() == color) {
						rb.setChecked(true);
						break;
					}
				}
			}
		}
	};

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Const.ACTION_FINISH)){
				finish();
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// By the time the window has focus the layout has been measured, so getWidth() returns the
		// first radio button's real width rather than 0.
		if(hasFocus){
			SharedPreferences sp = getSharedPreferences(Const.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putFloat(Const.KEY_DEF_ICON_SIZE, rg.getChildAt(0).getWidth());
			editor.commit();

			Intent intent = new Intent();
			intent.setAction(Const.ACTION_SHOW);
			sendBroadcast(intent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// In dialog mode the activity closes as soon as its state is saved, for example when it
		// leaves the foreground.
		if(isDialog){
			finish();
		}
	}
}
