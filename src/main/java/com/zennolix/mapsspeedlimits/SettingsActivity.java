/*
 * Main settings screen over the app's named private preference file, which also keeps the HUD
 * service in step with the user's choices. onCreate forces the service switch on and sends the
 * user to SetupActivity while authorization is incomplete. Otherwise it builds the preference
 * list, wires the clear-cache and test-sound buttons and registers a local receiver for license
 * messages. onResume starts the service, listens for preference edits and requests a license
 * check, and onPause stops the listening. The receiver updates the license entry from check
 * results and opens the subscriptions page or a purchase flow on request.
 */
package com.zennolix.mapsspeedlimits;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Pattern;

import app.settings.AppLogger;
import app.settings.LicenseChecker;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The receiver's own this is the receiver, so this reference to the activity is what the
     * purchase flow is given.
     */
    private PreferenceActivity activity;
    private SharedPreferences preferences;
    private Intent serviceIntent;

    private static final Pattern slashPattern = Pattern.compile("/");
    private LocalBroadcastManager broadcaster;
    private Boolean serviceEnabled;

    /**
     * Used until onCreate reads ddMode; the mode decides which device settings are enabled.
     */
    private String mode = "automaticapp";
    private String defaultSpeed = "100";

    /**
     * The application list is enabled only in automaticapp mode and the device list only in
     * automaticbt mode, so in any other mode, such as manual, both are disabled.
     */
    public void updateDeviceSettingsEnabled()
    {
        this.getPreferenceManager().findPreference("prefApplications").setEnabled(mode.equals("automaticapp"));
        this.getPreferenceManager().findPreference("prefDevices").setEnabled(mode.equals("automaticbt"));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;
        // This one broadcaster sends the test-sound and license-check requests and carries the
        // license messages to the receiver registered below.
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Defaults from the preferences layout are written into the named file only if they were
        // never set (readAgain false), and this happens before the file is read.
        PreferenceManager.setDefaultValues(this, SpeedLimitHelper.packageName, Context.MODE_PRIVATE, R.layout.preferences, false);
        preferences = getSharedPreferences(SpeedLimitHelper.packageName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The service switch is stored as on each time this screen is created, replacing any
        // stored off value; commit writes it before the checks below read it.
        editor.putBoolean("swService", true);
        editor.commit();

        // While setup is incomplete, everything below is skipped, including registering the
        // receiver, and this screen closes, so onResume does not open setup a second time.
        if(!SpeedLimitHelper.isFullyAuthorized(this))
        {
            startActivity(new Intent(this, SetupActivity.class));
            finish();
        }
        else
        {
            // start of actual settings activity
            getPreferenceManager().setSharedPreferencesName(SpeedLimitHelper.packageName);

            mode = preferences.getString("ddMode", "automaticapp");
            // A stored "automatic" counts as "automaticapp", as in onSharedPreferenceChanged.
            if(mode.equals("automatic")) mode = "automaticapp";
            this.addPreferencesFromResource(R.layout.preferences);
            // Looks the preferences up by key, so it can only run after
            // addPreferencesFromResource.
            updateDeviceSettingsEnabled();

            findPreference("btnClear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The toast appears only when clearCache reports success; returning false
                    // keeps the default click handling.
                    if (SpeedLimitManager.getInstance(getApplicationContext()).clearCache())
                    {
                        Toast.makeText(getApplicationContext(), R.string.clearDone, Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            });
            findPreference("btnTestSound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_MAPS_SPEED_LIMITS_TEST_SOUND");
                    broadcaster.sendBroadcast(intent);

                    return false;
                }
            });

            // Only these four actions reach the receiver; it ignores all other local broadcasts.
            IntentFilter intentFilter = new IntentFilter("ACTION_MAPS_SPEED_LIMITS_LICENSE");
            intentFilter.addAction("ACTION_MAPS_SPEED_LIMITS_INIT_LICENSE_CHECK");
            intentFilter.addAction("ACTION_MAPS_SPEED_LIMITS_START_PURCHASE");
            intentFilter.addAction("ACTION_MAPS_SPEED_LIMITS_SHOW_SUBSCRIPTIONS");
            broadcaster.registerReceiver(receiver, intentFilter);

            // The license entry stays disabled until a license result broadcast enables it again.
            Preference pref = findPreference("lpLicense");
            if (pref instanceof LicensePreference)
            {
                final LicensePreference preference = (LicensePreference)pref;
                preference.setEnabled(false);
            }

            serviceIntent = new Intent(this, HUD.class);
            serviceEnabled = preferences.getBoolean("swService", true);
            // Here the service is started only when it is not already running; onResume starts it
            // again whenever the switch is on.
            if (serviceEnabled && !HUD.running)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(serviceIntent);
                }
                else
                {
                    startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        broadcaster.unregisterReceiver(receiver);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause()
    {
        super.onPause();

        // appInForeground is true only while this screen is in the foreground.
        SpeedLimitHelper.appInForeground = false;
        // Preference edits made while the screen is hidden are not handled here; onResume
        // registers the listener again.
        getSharedPreferences(SpeedLimitHelper.packageName, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume()
    {
        super.onResume();

        // Returning here skips the service start, the listener registration and the license check
        // until setup is complete.
        if(!SpeedLimitHelper.isFullyAuthorized(this))
        {
            startActivity(new Intent(this, SetupActivity.class));
            return;
        }

        serviceIntent = new Intent(this, HUD.class);
        serviceEnabled = preferences.getBoolean("swService", true);
        if (serviceEnabled)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundService(serviceIntent);
            }
            else
            {
                startService(serviceIntent);
            }
        }

        // Registered on the same named file the preferences write to, so each edit on this screen
        // reaches onSharedPreferenceChanged.
        getSharedPreferences(SpeedLimitHelper.packageName, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
        SpeedLimitHelper.appInForeground = true;

        // Each return to the screen asks for a new license check; the receiver shows the outcome
        // when an ACTION_MAPS_SPEED_LIMITS_LICENSE broadcast arrives.
        Intent intent = new Intent();
        intent.setAction("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK");
        broadcaster.sendBroadcast(intent);
    }

   @Override
   @SuppressWarnings("deprecation")
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Changes to "applications" leave the service running.
        if (key.equals("applications")) return;

        AppLogger.log("SettingsActivity/onSharedPreferenceChanged", "Stop service");
        // Any other key stops the service first. It is started again below only when the switch is
        // on and either the mode is automaticbt or the key is a restart key. Example: changing
        // ddMode to manual stops the service and leaves it stopped.
        stopService(serviceIntent);

        // The field copy decides which device lists are enabled, so it is refreshed only when the
        // mode itself changed.
        if (key.equals("ddMode"))
        {
            mode = sharedPreferences.getString("ddMode", "automaticapp");
            if(mode.equals("automatic")) mode = "automaticapp";
            updateDeviceSettingsEnabled();
        }

        Boolean enabled = sharedPreferences.getBoolean("swService", true);

        // This local copy shadows the field and also turns manual into automaticapp, so only
        // automaticbt restarts the service for a key that is not a restart key.
        String mode = sharedPreferences.getString("ddMode", "automaticapp");
        if(mode.equals("automatic")) mode = "automaticapp";
        if(mode.equals("manual")) mode = "automaticapp";

        Boolean restart = false;

        // Toggling the service switch, keep-screen-on or speed alert asks for a restart; turning
        // swService off still leaves the service stopped, because enabled is then false.
        if (key.equals("swService") || key.equals("swKeepScreenOn") || key.equals("swSpeedAlert"))
        {
            restart = true;
        }

        if (enabled && (mode.equals("automaticbt") || restart))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // oreo or up
            {
                AppLogger.log("SettingsActivity/onSharedPreferenceChanged", "Start foreground service");
                startForegroundService(serviceIntent);
            }
            else // pre oreo
            {
                startService(serviceIntent);
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("ACTION_MAPS_SPEED_LIMITS_LICENSE"))
            {
                // The license extra selects the summary text; any value other than valid, invalid
                // or error gives an empty summary and is handled as invalid.
                String licenseState = intent.getStringExtra("license");
                String licenseText;
                if (licenseState.equals("valid"))
                {
                    licenseText = getResources().getString(R.string.licenseTextValid);
                }
                else if (licenseState.equals("invalid"))
                {
                    licenseText = getResources().getString(R.string.licenseTextInvalid);
                }
                else if (licenseState.equals("error"))
                {
                    licenseText = getResources().getString(R.string.licenseTextError);
                }
                else
                {
                    licenseText = "";
                    licenseState = "invalid";
                }
                Log.d("license", licenseText);
                Preference pref = findPreference("lpLicense");
                if (pref instanceof LicensePreference)
                {
                    final LicensePreference preference = (LicensePreference)pref;
                    preference.setSummary(licenseText);
                    preference.setState(licenseState);
                    preference.setEnabled(true);
                    // For an invalid license the dialog opens only when
                    // SpeedLimitHelper.shouldRefresh allows it.
                    if(licenseState.equals("invalid"))
                    {
                        if (SpeedLimitHelper.shouldRefresh())
                        {
                            Log.d("show", "show");
                            preference.showDialogIfNeeded();
                        }
                    }
                }
            }
            else if (intent.getAction().equals("ACTION_MAPS_SPEED_LIMITS_INIT_LICENSE_CHECK"))
            {
                // The entry is reset to its neutral description and disabled while the check runs,
                // and then the check itself is requested.
                Preference pref = findPreference("lpLicense");
                if (pref instanceof LicensePreference)
                {
                    final LicensePreference preference = (LicensePreference)pref;
                    preference.setSummary(getResources().getString(R.string.licenseDescription));
                    preference.setState("");
                    preference.setEnabled(false);
                }

                Intent intentExec = new Intent();
                intentExec.setAction("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK");
                broadcaster.sendBroadcast(intentExec);
            }
            else if (intent.getAction().equals("ACTION_MAPS_SPEED_LIMITS_SHOW_SUBSCRIPTIONS"))
            {
                // Opens the Play Store subscriptions page only inside the Play Store app; if that
                // app is missing, nothing happens.
                try
                {
                    Intent subscriptionsIntent = new Intent(Intent.ACTION_VIEW);
                    subscriptionsIntent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                    subscriptionsIntent.setPackage("com.android.vending");
                    startActivity(subscriptionsIntent);
                }
                catch (ActivityNotFoundException ex)
                {
                }
            }
            else if (intent.getAction().equals("ACTION_MAPS_SPEED_LIMITS_START_PURCHASE"))
            {
                // The purchase flow is given the activity reference kept in onCreate, because this
                // code runs inside the receiver.
                LicenseChecker licenseChecker = new LicenseChecker(getApplicationContext());
                licenseChecker.launchPurchaseFlow(activity);
            }
        }
    };
}
