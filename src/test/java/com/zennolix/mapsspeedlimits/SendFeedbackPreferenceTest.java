/*
 * Tests the feedback entry of the settings screen: send() opens its dialog, ticks the chosen boxes
 * and presses the mail button. The mail is an ACTION_SEND_MULTIPLE intent whose attachments are
 * file-provider URIs for the ticked logs.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class SendFeedbackPreferenceTest extends AppTestBase {

    /** Opens the feedback dialog, ticks the given boxes and presses its mail button. */
    private void send(int... boxes) {
        // Each call builds a fresh settings screen, so a second send() opens a new dialog.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(activity, "prefFeedback");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int box : boxes) {
            // Each click ticks one box; passing the same id twice would untick it.
            dialog.findViewById(box).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAMailWithTheAppLogAndTheTrackLogAttached() {
        authorize();
        send(R.id.cbIncludeLog, R.id.cbIncludeTrackLog);

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertArrayEquals(new String[] {"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The app log comes first and the track log second, and both files are written into the
        // files directory.
        assertEquals(2, files.size());
        assertEquals("com.zennolix.mapsspeedlimits.fileprovider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("applog.txt"));
        assertTrue(files.get(1).getPath().endsWith("tracklog.txt"));
        assertTrue(new File(app.getFilesDir(), "applog.txt").exists());
        assertTrue(new File(app.getFilesDir(), "tracklog.txt").exists());
    }

    @Test
    public void attachesNothingUntickedAndSaysSoWithNoMailApp() {
        authorize();
        // With no box ticked the mail has no stream extra at all, not an empty list.
        send();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));

        // With activity checking on, starting an intent that no installed activity handles throws
        // ActivityNotFoundException; the app shows a toast for it.
        shadowOf(app).checkActivities(true);
        send();
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("no mail client found"));
    }
}
