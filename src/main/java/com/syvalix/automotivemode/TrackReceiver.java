/*
 * Copies every extra of whatever broadcast arrives, not only artist, album and track, onto a fresh
 * intent that carries the app's own track action.
 */
package com.syvalix.automotivemode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a music player's metadata broadcast, with its artist, album and track extras, on to
 * MediaButtonService as Const.ACTION_TRACK.
 */
public class TrackReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(Const.ACTION_TRACK).putExtras(intent));
	}
}
