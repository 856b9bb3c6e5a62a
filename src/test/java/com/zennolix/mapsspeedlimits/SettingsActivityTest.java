/*
 * Tests the settings screen: the redirect to setup, which list each mode enables, the restarts of
 * HUD on switch changes, clearing the tile cache and the test sound. click() and choose() act
 * through the preference list and its dialog the way taps do, so the preferences' own click
 * handling runs.
 */
package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class SettingsActivityTest extends AppTestBase {

    /** Clicks an entry of the settings list as a tap on its row would. */
    static void click(SettingsActivity activity, String key) {
        // Passing the row's index as both position and id makes the screen handle it as a tap on
        // that row; a key with no row does nothing.
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the preference found under the key.
            if (adapter.getItem(i) == activity.findPreference(key)) {
                screen.onItemClick(activity.getListView(), null, i, i);
            }
        }
    }

    /** Picks a mode in the ddMode list dialog as a tap on its entry would. */
    private static void choose(SettingsActivity activity, String mode) {
        click(activity, "ddMode");
        shadowOf(Looper.getMainLooper()).idle();
        // findIndexOfValue turns the stored value into the dialog's item index; a value not in the
        // list gives -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(((ListPreference) activity.findPreference("ddMode")).findIndexOfValue(mode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incompleteSetupOpensSetupInstead() {
        // Without authorize() setup is incomplete, so the screen starts SetupActivity instead.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(SetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void modeEnablesTheAppListOrTheDeviceList() {
        authorize();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Values are in this order: app, Bluetooth, manual.
        assertArrayEquals(new CharSequence[] {"automaticapp", "automaticbt", "manual"},
                ((ListPreference) activity.findPreference("ddMode")).getEntryValues());

        choose(activity, "automaticbt");
        assertEquals("automaticbt", prefs().getString("ddMode", ""));
        assertFalse(activity.findPreference("prefApplications").isEnabled());
        assertTrue(activity.findPreference("prefDevices").isEnabled());

        choose(activity, "automaticapp");
        assertTrue(activity.findPreference("prefApplications").isEnabled());
        assertFalse(activity.findPreference("prefDevices").isEnabled());

        choose(activity, "manual");
        assertFalse(activity.findPreference("prefApplications").isEnabled());
        assertFalse(activity.findPreference("prefDevices").isEnabled());
    }

    @Test
    public void aSwitchChangeRestartsTheHudAndTheAppListLeavesIt() {
        authorize();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Empties the queue of started services, so later checks see only starts caused by the
        // clicks.
        while (shadowOf(app).getNextStartedService() != null) { }

        prefs().edit().putString("applications", "com.zennolix.mapsspeedlimits").commit();
        // A change to the app list alone stops no service.
        assertNull(shadowOf(app).getNextStoppedService());

        for (String key : new String[] {"swKeepScreenOn", "swSpeedAlert"}) {
            // Each switch goes from off to on, and HUD is stopped and then started again.
            click(activity, key);
            assertTrue(key, prefs().getBoolean(key, false));
            assertEquals(HUD.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            assertEquals(HUD.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        // Switched off, the service stays stopped.
        click(activity, "swService");
        assertEquals(HUD.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clearCacheEmptiesTheTilesAndSaysSo() throws Exception {
        authorize();
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();
        // The lookup gives the tile store something to clear; afterwards the count must be 0.
        manager.getSpeedLimit(52.3705, 4.8900);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(activity, "btnClear");

        assertEquals(app.getString(R.string.clearDone), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SpeedLimitManagerTest.count(app, "tiles"));
    }

    @Test
    public void testSoundMakesTheHudPlayItsAlert() {
        authorize();
        // HUD has to exist to play the alert when the button asks for it.
        Robolectric.buildService(HUD.class).create();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tone count is taken after the screen is up, so only the button's tone is counted.
        int played = ShadowToneGenerator.getPlayedTones().size();

        click(activity, "btnTestSound");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(played + 1, ShadowToneGenerator.getPlayedTones().size());
    }
}
