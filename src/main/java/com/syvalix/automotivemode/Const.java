/*
 * Shared constants: the preference file name, screen-off timeouts in milliseconds that are written
 * to the system setting, keys used both in SharedPreferences and as intent extras, and broadcast
 * actions built by appending a suffix to MY_PACKAGE_NAME.
 */
package com.syvalix.automotivemode;

/**
 * 定数群
 */
public class Const {
	public static final String MY_PACKAGE_NAME = "com.taka84104.automotivemode";
	public static final String PREFS_NAME = "prefs";
	/**
	 * These timeouts are not final, so they could change at run time; BlackActivity compares the
	 * saved timeout with each of them by value.
	 */
	public static int TIME_SCREEN_ON_DEF = 180023;
	/**
	 * 12 × 3,600,000 + 23 = 43,200,023 ms.
	 */
	public static int TIME_SCREEN_ON_MAX = 3600000 * 12 + 23;
	public static int TIME_SCREEN_ON_MIN = 5023;
	public static int TIME_SCREEN_ON_AD = 20023;

	public static final String KEY_AUDIO_ACTIVE = "isAudioActive";
	public static final String KEY_AUTO_MODE = "isAutoMode";
	public static final String KEY_DEF_ICON_SIZE = "defIconSize";
	public static final String KEY_USER_TIME = "user_time";
	public static final String KEY_CONFIRM = "confirm";
	public static final String KEY_X = "x";
	public static final String KEY_Y = "y";
	public static final String KEY_TEXT_VISIBLE = "isTextVisible";
	public static final String KEY_TRACK = "track";
	public static final String KEY_ARTIST = "artist";
	public static final String KEY_ALBUM = "album";
	public static final String KEY_ALPHA = "alpha";
	public static final String KEY_SIZE = "size";
	public static final String KEY_COLOR = "color";
	public static final String KEY_WHEN_CALL = "whenCall";

	public static final String ACTION_FINISH = MY_PACKAGE_NAME + ".finish";
	public static final String ACTION_SHOW = MY_PACKAGE_NAME + ".show";
	public static final String ACTION_RE_SHOW = MY_PACKAGE_NAME + ".re_show";
	public static final String ACTION_TRACK = MY_PACKAGE_NAME + ".track";
	public static final String ACTION_TEXT_VISIBLE = MY_PACKAGE_NAME + ".isTextVisible";
	public static final String ACTION_ALPHA = MY_PACKAGE_NAME + ".alpha";
	public static final String ACTION_COLOR = MY_PACKAGE_NAME + ".color";
	public static final String ACTION_SIZE = MY_PACKAGE_NAME + ".size";
}
