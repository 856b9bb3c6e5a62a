/*
 * Keeps a speed limit sign drawn over other apps while the service lives, and refreshes it from
 * each GPS fix. onCreate sets everything up in one pass: the foreground notification, two
 * receivers, the tone generator, the overlay window, the shared SpeedLimitManager and GPS updates.
 * onDestroy releases each of these. Each fix goes through onLocationChanged, which asks the
 * manager for the limit and then updates the sign and the track log. Licence broadcasts switch
 * limitsShown, which decides whether fixes change the sign at all, and a delayed trialEnd hides
 * the whole overlay.
 */
package com.zennolix.mapsspeedlimits;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.AppLogger;
import app.settings.BluetoothPreferences;
import app.settings.NotificationChannels;

/**
 * Foreground service that draws the speed limit sign over other apps for the current GPS fix. It
 * runs from create to destroy; the accessibility service and the Bluetooth receiver tell it, through
 * app broadcasts, when it is no longer wanted.
 */
public class HUD extends Service implements LocationListener {

    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether the sign is up
     * without binding to the service.
     */
    public static boolean running = false;
    /**
     * Holds the last package named by an ACTION_MAPS_SPEED_LIMITS_PACKAGE broadcast. It is static,
     * so it outlives a service instance and is logged when the next one starts.
     */
    public static String foregroundPackage = "";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "hud";
    /**
     * Edge of the square sign in dp; showOverlay turns it into pixels for the sign, the number and
     * its padding.
     */
    private static final int SIGN_SIZE_DP = 80;

    private SharedPreferences prefs;
    private LocalBroadcastManager broadcaster;
    private SpeedLimitManager speedLimitManager;
    private LocationManager locationManager;
    private WindowManager windowManager;
    private ToneGenerator toneGenerator;
    /**
     * Posts to the main looper, where the receivers and views also run, so trialEnd can touch the
     * overlay directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private FrameLayout overlay;
    private SpeedSignView signView;
    private TextView speedView;

    /**
     * False from an invalid licence until a valid one arrives: the sign shows the trial countdown,
     * and once trialSeconds have passed it is hidden.
     */
    private boolean limitsShown = true;

    /**
     * Posted by setLicense for an invalid licence, and removed by a valid one or by onDestroy.
     * GONE hides the content but keeps the window, so a later valid licence can show it again.
     */
    private final Runnable trialEnd = new Runnable() {
        @Override
        public void run() {
            AppLogger.log("HUD/trial", "Trial over, no limits until a valid licence");
            overlay.setVisibility(View.GONE);
        }
    };

    /// Local broadcasts: licence results, licence check requests and the sound test
    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra does not equal "valid", so it counts as an invalid licence.
            if (action.equals("ACTION_MAPS_SPEED_LIMITS_LICENSE")) {
                setLicense("valid".equals(intent.getStringExtra("license")));
            } else if (action.equals("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK")) {
                // Only asks the manager to check again; the answer arrives later as
                // ACTION_MAPS_SPEED_LIMITS_LICENSE.
                speedLimitManager.resetLicense();
            } else if (action.equals("ACTION_MAPS_SPEED_LIMITS_TEST_SOUND")) {
                // Beeps once through the same tone generator that the speed alert uses.
                playAlert();
            }
        }
    };

    /// App broadcasts from MSLAccessibilityService and BluetoothReceiver
    private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppLogger.log("HUD/onReceive", action);
            if (action.equals("ACTION_MAPS_SPEED_LIMITS_PACKAGE")) {
                // An enabled app is in front: the sign stays up.
                foregroundPackage = intent.getStringExtra("package");
            } else if (action.equals("ACTION_MAPS_SPEED_LIMITS_STOP")) {
                // Stopping itself leads to onDestroy, which removes the overlay and every
                // listener.
                stopSelf();
            } else if (!new BluetoothPreferences(HUD.this).isBluetoothConnected()) {
                // BTCONNECT, BTDISCONNECT and BTOFF: the sign stays only while an enabled device
                // is connected.
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        AppLogger.log("HUD/onCreate", "start, package " + foregroundPackage);

        // Same preferences file that AppTestBase.prefs opens; swKeepScreenOn and swSpeedAlert are
        // read from it.
        prefs = getSharedPreferences(SpeedLimitHelper.packageName, Context.MODE_PRIVATE);
        // buildNotification supplies the ongoing notification that a foreground service must show.
        startForeground(NOTIFICATION_ID, buildNotification());

        broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter localFilter = new IntentFilter("ACTION_MAPS_SPEED_LIMITS_LICENSE");
        localFilter.addAction("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK");
        localFilter.addAction("ACTION_MAPS_SPEED_LIMITS_TEST_SOUND");
        broadcaster.registerReceiver(localReceiver, localFilter);

        IntentFilter appFilter = new IntentFilter("ACTION_MAPS_SPEED_LIMITS_PACKAGE");
        appFilter.addAction("ACTION_MAPS_SPEED_LIMITS_STOP");
        appFilter.addAction("ACTION_MAPS_SPEED_LIMITS_BTCONNECT");
        appFilter.addAction("ACTION_MAPS_SPEED_LIMITS_BTDISCONNECT");
        appFilter.addAction("ACTION_MAPS_SPEED_LIMITS_BTOFF");
        // From API 33 on, a receiver registered at run time takes an export flag.
        // RECEIVER_NOT_EXPORTED limits it to the app's own broadcasts and system broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(appReceiver, appFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(appReceiver, appFilter);
        }

        toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        // The overlay is built before location updates are requested, because onLocationChanged
        // writes to signView and speedView.
        showOverlay();

        // One manager is shared across the application; open here is matched by shutdown in
        // onDestroy.
        speedLimitManager = SpeedLimitManager.getInstance(getApplicationContext());
        speedLimitManager.open();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // Requests GPS fixes at most every 1000 ms with no minimum distance, so a standing car
            // still gets updates. Fixes are delivered on the main looper, because onCreate runs
            // there.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            // Without location permission the service still runs, but the sign never changes from
            // fixes.
            AppLogger.log("HUD/onCreate", "No location permission: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent itself
        // is not used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        AppLogger.log("HUD/onDestroy", "stop");
        locationManager.removeUpdates(this);
        // Without this, a pending trialEnd could run after the overlay has been removed from the
        // window manager.
        handler.removeCallbacks(trialEnd);
        broadcaster.unregisterReceiver(localReceiver);
        unregisterReceiver(appReceiver);
        windowManager.removeView(overlay);
        toneGenerator.release();
        speedLimitManager.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        // Notification channels exist only from API 26 (O) on. Creating a channel whose id already
        // exists makes no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(NotificationChannels.createChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.hudNotification))
                .setOngoing(true)
                .build();
    }

    /// The sign with the limit's number on it, as an overlay window in the top left corner
    private void showOverlay() {
        // Example: at a density of 2, 80 dp gives 160 px. The number is then about 53.3 px tall,
        // and on a square sign it is pushed down by 40 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SIGN_SIZE_DP, getResources().getDisplayMetrics());
        String shape = SpeedLimitHelper.getSignShape(this);

        signView = new SpeedSignView(this);
        signView.setWidthHeight(size);
        signView.setShape(shape);

        speedView = new TextView(this);
        speedView.setGravity(Gravity.CENTER);
        speedView.setTextColor(Color.BLACK);
        speedView.setTypeface(Typeface.DEFAULT_BOLD);
        speedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size / 3f);
        if (!shape.equals("round")) {
            // The square sign has "LIMIT" in its top part, so the number sits lower.
            speedView.setPadding(0, size / 4, 0, 0);
        }

        overlay = new FrameLayout(this);
        overlay.addView(signView);
        // The text view gets the full sign size and centres its number over the sign, which
        // FrameLayout draws beneath it.
        overlay.addView(speedView, new FrameLayout.LayoutParams(size, size));

        // The window wraps the sign and takes neither focus nor touches, so taps pass through to
        // the app below. Before API 26, TYPE_PHONE is used as the overlay type.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if (prefs.getBoolean("swKeepScreenOn", false)) {
            // The screen stays on for as long as the sign window is shown.
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlay, params);
    }

    private void setLicense(boolean valid) {
        AppLogger.log("HUD/setLicense", valid ? "valid" : "invalid");
        if (valid) {
            // A valid licence cancels any countdown still pending and makes a hidden overlay
            // visible again.
            handler.removeCallbacks(trialEnd);
            limitsShown = true;
            signView.setInactiveLicense(false);
            overlay.setVisibility(View.VISIBLE);
        } else if (limitsShown) {
            // The countdown runs once per invalid licence, not on every repeated answer.
            limitsShown = false;
            speedView.setText("");
            signView.setInactiveLicense(true);
            // trialSeconds times 1000L is computed as a long, so a large trial length cannot
            // overflow an int; for example, 600 seconds gives 600000 ms.
            handler.postDelayed(trialEnd, SpeedLimitHelper.trialSeconds * 1000L);
        }
    }

    private void playAlert() {
        // A 300 ms beep at full volume on the notification stream.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 300);
    }

    /**
     * A result with a speed shows its number, a road with no limit the unlimited sign, and a tile
     * still loading, a stale result or a failed lookup the sign with no number.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The manager is queried for every fix, even while limitsShown is false.
        SpeedLimitManager.SpeedResult result = speedLimitManager.getSpeedLimit(location.getLatitude(), location.getLongitude());
        // Kept as is and written to the track log when no licence lets the limits show.
        String shown = "no licence";
        if (limitsShown) {
            // A stale or failed result makes current false, so the text stays empty and unlimited
            // stays false, which leaves the blank sign.
            boolean current = !result.isFailed() && !result.stale;
            boolean unlimited = current && result.found && result.isUnlimited();
            shown = "";
            // Only this branch writes a number; every other case leaves the text empty.
            if (current && !result.found) {
                double speed = result.effectiveSpeed;
                if (SpeedLimitHelper.getSpeedUnit(this).equals("mph")) {
                    // Example: 50 km/h divided by 1.609344 is 31.07, which rounds to 31 mph.
                    speed = speed / 1.609344;
                }
                shown = String.valueOf(Math.round(speed));
                // Limits are in km/h, the fix's speed in m/s.
                if (prefs.getBoolean("swSpeedAlert", false) && location.getSpeed() * 3.6 > result.effectiveSpeed) {
                    // Example: a fix at 15 m/s is 54 km/h, above a limit of 50, so it beeps. It
                    // beeps again on every later fix while the speed stays above the limit.
                    playAlert();
                }
            }
            // The shape is set on every fix, so an unlimited sign turns back once a later result
            // is not unlimited.
            signView.setUnlimited(unlimited);
            speedView.setText(shown);
            if (unlimited) {
                // Changed only after the text view is set, so this word goes to the track log and
                // never onto the sign.
                shown = "unlimited";
            }
        }
        // Each fix ends as one track line: latitude,longitude, speed in m/s, then what the sign
        // showed ("no licence", empty, a number or "unlimited").
        AppLogger.track(location.getLatitude() + "," + location.getLongitude() + " " + location.getSpeed() + " m/s: " + shown);
    }

    /**
     * Status, enable and disable events are ignored; a disabled provider simply stops sending
     * fixes.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
