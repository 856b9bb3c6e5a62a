/*
 * Tests licence checks made through SpeedLimitManager and the licence entry of the settings screen
 * with its dialog. The list heard, filled by listen from AppTestBase, records what the named
 * broadcasts carry, in order of arrival, and most assertions read it. Billing results and
 * broadcasts are handled through the main looper, so each step is followed by idle() before
 * anything is asserted.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LicenseTest extends AppTestBase {

    private static void idle() {
        // Runs every task queued on the main looper, such as billing callbacks and local
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    /** Opens the licence entry's dialog in the given state. */
    private static AlertDialog dialogFor(LicensePreference entry, String state) {
        // The state is set before the dialog is shown so the dialog is built for that state; the
        // latest dialog is assumed to be an AlertDialog.
        entry.setState(state);
        entry.showDialogIfNeeded();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work the button posts, such as a broadcast or a started
        // activity.
        idle();
    }

    @Test
    public void checkIsInvalidUnpaidAndValidWithAPurchaseWhichGetsAcknowledged() {
        listen("ACTION_MAPS_SPEED_LIMITS_LICENSE");
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();
        idle();
        // With no purchase stored, the first check on open reports invalid.
        assertEquals("invalid", heard.get(0));

        Purchase purchase = new Purchase("speedlimits399", "token-1");
        BillingClient.addPurchase(purchase);
        // A second check, now with the purchase stored, gives the second report, and the check
        // acknowledges the purchase.
        manager.resetLicense();
        idle();

        assertEquals("valid", heard.get(1));
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void settingsShowTheLicenceAndItsDialogAtMostOnceAMinute() {
        authorize();
        Robolectric.buildService(HUD.class).create();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();

        LicensePreference entry = (LicensePreference) activity.findPreference("lpLicense");
        // Once HUD and the settings screen are up, an unpaid phone shows the invalid summary and
        // opens the dialog by itself.
        assertEquals(app.getString(R.string.licenseTextInvalid), entry.getSummary());
        assertTrue(entry.isEnabled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.licenseDialogTextInvalid), ((TextView) dialog.findViewById(R.id.tvLicense)).getText().toString());
        dialog.dismiss();

        // A second invalid check right after does not show the dismissed dialog again, since no
        // minute has passed on the clock.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK"));
        idle();
        assertFalse(dialog.isShowing());

        // A purchase of this other product id also turns the summary to valid.
        BillingClient.addPurchase(new Purchase("speedlimits99", "token-2"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK"));
        idle();
        assertEquals(app.getString(R.string.licenseTextValid), entry.getSummary());
    }

    @Test
    public void licenceDialogOffersWhatEachStateNeeds() {
        authorize();
        listen("ACTION_MAPS_SPEED_LIMITS_LICENSE", "ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK");
        Robolectric.buildService(HUD.class).create();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // The dialog that opened by itself is dismissed and heard is cleared, so only what the
        // presses cause is counted.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        LicensePreference entry = (LicensePreference) activity.findPreference("lpLicense");
        heard.clear();

        // Error: re-check, which SettingsActivity turns into a fresh check.
        AlertDialog dialog = dialogFor(entry, "error");
        assertEquals(app.getString(R.string.licenseDialogTextError), ((TextView) dialog.findViewById(R.id.tvLicense)).getText().toString());
        press(dialog);
        // The re-check request is heard first and its invalid result after it.
        assertEquals("[ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK, invalid]", heard.toString());
        heard.clear();

        // Valid: the store's subscriptions page.
        dialog = dialogFor(entry, "valid");
        assertEquals(app.getString(R.string.licenseDialogButtonShowSubscriptions), button(dialog, DialogInterface.BUTTON_POSITIVE));
        press(dialog);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The subscriptions page is opened as a VIEW intent aimed at the Play Store package.
        assertEquals("com.android.vending", store.getPackage());

        // Invalid: subscribe runs the purchase flow, whose unpaid end asks for a new check.
        dialog = dialogFor(entry, "invalid");
        assertEquals(app.getString(R.string.licenseDialogButtonDontSubscribe), button(dialog, DialogInterface.BUTTON_NEGATIVE));
        // The positive button is subscribe; the unpaid end of the purchase flow sends the check
        // request.
        press(dialog);
        assertEquals("ACTION_MAPS_SPEED_LIMITS_EXECUTE_LICENSE_CHECK", heard.get(0));
    }
}
