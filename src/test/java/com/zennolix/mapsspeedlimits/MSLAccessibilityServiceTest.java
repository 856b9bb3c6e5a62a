/*
 * Tests how the accessibility service reacts to window changes: a window of an enabled app starts
 * HUD and announces the foreground package, an activity of another app stops HUD, and in the
 * Bluetooth mode events are ignored. Each event is a TYPE_WINDOW_STATE_CHANGED event carrying only
 * a package name and a class name.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class MSLAccessibilityServiceTest extends AppTestBase {

    private static AccessibilityEvent windowOf(String pkg, String cls) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        return event;
    }

    private MSLAccessibilityService connect() {
        MSLAccessibilityService service = Robolectric.setupService(MSLAccessibilityService.class);
        // Called by hand after setupService so the service runs its connect-time setup before it
        // gets any event.
        service.onServiceConnected();
        return service;
    }

    @Test
    public void anEnabledAppStartsTheHudAndAnotherAppsActivityStopsIt() {
        authorize();
        BillingClient.addPurchase(new Purchase("speedlimits399", "token"));
        MSLAccessibilityService service = connect();

        service.onAccessibilityEvent(windowOf("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HUD.class.getName(), start.getComponent().getClassName());
        // The foreground package is stored in a static field of HUD.
        assertEquals("com.google.android.apps.maps", HUD.foregroundPackage);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The package announcement is the last broadcast sent.
        assertEquals("ACTION_MAPS_SPEED_LIMITS_PACKAGE", sent.get(sent.size() - 1).getAction());

        // HUD is built from the start intent so that stopSelf is recorded on this instance.
        ServiceController<HUD> hud = Robolectric.buildService(HUD.class, start).create();
        shadowOf(Looper.getMainLooper()).idle();
        // A popup of another app is no activity, so the sign stays.
        service.onAccessibilityEvent(windowOf("com.example.other", "com.example.other.Main$Popup"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(hud.get()).isStoppedBySelf());

        service.onAccessibilityEvent(windowOf("com.example.other", "com.example.other.MainActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(hud.get()).isStoppedBySelf());
    }

    @Test
    public void inBluetoothModeItDoesNothing() {
        authorize();
        prefs().edit().putString("ddMode", "automaticbt").commit();
        MSLAccessibilityService service = connect();
        // Counted after connecting, so only broadcasts caused by the event would raise the count.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();

        service.onAccessibilityEvent(windowOf("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        // Neither a service start nor a broadcast follows from the maps window.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
    }
}
