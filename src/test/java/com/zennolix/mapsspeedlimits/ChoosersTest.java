package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ChoosersTest extends AppTestBase {

    private void install(String pkg, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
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
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(activity, key);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && ((ListView) dialog.findViewById(list)).getAdapter() == null
                && dialog.findViewById(R.id.pbLoading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return dialog;
    }

    /** The name in each row, and its checkbox after clicking the first row's. */
    private static List<String> rows(AlertDialog dialog, int list, int name, int box) {
        ListAdapter adapter = ((ListView) dialog.findViewById(list)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            rows.add(((TextView) row.findViewById(name)).getText().toString());
            if (i == 0) {
                ((CheckBox) row.findViewById(box)).performClick();
            }
        }
        return rows;
    }

    @Test
    public void appChooserListsLaunchableAppsAndSavesTheCheckedOnes() throws Exception {
        authorize();
        install("com.example.nav", true);
        install("com.example.service", false);

        AlertDialog dialog = open("prefApplications", R.id.lvApplications);

        assertEquals(Arrays.asList("com.example.nav", app.getString(R.string.app_name)),
                rows(dialog, R.id.lvApplications, R.id.tvApplicationName, R.id.cbApplicationRun));
        String saved = prefs().getString("applications", "");
        assertTrue(saved, Arrays.asList(saved.split("\\|")).containsAll(Arrays.asList("com.example.nav", "com.zennolix.mapsspeedlimits")));
    }

    @Test
    public void deviceChooserListsPairedDevicesOrSaysWhyNot() throws Exception {
        authorize();
        prefs().edit().putString("ddMode", "automaticbt").commit();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        AlertDialog dialog = open("prefDevices", R.id.lvDevices);
        assertEquals(app.getString(R.string.bluetoothDevicesBluetoothDisabled), ((TextView) dialog.findViewById(R.id.tvError)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        dialog = open("prefDevices", R.id.lvDevices);
        assertEquals(app.getString(R.string.bluetoothDevicesNoPairings), ((TextView) dialog.findViewById(R.id.tvError)).getText().toString());

        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(car)));
        dialog = open("prefDevices", R.id.lvDevices);
        assertEquals(Arrays.asList("Car"), rows(dialog, R.id.lvDevices, R.id.tvDeviceName, R.id.cbDevice));
        assertEquals("00:11:22:33:44:55", prefs().getString("bluetoothconfig", ""));
    }
}
