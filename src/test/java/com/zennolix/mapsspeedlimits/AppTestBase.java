/*
 * Base class for the app's Robolectric tests. setUpHost clears static state through reset, creates
 * one TileServer and points AppConstants.SERVER_URL at it, and tearDownHost clears the state
 * again. authorize and prefs put the app into a ready-to-run state. listen records local
 * broadcasts into heard so that a test can check their order.
 */
package com.zennolix.mapsspeedlimits;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.settings.AppConstants;
import tileserver.TileServer;

/**
 * Plays the host's part around each test: what the app keeps in static fields lives on from one
 * test to the next in Robolectric, so it is cleared, and the tile downloader, whose loop spins
 * under Robolectric's clock, is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so the first test creates the server and later tests reuse it.
     */
    private static TileServer tileServer;

    protected Application app;

    /** Licence results and other local broadcast actions heard, in order, once listen is called. */
    protected final List<String> heard = new ArrayList<String>();

    protected void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Registered on the broadcast manager of this test's application. reset drops that manager
        // afterwards, so the receiver does not hear later tests.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String licence = intent.getStringExtra("license");
                // A broadcast with a "license" extra is recorded as that value, such as "valid";
                // any other broadcast is recorded as its action name.
                heard.add(licence != null ? licence : intent.getAction());
            }
        }, filter);
    }

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        reset();
        if (tileServer == null) {
            tileServer = new TileServer(0, new File("stubs/tileserver/roads.txt"));
        }
        // Set before every test, so tile URLs built from SERVER_URL reach the local server.
        AppConstants.SERVER_URL = tileServer.url();
    }

    @After
    public void tearDownHost() throws Exception {
        reset();
    }

    private static void reset() throws Exception {
        Field instance = SpeedLimitManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        SpeedLimitManager manager = (SpeedLimitManager) instance.get(null);
        if (manager != null) {
            // The manager is stopped before its reference is dropped, because an unreferenced
            // manager's downloader loop would keep running.
            manager.stop();
        }
        // Clearing the singleton field leaves nothing from this test's manager for the next test
        // to find.
        instance.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // LocalBroadcastManager keeps one static instance bound to the context it was first given.
        // Clearing it gives each test a fresh manager with no receivers from earlier tests.
        broadcasts.set(null, null);
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // Purchases, HUD's statics, the connected Bluetooth devices and lastCheckTime are static
        // as well, so each is set back to its starting value.
        BillingClient.clearPurchases();
        HUD.running = false;
        HUD.foregroundPackage = "";
        BluetoothReceiver.connectedDevices.clear();
        SpeedLimitHelper.lastCheckTime = 0;
    }

    /** Every setup step done: installed from the store, conditions accepted, services, permissions, GPS. */
    protected void authorize() {
        // The store's installer package is recorded as both the installing and the initiating
        // installer.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        prefs().edit().putBoolean("skipaccept", true).commit();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Enables the app's accessibility service by its flattened component name.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.zennolix.mapsspeedlimits/.MSLAccessibilityService");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.INTERNET);
        // GPS is enabled so that HUD's location request has a provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(SpeedLimitHelper.packageName, Context.MODE_PRIVATE);
    }
}
