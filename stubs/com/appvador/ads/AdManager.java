/*
 * Here the appId goes unused, load() always reports ready and showAd() never fails.
 */
package com.appvador.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the video ad service, which cannot be had here. load() reports the ad ready on the
 * main thread; showAd() puts a plain placeholder into the layout and reports its start and end.
 */
public class AdManager {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	public AdManager(Context context, String appId) {
		this.context = context;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void load() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onReadyToPlayAd();
			}
		});
	}

	public void showAd(ViewGroup layout) {
		TextView placeholder = new TextView(context);
		placeholder.setText("Ad");
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.YELLOW);
		layout.addView(placeholder);
		listener.onStartAd();
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCompletionAd();
			}
		});
	}
}
