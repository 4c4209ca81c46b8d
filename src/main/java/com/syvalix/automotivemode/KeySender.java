/*
 * Sends one media key press off the main thread: doInBackground abandons audio focus with a null
 * listener, then dispatches the down event and then the up event passed to the constructor.
 */
package com.syvalix.automotivemode;

import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.KeyEvent;

/**
 * メディアキーのイベントを送信するタスク
 */
public class KeySender extends AsyncTask<Object, Object, Object> {
	private AudioManager am;
	private KeyEvent downEvent, upEvent;

	public KeySender(AudioManager am, KeyEvent dEvent, KeyEvent uEvent){
		this.am = am;
		this.downEvent = dEvent;
		this.upEvent = uEvent;
	}

	@Override
	protected Object doInBackground(Object... params) {
		am.abandonAudioFocus(null);
		am.dispatchMediaKeyEvent(downEvent);
		am.dispatchMediaKeyEvent(upEvent);
		return null;
	}
}
