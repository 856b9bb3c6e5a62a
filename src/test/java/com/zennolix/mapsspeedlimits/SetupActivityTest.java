/*
 * Tests the setup wizard: a copy not installed by the Play Store stops at the first step with its
 * button hidden; otherwise the steps run through the conditions, accessibility and each missing
 * permission, and once all are done MainActivity is started. The steps are checked again on
 * resume, which pause().resume() triggers.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SetupActivityTest extends AppTestBase {

    private String text(SetupActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvText)).getText().toString();
    }

    @Test
    public void aCopyFromAnotherInstallerStopsAtTheFirstStep() {
        // With no install source recorded, the text ends with the failed lookup of this package's
        // install source.
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();

        assertTrue(text(activity).startsWith(app.getString(R.string.permtext_INSTALL_VIA_PLAYSTORE)));
        assertTrue(text(activity).endsWith("NameNotFound: " + app.getPackageName()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnButton).getVisibility());
    }

    @Test
    public void walksFromTheConditionsThroughEachStepToMainActivity() {
        // Records the Play Store as both installer and initiating package, which passes the first
        // step.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity activity = controller.get();
        assertEquals(app.getString(R.string.permtext_ACCEPTCONDITIONS), text(activity));

        activity.findViewById(R.id.btnButton).performClick();
        // Accepting the conditions stores skipaccept and moves on to the accessibility step.
        assertTrue(prefs().getBoolean("skipaccept", false));
        assertEquals(app.getString(R.string.permtext_ACCESSIBILITY), text(activity));

        // With the services allowed, the first missing permission is the next step; its button asks for it.
        authorize();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        // Pausing and resuming makes the activity check the steps again now that services are
        // allowed and one permission is denied.
        controller.pause().resume();
        assertEquals(app.getString(R.string.permtext_BLUETOOTH_ADMIN), text(activity));
        activity.findViewById(R.id.btnButton).performClick();
        // The step's button requests exactly that permission.
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        controller.pause().resume();
        // With the last permission granted, the next resume finishes setup by starting
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelAsksWhetherToQuit() {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();

        // Cancel opens a confirmation dialog rather than quitting at once.
        activity.findViewById(R.id.btnButtonCancel).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.setup_quit_quit), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
