package com.zennolix.mapsspeedlimits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.settings.AppLogger;

/// Broadcast receiver for the end of boot: hands on to ServiceJob, which starts the HUD if wanted
public class BootReceiver extends BroadcastReceiver {

    private static final int JOB_ID = 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            AppLogger.log("BootReceiver/onReceive", "Boot completed, enqueue ServiceJob");
            JobIntentService.enqueueWork(context, ServiceJob.class, JOB_ID, intent);
        }
    }
}
