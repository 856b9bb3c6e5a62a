/*
 * Checks that BluetoothReceiver starts HUD only for a device listed in bluetoothconfig while in
 * automaticbt mode. It also checks that HUD stops itself once no enabled device is connected or
 * the adapter turns off. send delivers a system broadcast, and hud creates the recorded service so
 * that its receivers exist.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class BluetoothReceiverTest extends AppTestBase {
    private static final String CAR = "00:11:22:33:44:55";
    private static final String PHONE = "66:77:88:99:AA:BB";

    private void send(String action, String address) {
        Intent intent = new Intent(action);
        if (address != null) {
            // The device object comes from the default adapter by address, in the form the extra
            // carries it.
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        // Every broadcast carries STATE_OFF, so the adapter state change sent below reports
        // Bluetooth turned off.
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the registered receivers before send
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<HUD> hud() {
        // Only create runs, and that is where HUD registers its receivers; a recorded startService
        // does not create the service by itself.
        ServiceController<HUD> hud = Robolectric.buildService(HUD.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        return hud;
    }

    @Test
    public void theHudStaysOnlyWhileAnEnabledDeviceIsConnected() {
        authorize();
        BillingClient.addPurchase(new Purchase("speedlimits399", "token"));
        prefs().edit().putString("ddMode", "automaticbt").putString("bluetoothconfig", CAR).commit();

        // A device that is not enabled starts nothing.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, PHONE);
        assertNull(shadowOf(app).getNextStartedService());

        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertEquals(HUD.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ServiceController<HUD> hud = hud();
        // A second device connecting while the car is still connected must leave the sign up.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, PHONE);
        assertFalse(shadowOf(hud.get()).isStoppedBySelf());
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertTrue(shadowOf(hud.get()).isStoppedBySelf());
        hud.destroy();

        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        hud = hud();
        // With no address there is no device extra; only the state extra is sent.
        send(BluetoothAdapter.ACTION_STATE_CHANGED, null);
        assertTrue(shadowOf(hud.get()).isStoppedBySelf());
        // Turning the adapter off also forgets every connected device.
        assertTrue(BluetoothReceiver.connectedDevices.isEmpty());
    }

    @Test
    public void inAppModeItStartsNothing() {
        authorize();
        prefs().edit().putString("bluetoothconfig", CAR).commit();

        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);

        // Without ddMode set to automaticbt, even the enabled device starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
