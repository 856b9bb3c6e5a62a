/*
 * Robolectric tests of the HUD overlay service, driven as a set-up phone would drive it. startHud
 * authorizes, optionally adds a paid purchase, lets MainActivity start the service, runs HUD with
 * that same start intent and then finds the overlay among the window manager's views. The overlay
 * field it sets is the shared state that sign() and number() read, so startHud must run before
 * either of them. fix feeds one GPS location a simulated second after the last one, and
 * awaitNumber repeats fixes until a background tile download has filled the sign.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import app.settings.AppLogger;

public class HUDTest extends AppTestBase {
    /**
     * Set only by startHud; if no added window holds a SpeedSignView it stays null and sign() or
     * number() throw NullPointerException.
     */
    private FrameLayout overlay;

    /** Starts the HUD as MainActivity does on a set-up phone. */
    private void startHud(boolean paid) {
        authorize();
        if (paid) {
            // The purchase is stored before the activity and the service are built, so it is in
            // place for any licence check they run.
            BillingClient.addPurchase(new Purchase("speedlimits399", "token"));
        }
        Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the intent MainActivity started, so HUD gets the same action and extras; this is
        // null if MainActivity started no service.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(HUD.class, start).create().startCommand(0, 1);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // If several windows match, the last one found wins.
        for (View view : windows.getViews()) {
            if (view instanceof FrameLayout && ((FrameLayout) view).getChildAt(0) instanceof SpeedSignView) {
                overlay = (FrameLayout) view;
            }
        }
    }

    private SpeedSignView sign() {
        return (SpeedSignView) overlay.getChildAt(0);
    }

    private String number() {
        // The number sits in the overlay's second child; an empty string means no limit is shown.
        return ((TextView) overlay.getChildAt(1)).getText().toString();
    }

    private void fix(double lat, double lon, float metresPerSecond) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(metresPerSecond);
        location.setTime(System.currentTimeMillis());
        // Fixes come a second apart, as the HUD asks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The elapsed time is read after the clock has moved, so each fix is stamped one second
        // later than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the location callback and whatever HUD posts from it to the main looper, so the
        // sign is up to date when fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fixes at one place until the sign shows a number, while the tile is downloaded. */
    private void awaitNumber(double lat, double lon) throws InterruptedException {
        // Idling runs only the main looper, so the real sleep gives the download thread time; at
        // most 200 rounds is about 10 s of wall time and 200 simulated seconds.
        for (int i = 0; i < 200 && number().isEmpty(); i++) {
            Thread.sleep(50);
            fix(lat, lon, 0);
        }
    }

    @Test
    public void showsTheLimitOfTheRoadUnderEachFix() throws Exception {
        startHud(true);
        assertTrue(HUD.running);
        // Without a US network the sign keeps the round shape.
        assertEquals("round", sign().shape);

        // Between roads: no number while the tile loads, then the unlimited sign.
        fix(52.3705, 4.8925, 0);
        assertFalse(sign().unlimited);
        assertEquals("", number());
        // Same polling as awaitNumber, but it waits on the unlimited flag, because the number
        // stays empty between roads.
        for (int i = 0; i < 200 && !sign().unlimited; i++) {
            Thread.sleep(50);
            fix(52.3705, 4.8925, 0);
        }
        assertTrue(sign().unlimited);

        // Only the longitude changes: 4.8900 lies on the 50 road of the stored tile and 4.8800 on
        // the 100 road.
        fix(52.3705, 4.8900, 0);
        assertEquals("50", number());
        assertFalse(sign().unlimited);
        fix(52.3705, 4.8800, 0);
        assertEquals("100", number());

        AppLogger.saveTrackLog(app);
        String track = new String(Files.readAllBytes(new File(app.getFilesDir(), "tracklog.txt").toPath()));
        // A track line reads "lat,lon speed m/s: limit", and 4.8800 prints as 4.88 because
        // Double.toString drops trailing zeros.
        assertTrue(track, track.contains("52.3705,4.88 0.0 m/s: 100"));
    }

    @Test
    public void offTheRoadTheLastLimitIsKeptForThreeFixesThenCleared() throws Exception {
        startHud(true);
        awaitNumber(52.3705, 4.8900);

        // Three fixes off the road still show the last limit of 50; the fourth clears it.
        for (int i = 0; i < 3; i++) {
            fix(52.3705, 4.8925, 0);
        }
        assertEquals("50", number());
        fix(52.3705, 4.8925, 0);
        assertEquals("", number());
        // A cleared sign is not the unlimited sign; both have an empty number.
        assertFalse(sign().unlimited);
    }

    @Test
    public void aUsNetworkGetsASquareSignInMphKeptOnScreen() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        prefs().edit().putBoolean("swKeepScreenOn", true).commit();
        startHud(true);

        awaitNumber(52.3705, 4.8900);

        assertEquals("square", sign().shape);
        // The 50 km/h road in mph: 50 / 1.609 ≈ 31.07, shown as 31.
        assertEquals("31", number());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void speedAlertSoundsOnlyAboveTheLimit() throws Exception {
        prefs().edit().putBoolean("swSpeedAlert", true).commit();
        startHud(true);
        awaitNumber(52.3705, 4.8900);
        int played = ShadowToneGenerator.getPlayedTones().size();

        // 20 m/s × 3.6 = 72 km/h is above 50, so exactly one tone is added; 10 m/s × 3.6 = 36 km/h
        // adds none.
        fix(52.3705, 4.8900, 20);  // 72 km/h
        assertEquals(played + 1, ShadowToneGenerator.getPlayedTones().size());
        fix(52.3705, 4.8900, 10);  // 36 km/h
        assertEquals(played + 1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void invalidLicenceCountsDownThenShowsNoLimitUntilAValidOne() throws Exception {
        // Under Robolectric an idle runs animations, and the clock with them, to their end, and the
        // downloader's loop runs the clock on: the tile is stored first, the HUD's downloader held
        // back and animations given no time, so the countdown runs on the clock the test moves.
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();
        // Filling the tile through the manager first means HUD can answer from storage while its
        // own downloader never runs.
        SpeedLimitManagerTest.awaitSpeed(manager, 52.3705, 4.8900);
        manager.stop();
        // Every AsyncTask handed to the executor is dropped unrun.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ValueAnimator.setDurationScale(0);
        try {
            startHud(false);

            assertTrue(sign().inactiveLicense);
            assertEquals(View.VISIBLE, overlay.getVisibility());
            // One second past the trial length hides the whole overlay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SpeedLimitHelper.trialSeconds + 1));
            assertEquals(View.GONE, overlay.getVisibility());
            fix(52.3705, 4.8900, 0);
            // While the licence is invalid, even a fix on the 50 road shows no number.
            assertEquals("", number());

            BillingClient.addPurchase(new Purchase("speedlimits399", "token"));
            // The check request makes the licence be checked again, and this time it finds the new
            // purchase.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK"));
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertFalse(sign().inactiveLicense);
            fix(52.3705, 4.8900, 0);
            assertEquals("50", number());
        } finally {
            // The duration scale is a static setting, so it is restored even when an assertion
            // fails, to keep it out of later tests.
            ValueAnimator.setDurationScale(1);
        }
    }
}
