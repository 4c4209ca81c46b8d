/*
 * Shows a draggable panel of media controls drawn over other apps through WindowManager, and keeps
 * it running as a foreground service with an ongoing notification. onCreate reads the saved
 * position, colour, opacity, size and text flag from SharedPreferences, inflates and adds the
 * panel, and wires its click and drag listeners; onDestroy removes it and writes the same values
 * back. A broadcast receiver applies track text and appearance changes sent from elsewhere in the
 * app, answers a show request with the current settings, and on charger unplug or plug pauses or
 * resumes playback and changes the screen-off timeout. setColor, setSize and setVisibility all
 * work on the inflated views and the shared flags, so they can only run after onCreate has
 * inflated the layout.
 */
package com.syvalix.automotivemode;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MediaButtonService extends Service {

    /**
     * Overlay window type passed to the LayoutParams built in onCreate; TYPE_PHONE windows are
     * drawn above ordinary app windows.
     */
    private static final int SCREEN_TYPE = LayoutParams.TYPE_PHONE;

    private static final String TAG = "MediaButtonService";

    private View view;
    private ImageButton ibPrevious, ibPause, ibPlay, ibNext, ibMedia, ibMenu;
    private TextView tvArtist, tvAlbum, tvTrack;
    private RelativeLayout textGroup;
    private LinearLayout mediaButtonGroup;

    private int cnt = 1;

    /**
     * Alpha channel, from 0 to 255, used only for the panel background colour; setAlpha fills it
     * from a 0 to 10 scale.
     */
    private int alpha = 255;

    private WindowManager wm;
    private LayoutParams params;

    /**
     * Set once a drag that began at the last ACTION_DOWN has moved more than defIconSize pixels on
     * either axis; every click handler checks it so that releasing a drag does not also press a
     * button.
     */
    private boolean isMove = false;

    private float touchX, touchY, oldX, oldY, moveX, moveY, currentX, currentY, startX, startY;

    private Point outPoint = new Point();

    /**
     * Whether the track text group is shown; it is saved in onDestroy and restored in onCreate.
     */
    private boolean isTextVisible = false;

    /**
     * True while the panel is expanded; tapping ibMedia collapses it down to that single icon.
     */
    private boolean isVisible = true;
    /**
     * Whether the row of media buttons is laid out at full size; tapping the text group toggles
     * it.
     */
    private boolean isMediaButtonVisible = true;

    /**
     * Panel width in pixels; setSize derives every other dimension from it.
     */
    private int size = 50;

    private int baseColor, darkColor, lightColor;

    /**
     * Read from preferences with a default of 72; it serves as the drag threshold and, doubled, as
     * the icon size while the panel is collapsed.
     */
    private float defIconSize = 0;

    /**
     * Counts menu taps: odd counts broadcast ACTION_FINISH and even counts open MainActivity.
     */
    private int menuCnt;

    private SharedPreferences sp;

    /**
     * BroadcastReceiver
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Const.ACTION_TRACK)) {
                tvArtist.setText(intent.getStringExtra(Const.KEY_ARTIST));
                tvAlbum.setText(intent.getStringExtra(Const.KEY_ALBUM));
                tvTrack.setText(intent.getStringExtra(Const.KEY_TRACK));
            }
            // If the intent has no colour extra, the current baseColor is kept and reapplied.
            if (intent.getAction().equals(Const.ACTION_COLOR)) {
                baseColor = intent.getIntExtra(Const.KEY_COLOR, baseColor);
                setColor(baseColor);
            }
            if (intent.getAction().equals(Const.ACTION_ALPHA)) {
                // A missing extra defaults to 10, the top of the 0 to 10 scale, which gives full
                // opacity (255 * 10 / 10 = 255).
                setAlpha(intent.getIntExtra(Const.KEY_ALPHA, 10));
            }
            if (intent.getAction().equals(Const.ACTION_SIZE)) {
                setSize(intent.getIntExtra(Const.KEY_SIZE, 240));
            }
            if (intent.getAction().equals(Const.ACTION_TEXT_VISIBLE)) {
                isTextVisible = intent.getBooleanExtra(Const.KEY_TEXT_VISIBLE, false);
                // When text is hidden the text group, the only control that toggles the button
                // row, is gone, so the row is forced back on to keep it reachable.
                if (!isTextVisible) isMediaButtonVisible = true;
                setTextVisible(isTextVisible);
                // setSize is called again so the button row's layout picks up the
                // isMediaButtonVisible value that was just changed.
                setSize(size);
            }
            if (intent.getAction().equals(Const.ACTION_SHOW)) {
                Intent reShowIntent = new Intent();
                reShowIntent.setAction(Const.ACTION_RE_SHOW);
                // Replies with the current settings; alpha is converted back to the 0 to 10 scale
                // with getAlpha.
                reShowIntent.putExtra(Const.KEY_ALPHA, getAlpha());
                reShowIntent.putExtra(Const.KEY_SIZE, size);
                reShowIntent.putExtra(Const.KEY_COLOR, baseColor);
                reShowIntent.putExtra(Const.KEY_TEXT_VISIBLE, isTextVisible);
                sendBroadcast(reShowIntent);
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                sp = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
                Editor editor = sp.edit();
                // Records whether music was playing at unplug, so that plugging in again resumes
                // playback only in that case.
                editor.putBoolean(Const.KEY_AUDIO_ACTIVE, am.isMusicActive());
                editor.commit();

                Intent homeIntent = new Intent(context, BlackActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(homeIntent);
                // The down and up events are both stamped with the current uptime and passed as a
                // pair to KeySender with the AudioManager.
                long downTime = SystemClock.uptimeMillis();
                long upTime = SystemClock.uptimeMillis();
                new KeySender((AudioManager) getSystemService(AUDIO_SERVICE),
                        new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0),
                        new KeyEvent(upTime, upTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0))
                        .execute();
            }
            if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                // The timeout is written from a separate thread that first sleeps for two seconds,
                // so the wait does not block the main thread the receiver runs on.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_MAX);
                    }
                }).start();

                sp = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
                // Play is sent only if the flag saved at the last unplug says music was active;
                // the default is false.
                if (sp.getBoolean(Const.KEY_AUDIO_ACTIVE, false)) {
                    long downTime = SystemClock.uptimeMillis();
                    long upTime = SystemClock.uptimeMillis();
                    new KeySender((AudioManager) getSystemService(AUDIO_SERVICE),
                            new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 0),
                            new KeyEvent(upTime, upTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY, 0))
                            .execute();
                }
            }
        }
    };

    /**
     * Click Listener
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores the click when the gesture was a drag. The key stays 0 for any view that is
            // not one of the four transport buttons, and then nothing is sent.
            if (!isMove) {
                int key = 0;
                switch (v.getId()) {
                    case R.id.ibPrevious:
                        key = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
                        break;
                    case R.id.ibPause:
                        key = KeyEvent.KEYCODE_MEDIA_PAUSE;
                        break;
                    case R.id.ibPlay:
                        key = KeyEvent.KEYCODE_MEDIA_PLAY;
                        break;
                    case R.id.ibNext:
                        key = KeyEvent.KEYCODE_MEDIA_NEXT;
                        break;
                    default:
                }
                if (key != 0) {
                    long downTime = SystemClock.uptimeMillis();
                    long upTime = SystemClock.uptimeMillis();
                    new KeySender((AudioManager) getSystemService(AUDIO_SERVICE),
                            new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, key, 0),
                            new KeyEvent(upTime, upTime, KeyEvent.ACTION_UP, key, 0))
                            .execute();
                }
            }
        }
    };

    /**
     * Scroll Listener
     */
    View.OnTouchListener ScrollListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Raw screen coordinates are used because the window itself moves during a drag, so
            // coordinates relative to the view would shift under the finger.
            touchX = event.getRawX();
            touchY = event.getRawY();
            wm.getDefaultDisplay().getSize(outPoint);

            // After a rotation the panel is reset to offset 0,0, because the saved offsets and
            // clamp bounds belong to the old orientation.
            if (orientation != display.getRotation()) {
                params.x = 0;
                params.y = 0;
                wm.updateViewLayout(view, params);
                orientation = display.getRotation();
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isMove = false;
                moveX = moveY = 0;
                oldX = touchX;
                oldY = touchY;
                startX = params.x;
                startY = params.y;
                // Only a pressed child is dimmed to half opacity as feedback; the root panel is
                // left as it is.
                if (v != view) v.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The delta since the previous event is added to the window offset; for example
                // oldX 100 and touchX 130 move params.x by 30.
                moveX = touchX - oldX;
                moveY = touchY - oldY;

                params.x += moveX;
                params.y += moveY;

                // The threshold is measured from the position at ACTION_DOWN, before clamping;
                // with defIconSize 72, a move of 73 pixels on either axis turns the gesture into a
                // drag.
                if (Math.abs(params.x - startX) > defIconSize
                        || Math.abs(params.y - startY) > defIconSize) {
                    isMove = true;
                }

                // Keeps the offsets within plus or minus half the display size; on a
                // 1080-pixel-wide display x stays between -540 and 540.
                if (params.x > outPoint.x / 2) {
                    params.x = outPoint.x / 2;
                } else if (params.x < -(outPoint.x / 2)) {
                    params.x = -(outPoint.x / 2);
                }
                if (params.y > outPoint.y / 2) {
                    params.y = outPoint.y / 2;
                } else if (params.y < -(outPoint.y / 2)) {
                    params.y = -(outPoint.y / 2);
                }

                // The reference point is updated on every move, so each delta is measured only
                // from the previous event.
                oldX = touchX;
                oldY = touchY;

                // The window moves only after the threshold is crossed, yet params keep
                // accumulating below it, so the first update applies the whole distance at once.
                if (isMove) {
                    wm.updateViewLayout(view, params);
                    v.setAlpha(1.0f);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1.0f);
            }
            // Returns false so the event still reaches the click listeners; returning true would
            // stop the buttons from receiving clicks.
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display size is needed here for the default Y offset; on a 1920-pixel-tall display
        // it is -480, a quarter of the height.
        wm.getDefaultDisplay().getSize(outPoint);

        sp = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);

        baseColor = sp.getInt(Const.KEY_COLOR, Color.parseColor("#2196F3"));
        alpha = sp.getInt(Const.KEY_ALPHA, 255);

        defIconSize = sp.getFloat(Const.KEY_DEF_ICON_SIZE, 72);
        // The cast applies to defIconSize before the multiplication, so the default size is 72 * 8
        // = 576 pixels.
        size = sp.getInt(Const.KEY_SIZE, (int) defIconSize * 8);

        isTextVisible = sp.getBoolean(Const.KEY_TEXT_VISIBLE, false);

        currentX = sp.getInt(Const.KEY_X, 0);
        currentY = sp.getInt(Const.KEY_Y, -outPoint.y / 4);

        int userTime = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_DEF);
        // Only a timeout that differs from the app's three constants is saved as the user's own,
        // so a value the app set itself never replaces it.
        if (userTime != Const.TIME_SCREEN_ON_MIN && userTime != Const.TIME_SCREEN_ON_MAX && userTime != Const.TIME_SCREEN_ON_DEF) {
            Editor editor = sp.edit();
            editor.putInt(Const.KEY_USER_TIME, userTime);
            editor.commit();
        }

        //BroadcastReceiverをフィルターと一緒に紐づけ
        IntentFilter filter = new IntentFilter();
        filter.addAction(Const.ACTION_TRACK);
        filter.addAction(Const.ACTION_COLOR);
        filter.addAction(Const.ACTION_ALPHA);
        filter.addAction(Const.ACTION_SIZE);
        filter.addAction(Const.ACTION_TEXT_VISIBLE);
        filter.addAction(Const.ACTION_SHOW);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(myReceiver, filter);

        //フローティングボタンの表示
        LayoutInflater li = LayoutInflater.from(this);

        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        display.getSize(outPoint);
        orientation = display.getRotation();

        // Not focusable and not touch-modal, so key input and touches outside the panel go to
        // whatever is underneath.
        params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                (int) currentX, (int) currentY,
                SCREEN_TYPE,
                LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                        | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        view = li.inflate(R.layout.media_buttons, null);
        tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        tvAlbum = (TextView) view.findViewById(R.id.tvAlbum);
        tvTrack = (TextView) view.findViewById(R.id.tvTrack);
        ibMedia = (ImageButton) view.findViewById(R.id.ibMedia);
        ibMenu = (ImageButton) view.findViewById(R.id.ibMenu);
        ibPrevious = (ImageButton) view.findViewById(R.id.ibPrevious);
        ibPause = (ImageButton) view.findViewById(R.id.ibPause);
        ibPlay = (ImageButton) view.findViewById(R.id.ibPlay);
        ibNext = (ImageButton) view.findViewById(R.id.ibNext);
        textGroup = (RelativeLayout) view.findViewById(R.id.textGroup);
        mediaButtonGroup = (LinearLayout) view.findViewById(R.id.mediaButtonGroup);

        wm.addView(view, params);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // This replaces the listener set just above. ScrollListener is also attached to every
        // child below, so a drag that starts on any button still moves the panel.
        view.setOnTouchListener(ScrollListener);
        ibPrevious.setOnClickListener(clickListener);
        ibPause.setOnClickListener(clickListener);
        ibPlay.setOnClickListener(clickListener);
        ibNext.setOnClickListener(clickListener);

        textGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMove) {
                    isMediaButtonVisible = !isMediaButtonVisible;
                    // setSize applies the toggled flag by resizing the button row.
                    setSize(size);
                }
            }
        });

        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMove) {
                    menuCnt++;
                    if (menuCnt % 2 == 0) {
                        Intent homeIntent = new Intent(getApplicationContext(), MainActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The current time is passed to MainActivity in the KEY_WHEN_CALL extra.
                        homeIntent.putExtra(Const.KEY_WHEN_CALL, System.currentTimeMillis());
                        getApplicationContext().startActivity(homeIntent);
                    } else {
                        Intent finishIntent = new Intent();
                        finishIntent.setAction(Const.ACTION_FINISH);
                        sendBroadcast(finishIntent);
                    }
                }
            }
        });
        ibMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isMove) {
                    isVisible = !isVisible;
                    setVisibility();
                }
            }
        });

        //ScrollListener
        textGroup.setOnTouchListener(ScrollListener);
        ibMedia.setOnTouchListener(ScrollListener);
        ibMenu.setOnTouchListener(ScrollListener);
        ibPrevious.setOnTouchListener(ScrollListener);
        ibPause.setOnTouchListener(ScrollListener);
        ibPlay.setOnTouchListener(ScrollListener);
        ibNext.setOnTouchListener(ScrollListener);

        // Colour, text visibility and size are applied only after every view field has been
        // assigned, because each method uses them.
        setColor();
        setTextVisible(isTextVisible);
        setSize(size);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(pendingIntent);
        builder.setTicker(getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.ic_stat_ic_action_car);
        builder.setContentTitle(getString(R.string.app_name));

        builder.setContentText(getString(R.string.in_automotive_mode));
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = builder.build();

        // The same id is used for notify and startForeground, so both refer to one notification.
        mNM.notify(R.string.app_name, notification);

        startForeground(R.string.app_name, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        thread = null;
        wm.removeView(view);
        unregisterReceiver(myReceiver);

        sp = getSharedPreferences(Const.PREFS_NAME, Context.MODE_PRIVATE);
        // The user's timeout is restored only if the current value is one the app sets or already
        // equals the user's; a value the user changed while the service ran is left alone.
        int userTime = sp.getInt(Const.KEY_USER_TIME, Const.TIME_SCREEN_ON_DEF);
        int time = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_DEF);
        if (time == Const.TIME_SCREEN_ON_DEF || time == Const.TIME_SCREEN_ON_MAX || time == Const.TIME_SCREEN_ON_MIN || time == userTime) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, userTime);
        }

        // Saves the state that onCreate reads back on the next start.
        Editor editor = sp.edit();
        editor.putInt(Const.KEY_X, params.x);
        editor.putInt(Const.KEY_Y, params.y);
        editor.putInt(Const.KEY_COLOR, baseColor);
        editor.putInt(Const.KEY_ALPHA, alpha);
        editor.putInt(Const.KEY_SIZE, size);
        editor.putBoolean(Const.KEY_TEXT_VISIBLE, isTextVisible);
        editor.commit();
    }

    /**
     * 色設定する
     */
    private void setColor() {
        setColor(baseColor);
    }

    /**
     * Derives a dark shade (saturation × 1.15, value × 0.7) and a light shade (saturation × 0.4,
     * value × 1.7) from the base colour, and rereads the HSV values before each so the two do not
     * build on each other.
     */
    private void setColor(int c) {
        float[] hsv = new float[3];
        Color.colorToHSV(c, hsv);

        Color.colorToHSV(c, hsv);
        hsv[1] *= 1.15f;
        hsv[2] *= 0.7f;
        darkColor = Color.HSVToColor(255, hsv);

        Color.colorToHSV(c, hsv);
        hsv[1] *= 0.4f;
        hsv[2] *= 1.7f;
        // The light shade is opaque for the icon tints and text shadows; only the background
        // version carries the user's alpha.
        int drawableLight = Color.HSVToColor(255, hsv);
        lightColor = Color.HSVToColor(alpha, hsv);

        // While the panel is collapsed its background stays transparent, so only the ibMedia icon
        // shows.
        view.setBackgroundColor(isVisible ? lightColor : Color.TRANSPARENT);

        ibMedia.setBackgroundColor(Color.TRANSPARENT);
        ibMenu.setBackgroundColor(Color.TRANSPARENT);
        ibPrevious.setBackgroundColor(darkColor);
        ibPause.setBackgroundColor(darkColor);
        ibPlay.setBackgroundColor(darkColor);
        ibNext.setBackgroundColor(darkColor);

        ibMenu.getDrawable().setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        ibMedia.getDrawable().setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);

        ibPrevious.getDrawable().setColorFilter(drawableLight, PorterDuff.Mode.SRC_IN);
        ibPause.getDrawable().setColorFilter(drawableLight, PorterDuff.Mode.SRC_IN);
        ibPlay.getDrawable().setColorFilter(drawableLight, PorterDuff.Mode.SRC_IN);
        ibNext.getDrawable().setColorFilter(drawableLight, PorterDuff.Mode.SRC_IN);

        tvArtist.setTextColor(darkColor);
        tvAlbum.setTextColor(darkColor);
        tvTrack.setTextColor(darkColor);

        // The shadow radius scales with the text size, so it stays in proportion after setSize.
        tvArtist.setShadowLayer(tvArtist.getTextSize() / 50, 0, 0, drawableLight);
        tvAlbum.setShadowLayer(tvAlbum.getTextSize() / 50, 0, 0, drawableLight);
        tvTrack.setShadowLayer(tvTrack.getTextSize() / 50, 0, 0, drawableLight);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver returns the most recent battery broadcast without listening
        // for new ones.
        Intent batteryStatus = getApplicationContext().registerReceiver(null, iFilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isDocked = false;

        isDocked = status == BatteryManager.BATTERY_PLUGGED_AC;
        isDocked = isDocked || status == BatteryManager.BATTERY_PLUGGED_USB;
        isDocked = isDocked || status == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        // Any of the three plug types counts as docked and raises the timeout to the maximum.
        // START_STICKY asks the system to restart the service if it is killed.
        if (isDocked) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Const.TIME_SCREEN_ON_MAX);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int orientation;
    private Display display;
    Thread thread;

    private void setVisibility() {
        ibMenu.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        textGroup.setVisibility(isTextVisible && isVisible ? View.VISIBLE : View.GONE);
        mediaButtonGroup.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        view.setBackgroundColor(isVisible ? lightColor : Color.TRANSPARENT);

        ibMedia.setAlpha(isVisible ? 1.0f : 1.0f);
        // When collapsed, ibMedia grows to twice defIconSize (144 pixels with the default of 72)
        // so it stays easy to tap; when expanded it matches the menu icon at size / 5.
        if (!isVisible)
            ibMedia.setLayoutParams(new LinearLayout.LayoutParams((int) defIconSize * 2, (int) defIconSize * 2));
        else
            ibMedia.setLayoutParams(new LinearLayout.LayoutParams(size / 5, size / 5));

        // Updates the window layout so it is measured again after children are shown or hidden.
        wm.updateViewLayout(view, params);
    }

    public void setAlpha(int alp) {
        // Maps the 0 to 10 scale to 0 to 255 with integer division; for example 7 gives 1785 / 10
        // = 178.
        alpha = 255 * alp / 10;
        setColor(baseColor);
    }

    public int getAlpha() {
        // Inverse of setAlpha, rounded: 178 / 25.5 is about 6.98, which rounds back to 7.
        return Math.round(alpha / 25.5f);
    }

    public void setSize(int s) {
        wm.getDefaultDisplay().getSize(outPoint);

        size = s;
        // For s = 576 the text group is 180 pixels tall with a minimum width of 288, and each text
        // line is capped at 576 pixels.
        textGroup.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, s * 10 / 32));
        textGroup.setMinimumWidth(s / 2);
        tvArtist.setMaxWidth(s);
        tvAlbum.setMaxWidth(s);
        tvTrack.setMaxWidth(s);
        if (isMediaButtonVisible) {
            // Zero by zero collapses the row while keeping it in the layout; 576 gives a 576 × 115
            // row.
            mediaButtonGroup.setLayoutParams(new LinearLayout.LayoutParams(s, s * 1 / 5));
        } else {
            mediaButtonGroup.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
        // The text size in pixels is s / 3.3 / 3.3, about 52.9 for s = 576.
        tvArtist.setTextSize(TypedValue.COMPLEX_UNIT_PX, (s / 3.3f) / 3.3f);
        tvAlbum.setTextSize(TypedValue.COMPLEX_UNIT_PX, (s / 3.3f) / 3.3f);
        tvTrack.setTextSize(TypedValue.COMPLEX_UNIT_PX, (s / 3.3f) / 3.3f);

        ibMenu.setLayoutParams(new LinearLayout.LayoutParams(size / 5, size / 5));
        // ibMedia is resized only while the menu icon is visible, that is, while the panel is
        // expanded, so the larger collapsed icon size is kept.
        if (ibMenu.getVisibility() == View.VISIBLE)
            ibMedia.setLayoutParams(new LinearLayout.LayoutParams(size / 5, size / 5));
    }

    private void setTextVisible(boolean b) {
        // The text is shown only if the panel is also expanded.
        if (b && isVisible) {
            textGroup.setVisibility(View.VISIBLE);
        } else {
            textGroup.setVisibility(View.GONE);
        }
    }
}
