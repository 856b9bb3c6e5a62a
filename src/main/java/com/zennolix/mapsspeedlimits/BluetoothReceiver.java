/*
 * Reacts to Bluetooth link broadcasts and adapter-state broadcasts when the saved mode is
 * Bluetooth-driven, starting and notifying the HUD overlay service. The first broadcast an
 * instance handles creates the device helper and loads the preferences. The stored mode is then
 * normalised, and anything but automaticbt is ignored. On a connect, the device is recorded in the
 * static table; if it is a chosen device, the service switch is on and permissions are granted,
 * HUD is started if needed and a connect broadcast follows. A disconnect, or Bluetooth turning
 * off, removes entries and notifies a running HUD.
 */
package com.zennolix.mapsspeedlimits;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Hashtable;

import app.settings.AppLogger;
import app.settings.BluetoothPreferences;

/// Broadcast receiver for Bluetooth events
public class BluetoothReceiver extends BroadcastReceiver {

    /// Hashtable with all Bluetooth devices that are in connected state
    public static Hashtable connectedDevices = new Hashtable();

    /**
     * Both stay null until the first onReceive of this instance, which fills them together.
     */
    private SharedPreferences prefs = null;
    private BluetoothPreferences helper = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (helper == null) {
            helper = new BluetoothPreferences(context);
            helper.loadDevices();

            // Load configuration
            prefs = context.getSharedPreferences(SpeedLimitHelper.packageName,Context.MODE_PRIVATE);
        }

        // Defaults to automaticapp. The values automatic and manual are mapped to automaticapp as
        // well, so for example a stored manual is ignored, and only an explicit automaticbt gets
        // past the check.
        String mode = prefs.getString("ddMode","automaticapp");

        if (mode.equals("automatic")) { mode = "automaticapp";}
        if (mode.equals("manual")) { mode = "automaticapp";}

        if (!mode.equals("automaticbt")) {
            AppLogger.log("BluetoothReceiver/onReceive", "Mode is " + mode + ", ignore");
            return;
        }

        switch (intent.getAction()) {
            // Receiver for device connections
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                BluetoothDevice connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                AppLogger.log("BluetoothReceiver/onReceive", "Device " + connectedDevice.getAddress() + " connects");

                // The device is recorded before the chosen-device, on/off and permission checks, so
                // the table stays current even when nothing is started. The int[]{1} value is only a
                // marker; just the key is used here.
                if (!connectedDevices.containsKey(connectedDevice.getAddress())) {
                    connectedDevices.put(connectedDevice.getAddress(), new int[]{1});
                }

                // Only devices marked as chosen in the helper's loaded list start the display,
                // though every device is still recorded above.
                if (!helper.isDeviceEnabled(connectedDevice.getAddress())) {
                    AppLogger.log("BluetoothReceiver/onReceive", "Device " + connectedDevice.getAddress() + " not enabled");
                    return;
                }

                if (!prefs.getBoolean("swService", true)) {
                    AppLogger.log("BluetoothReceiver/onReceive", "Maps speed limits disabled");
                    return;
                }

                if (!SpeedLimitHelper.isFullyAuthorized(context)) {
                    AppLogger.log("BluetoothReceiver/onReceive", "Not all permissions granted");
                    return;
                }

                // Start service if not running
                if (!HUD.running) {
                    Intent i = new Intent(context, HUD.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(i);
                    } else {
                        context.startService(i);
                    }
                }

                // Sent even when HUD was already running, so a running service also learns of the
                // connection.
                Intent maintenanceBroadcastIntent = new Intent();

                maintenanceBroadcastIntent.setAction("ACTION_MAPS_SPEED_LIMITS_BTCONNECT");
                maintenanceBroadcastIntent.setPackage("com.zennolix.mapsspeedlimits");

                // An ordered broadcast reaches matching receivers one at a time in priority order.
                // setPackage limits delivery to this app.
                context.sendOrderedBroadcast(maintenanceBroadcastIntent, null);

                break;

            // Receiver for device disconnections
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                BluetoothDevice disconnectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Removing an address that was never recorded does nothing.
                connectedDevices.remove(disconnectedDevice.getAddress());

                AppLogger.log("BluetoothReceiver/onReceive", "Device " + disconnectedDevice.getAddress() + " disconnects");

                // Stop service if applicable
                if (HUD.running) {
                    maintenanceBroadcastIntent = new Intent();

                    maintenanceBroadcastIntent.setAction("ACTION_MAPS_SPEED_LIMITS_BTDISCONNECT");
                    maintenanceBroadcastIntent.setPackage("com.zennolix.mapsspeedlimits");

                    context.sendOrderedBroadcast(maintenanceBroadcastIntent, null);
                }

                break;

            // Receiver for BT status (especially to see if it is switched off)
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra yields -1, which matches no case.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                // Only STATE_OFF is handled; turning on and intermediate states fall through
                // without effect.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Every link drops when the adapter turns off, so the whole table is
                        // emptied rather than entry by entry.
                        connectedDevices.clear();

                        AppLogger.log("BluetoothReceiver/onReceive", "Bluetooth turned off");

                        if (HUD.running) {
                            maintenanceBroadcastIntent = new Intent();

                            maintenanceBroadcastIntent.setAction("ACTION_MAPS_SPEED_LIMITS_BTOFF");
                            maintenanceBroadcastIntent.setPackage("com.zennolix.mapsspeedlimits");

                            context.sendOrderedBroadcast(maintenanceBroadcastIntent, null);
                        }
                        break;
                }
                break;
        }
    }
}
