/*
 * Starts MediaButtonService on any broadcast it receives, but only while the KEY_AUTO_MODE
 * preference is true; MainActivity's switch writes that preference, and it defaults to false.
 */
package com.syvalix.automotivemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = context.getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
		boolean isAutoMode = sp.getBoolean(Const.KEY_AUTO_MODE, false);

		if(isAutoMode){
			Intent serviceIntent =
					new Intent(context, MediaButtonService.class);
			context.startService(serviceIntent);
		}
	}
}
