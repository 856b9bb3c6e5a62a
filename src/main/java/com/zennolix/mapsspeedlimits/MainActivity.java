/*
 * The app's entry screen. It forces the service switch on, links one button to the settings screen
 * and another to a help dialog, and shows a subscribe dialog when a local license broadcast
 * reports an invalid license. On each resume it sends the user to SetupActivity if permissions are
 * missing. Otherwise it starts HUD when the switch is on and marks the app as being in the
 * foreground; onPause clears that flag. The receiver stays registered while the activity is
 * paused, so the license dialog can be triggered at any point in its lifetime.
 */
package com.zennolix.mapsspeedlimits;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.settings.LicenseChecker;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    private Button btnShow;
    private Button btnNotShown;
    private LocalBroadcastManager licenseManager;
    /**
     * Built on the first invalid-license broadcast and reused afterwards, so repeated broadcasts
     * reopen one dialog instead of creating new ones.
     */
    private AlertDialog invalidLicenseDialog;

    /**
     * The activity reference the anonymous listeners pass to launchPurchaseFlow.
     */
    private AppCompatActivity activity;

    /**
     * Registered in onCreate and unregistered in onDestroy through LocalBroadcastManager.
     */
    private BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_MAPS_SPEED_LIMITS_LICENSE")) {

                // Only the value invalid is acted on; any other state is ignored.
                String state = intent.getStringExtra("license");

                if (state.equals("invalid")) {
                    View licenseView = getLayoutInflater().inflate(R.layout.license, null);

                    TextView tvLicense = licenseView.findViewById(R.id.tvLicense);
                    tvLicense.setText(licenseView.getContext().getResources().getString(R.string.licenseDialogTextInvalid));

                    if (invalidLicenseDialog == null) {
                        invalidLicenseDialog = new AlertDialog.Builder(MainActivity.this)
                                .setView(licenseView)
                                .setCancelable(true).setNegativeButton(
                                        R.string.licenseDialogButtonDontSubscribe,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setPositiveButton(R.string.licenseDialogButtonSubscribe,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                LicenseChecker helper = new LicenseChecker(getApplicationContext());
                                                // The purchase flow needs the activity, not the
                                                // application context used to build the checker.
                                                helper.launchPurchaseFlow(activity);

                                                dialog.dismiss();
                                            }
                                        }).setTitle(null).create();
                    }
                    invalidLicenseDialog.show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        activity = this;

        prefs = getSharedPreferences(SpeedLimitHelper.packageName,Context.MODE_PRIVATE);
        // Every creation writes true, so the swService key, which the accessibility service,
        // BluetoothReceiver and onResume all read, is on after launch. commit writes
        // synchronously, before onResume reads it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("swService", true);
        editor.commit();

        // Open settings
        btnShow = findViewById(R.id.btnButton);
        btnShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            }
        });

        // Explain why the display may not be shown
        btnNotShown = findViewById(R.id.btnNotShown);
        btnNotShown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View helpView = getLayoutInflater().inflate(R.layout.notshownhelp, null);

                TextView textView = helpView.findViewById(R.id.tvHelp);
                // From Android 7 the mode argument is required; the single-argument form is used
                // only on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textView.setText(Html.fromHtml(getString(R.string.notvisibleexplanation), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    textView.setText(Html.fromHtml(getString(R.string.notvisibleexplanation)));
                }

                new AlertDialog.Builder(MainActivity.this)
                .setView(helpView)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .show();
            }
        });

        IntentFilter licenseFilter = new IntentFilter("ACTION_MAPS_SPEED_LIMITS_LICENSE");

        licenseManager = LocalBroadcastManager.getInstance(this);
        // LocalBroadcastManager delivers only broadcasts sent within this process, such as the
        // license broadcasts LicensePreference sends.
        licenseManager.registerReceiver(licenseReceiver, licenseFilter);
     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        licenseManager.unregisterReceiver(licenseReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // appInForeground is true only while this activity is resumed and fully authorized.
        SpeedLimitHelper.appInForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Request required permissions at every launch if not already granted
        if (!SpeedLimitHelper.isFullyAuthorized(this)) {
            Intent i = new Intent(this, SetupActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the current task, so Back from setup does
            // not return here. The return skips starting HUD and setting the foreground flag.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(i);
            return;
        }

        // Defaults to true, matching the value onCreate writes.
        if (prefs.getBoolean("swService", true)) {
            if (!HUD.running) {
                Intent i = new Intent(this, HUD.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(i);
                } else {
                    this.startService(i);
                }
            }
        }
        SpeedLimitHelper.appInForeground = true;
    }
}
