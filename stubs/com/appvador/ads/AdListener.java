/*
 * Callbacks that BlackActivity receives.
 */
package com.appvador.ads;

/**
 * Stand-in for the video ad service's listener, which cannot be had here: the callbacks that
 * BlackActivity implements.
 */
public interface AdListener {
	void onReadyToPlayAd();

	void onStartAd();

	void onCompletionAd();

	void onFailedToPlayAd(ErrorCode errorCode);

	void onReplayAd();

	void onClickAd();

	void onUnmuteAd();

	void onMuteAd();

	void onCloseAd();

	void onPlayingAd();
}
