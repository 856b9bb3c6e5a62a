/*
 * Drives the two chooser dialogs of SettingsActivity: the launchable apps under prefApplications
 * and the paired Bluetooth devices under prefDevices. install adds packages to the package
 * manager, and adds a launcher activity only when asked. open clicks a settings entry and waits
 * for the dialog's list to load. rows maps each shown name to its checkbox, so the tests can tick
 * boxes and read back what was saved.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.settings.AppPreferences;

public class ChoosersTest extends AppTestBase {

    private void install(String pkg, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A package counts as launchable only with an activity that matches MAIN plus LAUNCHER.
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** Opens a settings entry's dialog and waits for its list to load in the background. */
    private AlertDialog open(String key, int list) throws InterruptedException {
        // Each call builds a new activity, so each open yields a new dialog, read back through
        // getLatestAlertDialog.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(activity, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Polls at most 100 times with 20 ms sleeps, about two seconds, while the list has no
        // adapter and the spinner is visible. Either change ends the wait. Idling the main looper
        // lets the background result post its update.
        for (int i = 0; i < 100 && ((ListView) dialog.findViewById(list)).getAdapter() == null
                && dialog.findViewById(R.id.pbLoading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    /** Each row's checkbox by the name the row shows, in list order. */
    private static Map<String, CheckBox> rows(AlertDialog dialog, int list, int name, int box) {
        ListAdapter adapter = ((ListView) dialog.findViewById(list)).getAdapter();
        // LinkedHashMap keeps list order, which the order assertion depends on.
        Map<String, CheckBox> rows = new LinkedHashMap<String, CheckBox>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh, with no view to reuse, and the tests click these boxes
            // directly.
            View row = adapter.getView(i, null, null);
            rows.put(((TextView) row.findViewById(name)).getText().toString(), (CheckBox) row.findViewById(box));
        }
        return rows;
    }

    @Test
    public void appChooserListsLaunchableAppsAndSavesTheCheckedOnes() throws Exception {
        authorize();
        install("com.example.nav", true);
        install("com.google.android.apps.maps", true);
        // Installed without a launcher activity, so this package must not appear in the list.
        install("com.example.service", false);

        Map<String, CheckBox> rows = rows(open("prefApplications", R.id.lvApplications),
                R.id.lvApplications, R.id.tvApplicationName, R.id.cbApplicationRun);

        String self = app.getString(R.string.app_name);
        // The non-launchable package is absent. This app appears, listed by its label, even though
        // the test did not install it.
        assertEquals(Arrays.asList("com.example.nav", "com.google.android.apps.maps", self), new ArrayList<String>(rows.keySet()));
        for (CheckBox box : rows.values()) {
            // Each row's icon sits in the same parent as its checkbox and must hold a drawable.
            assertNotNull(((ImageView) ((View) box.getParent()).findViewById(R.id.ivApplicationIcon)).getDrawable());
        }
        // This app and the maps app are ticked until a list is saved.
        assertFalse(rows.get("com.example.nav").isChecked());
        assertTrue(rows.get("com.google.android.apps.maps").isChecked());
        assertTrue(rows.get(self).isChecked());

        // The net result is nav ticked and maps unticked, while the click on this app is expected
        // not to remove it.
        rows.get("com.example.nav").performClick();
        rows.get("com.google.android.apps.maps").performClick();
        // Unticked, this app is still kept.
        rows.get(self).performClick();

        AppPreferences saved = new AppPreferences(app);
        saved.loadApps();
        assertTrue(saved.isAppEnabled("com.example.nav"));
        assertFalse(saved.isAppEnabled("com.google.android.apps.maps"));
        // Checked by package name, although its row was found by the app's label.
        assertTrue(saved.isAppEnabled("com.zennolix.mapsspeedlimits"));
    }

    @Test
    public void deviceChooserListsPairedDevicesOrSaysWhyNot() throws Exception {
        authorize();
        prefs().edit().putString("ddMode", "automaticbt").commit();
        // Each case below opens the dialog again, because the message is decided when the list
        // loads.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AlertDialog dialog = open("prefDevices", R.id.lvDevices);
        assertEquals(app.getString(R.string.bluetoothDevicesNoDevice), ((TextView) dialog.findViewById(R.id.tvError)).getText().toString());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        dialog = open("prefDevices", R.id.lvDevices);
        assertEquals(app.getString(R.string.bluetoothDevicesBluetoothDisabled), ((TextView) dialog.findViewById(R.id.tvError)).getText().toString());
        // In the disabled case, the negative button leads to the system Bluetooth settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        dialog = open("prefDevices", R.id.lvDevices);
        assertEquals(app.getString(R.string.bluetoothDevicesNoPairings), ((TextView) dialog.findViewById(R.id.tvError)).getText().toString());
        // With no bonded devices the list is hidden and only the message shows.
        assertEquals(View.GONE, dialog.findViewById(R.id.lvDevices).getVisibility());

        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        BluetoothDevice headset = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headset).setName("Headset");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(car, headset)));
        Map<String, CheckBox> rows = rows(open("prefDevices", R.id.lvDevices), R.id.lvDevices, R.id.tvDeviceName, R.id.cbDevice);
        // Compared as sets, because the bonded devices come from a HashSet with no fixed order.
        assertEquals(new HashSet<String>(Arrays.asList("Car", "Headset")), rows.keySet());
        assertFalse(rows.get("Car").isChecked());

        // Car on, Headset on, Car off leaves only the headset ticked, so its address is the whole
        // saved value.
        rows.get("Car").performClick();
        rows.get("Headset").performClick();
        rows.get("Car").performClick();
        assertEquals("66:77:88:99:AA:BB", prefs().getString("bluetoothconfig", ""));
    }
}
