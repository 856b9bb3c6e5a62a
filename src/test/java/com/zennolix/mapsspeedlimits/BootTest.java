/*
 * Tests that the end of boot reaches ServiceJob through the job scheduler. It also tests that the
 * job starts HUD only when the conditions are accepted and swService is not off. boot sends the
 * broadcast, checks the pending job and runs its work directly.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BootTest extends AppTestBase {

    /** Sends the end of boot, then runs the job it enqueued as the job scheduler would. */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // enqueueWork leaves a job with the scheduler instead of running the work, so the first
        // pending job must belong to ServiceJob.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(ServiceJob.class.getName(), job.getService().getClassName());
        // The work runs on the test thread with a fresh boot intent. The result is null when the
        // job started nothing.
        Robolectric.setupService(ServiceJob.class).onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheHudOnceConditionsAreAcceptedAndTheSwitchIsOn() {
        // swService is not set here, so this test also relies on an unset switch counting as on.
        prefs().edit().putBoolean("skipaccept", true).commit();
        assertEquals(HUD.class.getName(), boot().getComponent().getClassName());
    }

    @Test
    public void bootStartsNothingWithoutAcceptedConditions() {
        assertNull(boot());
    }

    @Test
    public void bootStartsNothingWithTheSwitchOff() {
        prefs().edit().putBoolean("skipaccept", true).putBoolean("swService", false).commit();
        assertNull(boot());
    }
}
