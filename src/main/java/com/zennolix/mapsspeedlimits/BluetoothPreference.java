/*
 * Shows the Bluetooth devices paired with the phone in a dialog, or a message saying why none can
 * be listed. After caching its views, onBindDialogView picks one of three outcomes. With no
 * adapter it shows a no-device message, and with Bluetooth off it shows a disabled message.
 * Otherwise BondedDevicesTask reads the bonded devices in the background and either fills the list
 * or shows a no-pairings message. Besides OK, the dialog offers a button that opens the system
 * Bluetooth settings.
 */
package com.zennolix.mapsspeedlimits;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.settings.BluetoothDeviceAdapter;

// Dialog preference which lists all paired Bluetooth devices
public class BluetoothPreference extends DialogPreference {

    // Attributes
    private PackageManager packageManager = null;
    private List devices = null;
    private BluetoothDeviceAdapter adapter = null;
    private Context context = null;
    private ListView deviceList = null;
    private TextView errorView = null;
    private ProgressBar progressBar = null;
    private BluetoothAdapter bluetoothAdapter = null;


    /// Get bonded Bluetooth devices
    private class BondedDevicesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written in doInBackground and read in onPostExecute. Each bind creates a new task, so it
         * always starts out false.
         */
        private boolean noPairings = false;

        protected Void doInBackground(final Void... unused) {
            // The field comes from the constructor and is null on a device without Bluetooth.
            if (bluetoothAdapter == null) {return null;}

            // Get devices paired to smartphone
            Set pairedDevices = bluetoothAdapter.getBondedDevices();

            // A null or empty set shows the no-pairings message. Otherwise the set is copied into
            // a list, because the adapter needs indexed access.
            if (pairedDevices == null || pairedDevices.isEmpty()) {
                noPairings = true;
            } else {
                adapter = new BluetoothDeviceAdapter(context, R.layout.btdevices_row,
                        new ArrayList(pairedDevices));
            }

            return null;
        }

        /// Display results (paired devices)
        protected void onPostExecute(Void unused) {
            progressBar.setVisibility(View.GONE);

            // Exactly one of the error text and the device list ends up visible, as in the
            // synchronous branches of onBindDialogView.
            if (noPairings) {
                errorView.setText(R.string.bluetoothDevicesNoPairings);
                errorView.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
            } else {
                errorView.setVisibility(View.GONE);
                deviceList.setVisibility(View.VISIBLE);
                deviceList.setAdapter(adapter);
            }

            super.onPostExecute(unused);
        }

        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /// Constructor
    public BluetoothPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // getDefaultAdapter returns null when the hardware has no Bluetooth.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setDialogLayoutResource(R.layout.btdevices);
    }

    /// Show Bluetooth devices dialog
    @Override
    protected void onBindDialogView(View view) {
        progressBar = view.findViewById(R.id.pbLoading);

        context = view.getContext();

        packageManager = context.getPackageManager();

        deviceList = view.findViewById(R.id.lvDevices);
        errorView = view.findViewById(R.id.tvError);

        // Inside this method the local name adapter hides the adapter field, which holds the list
        // adapter and not the Bluetooth adapter.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            errorView.setText(R.string.bluetoothDevicesNoDevice);
            errorView.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.GONE);
        } else {
            if (adapter.isEnabled()) {
                // Get paired devices asynchronously
                AsyncTask<Void, Void, Void> task = new BondedDevicesTask();
                // Only reached when Bluetooth is on. execute uses the default serial executor.
                task.execute();
            } else {
                errorView.setText(R.string.bluetoothDevicesBluetoothDisabled);
                errorView.setVisibility(View.VISIBLE);
                deviceList.setVisibility(View.GONE);
            }
        }

        super.onBindDialogView(view);
    }

    /// Create dialog with "OK" and link to Bluetooth settings
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The negative button opens the system Bluetooth settings instead of cancelling. context
        // is the field set in onBindDialogView, which runs before any button can be pressed.
        builder.setCancelable(true)
               .setNegativeButton(
                R.string.bluetoothDevicesOpenSettings,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent bluetoothIntent = new Intent();
                        bluetoothIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        context.startActivity(bluetoothIntent);
                    }
                }
            ).setPositiveButton(R.string.ok,null);

        // Clears the title DialogPreference applied before this hook, so the dialog shows only the
        // layout.
        builder.setTitle(null);

        super.onPrepareDialogBuilder(builder);
    }
}
