package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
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

import java.io.File;
import java.util.List;

public class SendFeedbackPreferenceTest extends AppTestBase {

    @Test
    public void opensAMailWithTheAppLogAndTheTrackLogAttached() {
        authorize();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.click(activity, "prefFeedback");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.cbIncludeLog).performClick();
        dialog.findViewById(R.id.cbIncludeTrackLog).performClick();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertEquals("com.zennolix.mapsspeedlimits.fileprovider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("applog.txt"));
        assertTrue(files.get(1).getPath().endsWith("tracklog.txt"));
        assertTrue(new File(app.getFilesDir(), "applog.txt").exists());
        assertTrue(new File(app.getFilesDir(), "tracklog.txt").exists());
    }
}
