package com.zennolix.mapsspeedlimits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class SettingsActivityTest extends AppTestBase {

    /** Clicks an entry of the settings list as a tap on its row would. */
    static void click(SettingsActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                screen.onItemClick(activity.getListView(), null, i, i);
            }
        }
    }

    @Test
    public void modeEnablesTheAppListOrTheDeviceList() {
        authorize();
        prefs().edit().putString("ddMode", "automaticbt").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(activity.findPreference("prefApplications").isEnabled());
        assertTrue(activity.findPreference("prefDevices").isEnabled());

        prefs().edit().putString("ddMode", "manual").commit();
        assertFalse(activity.findPreference("prefApplications").isEnabled());
        assertFalse(activity.findPreference("prefDevices").isEnabled());
    }

    @Test
    public void aSwitchChangeRestartsTheHudAndTheAppListLeavesIt() {
        authorize();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        while (shadowOf(app).getNextStartedService() != null) { }

        prefs().edit().putString("applications", "com.zennolix.mapsspeedlimits").commit();
        assertNull(shadowOf(app).getNextStoppedService());

        prefs().edit().putBoolean("swKeepScreenOn", true).commit();
        assertEquals(HUD.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HUD.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Switched off, the service stays stopped.
        prefs().edit().putBoolean("swService", false).commit();
        assertEquals(HUD.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clearCacheEmptiesTheTilesAndSaysSo() throws Exception {
        authorize();
        SpeedLimitManager manager = SpeedLimitManager.getInstance(app);
        manager.open();
        manager.getSpeedLimit(52.3705, 4.8900);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(activity, "btnClear");

        assertEquals(app.getString(R.string.clearDone), ShadowToast.getTextOfLatestToast());
        assertEquals(0, SpeedLimitManagerTest.count(app, "tiles"));
    }

    @Test
    public void testSoundMakesTheHudPlayItsAlert() {
        authorize();
        Robolectric.buildService(HUD.class).create();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int played = ShadowToneGenerator.getPlayedTones().size();

        click(activity, "btnTestSound");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(played + 1, ShadowToneGenerator.getPlayedTones().size());
    }
}
