/*
 * Background job that starts the HUD service only when the stored preferences show the conditions
 * accepted and the service switch on. It reads the same private preference file the settings
 * screens write, with the switch defaulting to on and acceptance to off. On Oreo and later it uses
 * startForegroundService, as the platform requires for services started from the background.
 */
package com.zennolix.mapsspeedlimits;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.JobIntentService;

public class ServiceJob extends JobIntentService
{
    @Override
    protected void onHandleWork(Intent intent)
    {
        Context context = getApplicationContext();

        SharedPreferences preferences = context.getSharedPreferences("com.zennolix.mapsspeedlimits", Context.MODE_PRIVATE);
        Boolean enabled = preferences.getBoolean("swService", true);
        Boolean skipaccept = preferences.getBoolean("skipaccept", false);
        if (skipaccept && enabled)
        {
            Intent serviceIntent = new Intent(context, HUD.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                context.startForegroundService(serviceIntent);
            }
            else
            {
                context.startService(serviceIntent);
            }
        }
    }
}
