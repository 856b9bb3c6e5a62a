/*
 * Tests MainActivity: its help dialog, the start of HUD and the way into settings on a set-up
 * phone, and the subscribe dialog shown for an invalid licence.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;



public class MainActivityTest extends AppTestBase {

    @Test
    public void helpDialogExplainsWhyTheSignMayNotShow() {
        // Without authorize() the phone is not set up, yet the help button still opens its dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.btnNotShown).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String help = ((TextView) dialog.findViewById(R.id.tvHelp)).getText().toString();
        assertTrue(help, help.startsWith("The sign shows only when:"));
        assertTrue(help.contains("a chosen app is in front"));
    }

    @Test
    public void setUpPhoneStartsTheHudAndOpensSettings() {
        authorize();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // On a set-up phone, creating the activity already starts HUD.
        assertEquals(HUD.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.btnButton).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invalidLicenceShowsTheSubscribeDialogWhoseButtonRunsThePurchaseFlow() {
        authorize();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Listening begins after the activity is set up, so only requests caused by the dialog are
        // heard.
        listen("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK");

        // The HUD that MainActivity starts opens SpeedLimitManager, which checks the licence.
        Robolectric.buildService(HUD.class).create();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.licenseDialogTextInvalid), ((TextView) dialog.findViewById(R.id.tvLicense)).getText().toString());
        // For an invalid licence the positive button is labelled subscribe.
        assertEquals(app.getString(R.string.licenseDialogButtonSubscribe), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // SKU query, billing flow, and its unpaid end asks for a new check, which is invalid again.
        assertEquals(1, heard.size());
        assertTrue(dialog.isShowing());
    }
}
