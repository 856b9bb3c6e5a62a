/*
 * An accessibility service that watches which window comes to the front and, when the saved mode
 * is app-driven, shows or hides the HUD overlay for the foreground app. onServiceConnected
 * subscribes to window-state changes and loads the preferences and the list of enabled apps. Each
 * event is then checked against the mode, passed through isActivityComponent, the permission check
 * and the service switch, and matched against the enabled apps. A matching app starts HUD if
 * needed and gets a package broadcast; any other activity gets a stop broadcast.
 */
package com.zennolix.mapsspeedlimits;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import app.settings.AppLogger;
import app.settings.AppPreferences;

/// Android accessibility service
public class MSLAccessibilityService extends AccessibilityService {

    // Variables
    private ComponentName lastComponent;
    private PackageManager packageManager;
    private Boolean isActivity;
    private SharedPreferences prefs;
    private AppPreferences appPreferences;

    // Check whether a component looks like an activity, weed out system UI, widgets and dialogs by name
    private Boolean isActivityComponent(ComponentName componentName) {
        // The short form is package/class, with the class shortened to a leading dot when it lies
        // inside the package. For example, package com.example and class com.example.Main give
        // com.example/.Main, which passes.
        String flat = componentName.flattenToShortString();

        // Plain substring tests over the whole string. A class name containing Layout or $
        // anywhere, such as an inner class Main$1, is rejected, as is a string without a slash.
        if (!( flat.contains("/") && !flat.contains("com.android.systemui") &&
            !flat.contains("Layout") && !flat.contains(".widget") &&
            !flat.contains("android.material") && !flat.contains("android.inputmethodservice") &&
            !flat.contains("$") && !flat.contains("android.view") && (!flat.contains("android.app.dialog")))) {

            return false;
        } else {
            return true;
        }
    }

    /// Process accessibility events
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // prefs and appPreferences are set in onServiceConnected, which must run before events
        // arrive.
        String mode = prefs.getString("ddMode","automaticapp");

        // Same normalisation as in BluetoothReceiver: automatic and manual count as automaticapp,
        // the only mode handled here.
        if (mode.equals("automatic")) { mode = "automaticapp";}
        if (mode.equals("manual")) { mode = "automaticapp";}

        if (!mode.equals("automaticapp")) {
            return;
        }

        // Retries if the lookup failed when the service connected. If it is still null, the event
        // is skipped by the check below.
        if (packageManager == null) {
            try {
                packageManager = getPackageManager();
            } catch(Exception e) {
                packageManager = null;
            }
        }

        try {

            // Matches the only event type requested in onServiceConnected.
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                if (event.getPackageName() == null) {
                    return;
                }

                isActivity = Boolean.TRUE;

                if (packageManager != null) {
                    AppLogger.log("MSLAccessibilityService", event.getPackageName().toString());

                    // A null class name makes toString throw; the outer catch logs it and the
                    // event is dropped.
                    lastComponent = new ComponentName(event.getPackageName().toString(),
                            event.getClassName().toString());
                    isActivity = isActivityComponent(lastComponent);

                    AppLogger.log("MSLAccessibilityService", isActivity?"is activity":"is not activity");

                    if (isActivity) {
                        // Permissions and the switch are checked only after classification, so
                        // windows that are not activities never change the overlay.
                        if (!SpeedLimitHelper.isFullyAuthorized(getApplicationContext())) {
                            return;
                        }

                        if (!prefs.getBoolean("swService", true)) {
                            return;
                        }

                        AppLogger.log("MSLAccessibilityService", "Activity " + event.getPackageName().toString());

                        if (appPreferences.isAppEnabled(event.getPackageName().toString())) {
                            AppLogger.log("MSLAccessibilityService", "Show MSL with " + event.getPackageName().toString());

                            if (!HUD.running) {
                                Intent i = new Intent(this, HUD.class);
                                // Set before the start call, so it is already in place when HUD
                                // starts.
                                HUD.foregroundPackage = event.getPackageName().toString();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    startForegroundService(i);
                                } else {
                                    startService(i);
                                }
                            }

                            // Sent even if HUD was already running, so the service learns of every
                            // switch between enabled apps.
                            Intent maintenanceBroadcastIntent = new Intent();
                            maintenanceBroadcastIntent.putExtra("package", event.getPackageName().toString());

                            maintenanceBroadcastIntent.setAction("ACTION_MAPS_SPEED_LIMITS_PACKAGE");
                            maintenanceBroadcastIntent.setPackage("com.zennolix.mapsspeedlimits");

                            sendOrderedBroadcast(maintenanceBroadcastIntent, null);
                       } else {
                            AppLogger.log("MSLAccessibilityService", "Hide MSL with " + event.getPackageName().toString());

                            // Any activity not in the enabled list asks the overlay to stop,
                            // whether or not HUD is running.
                            Intent maintenanceBroadcastIntent = new Intent();

                            maintenanceBroadcastIntent.setAction("ACTION_MAPS_SPEED_LIMITS_STOP");
                            maintenanceBroadcastIntent.setPackage("com.zennolix.mapsspeedlimits");

                            sendOrderedBroadcast(maintenanceBroadcastIntent, null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in handling is logged and only this event is lost; the service keeps
            // receiving events.
            AppLogger.log("MSLAccessibilityService", "Exception " + e.getMessage());
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // notificationTimeout is the minimum interval in milliseconds between two delivered events
        // of the same type.
        info.notificationTimeout = 100;
        // Replaces the configuration the service was declared with at runtime.
        setServiceInfo(info);

        try {
            packageManager = getPackageManager();
        } catch(Exception e) {
            packageManager = null;
        }

        prefs = getSharedPreferences(SpeedLimitHelper.packageName,Context.MODE_PRIVATE);

        // The enabled apps are loaded once per connection and consulted on each event.
        appPreferences = new AppPreferences(this);
        appPreferences.loadApps();
    }
}
