/*
 * Checks DualSimLenovoPlugin on a Robolectric device whose two SIM slots hold ids 11 and 22. Each
 * test sets the model, then creates the plug-in and hands it the host Activity through load. It
 * then registers what the case needs: settings screens, call-log cursors keyed by URI, or the SIM
 * choice in Settings.System. Work delayed after a call is checked by advancing the main looper's
 * clock, so the exact one-second edge of the setting's restore can be seen.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony$SIMInfo;

import com.daldato.dxbb.extension.DualSimExtension.DrawableType;
import com.daldato.dxbb.extension.DualSimExtension.Sim;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DualSimLenovoPluginTest {

    /**
     * Settings.System key for the SIM id used for calls; 11 maps to PRIMARY, 22 to SECONDARY, and
     * any other value to UNSPECIFIED.
     */
    private static final String SETTING = "voice_call_sim_setting";

    /**
     * Created fresh for each test; its package manager, content resolver and started-activity
     * queue are where each case sets up and inspects the device.
     */
    private Activity mHost;

    /**
     * The SIM slots are static and outlive a test, so they are cleared and refilled before each
     * one: slot 0 gets id 11 and slot 1 gets id 22.
     */
    @Before
    public void setUp() {
        Telephony$SIMInfo.removeAll();
        Telephony$SIMInfo.insertSIM(0, 11, "Home");
        Telephony$SIMInfo.insertSIM(1, 22, "Work");
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads the plug-in as the main app does. */
    private DualSimLenovoPlugin load(String model) {
        // The model is set before the plug-in is created and given its Context, since the
        // assertions expect its behavior to differ by model.
        ShadowBuild.setModel(model);
        DualSimLenovoPlugin plugin = new DualSimLenovoPlugin();
        plugin.setContext(mHost);
        return plugin;
    }

    /**
     * A query on this URI returns this cursor, with columns _id and the given SIM column name.
     */
    private void setCallLog(String uri, String simColumn, Object[][] rows) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_id", simColumn));
        cursor.setResults(rows);
        shadowOf(mHost.getContentResolver()).setCursor(Uri.parse(uri), cursor);
    }

    /**
     * Takes the next started intent off the queue, so each check sees only what started since the
     * previous one, or null.
     */
    private Intent nextStarted() {
        return shadowOf(mHost).getNextStartedActivity();
    }

    @Test
    public void picksTheProxyByModel() {
        // Both screens must resolve here; the next test shows that launchSettings starts nothing
        // when they don't.
        shadowOf(mHost.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.android.settings", "com.android.settings.gemini.SimManagement"));
        shadowOf(mHost.getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.android.settings", "com.android.settings.Settings"));

        DualSimLenovoPlugin s720 = load("Lenovo S720");
        assertTrue(s720.isCompatible());
        s720.launchSettings();
        assertEquals("com.android.settings.Settings", nextStarted().getComponent().getClassName());

        // A trailing space misses the exact model match, so this falls back to the general
        // handling, which opens SimManagement instead of Settings and still counts as compatible.
        DualSimLenovoPlugin general = load("Lenovo S720 ");
        assertTrue(general.isCompatible());
        general.launchSettings();
        assertEquals("com.android.settings.gemini.SimManagement",
                nextStarted().getComponent().getClassName());
    }

    @Test
    public void launchesNoSettingsThatDoNotResolve() {
        // Neither settings screen is registered, so neither model starts anything and the queue
        // stays empty.
        load("Lenovo S720").launchSettings();
        load("Lenovo A800").launchSettings();
        assertNull(nextStarted());
    }

    @Test
    public void isDualModeWithTwoSims() {
        DualSimLenovoPlugin plugin = load("Lenovo A800");
        assertTrue(plugin.isDualMode());
        // With only slot 1 filled, the same instance is expected to answer false, so the SIM count
        // must be read on each call rather than kept from setContext.
        Telephony$SIMInfo.removeAll();
        Telephony$SIMInfo.insertSIM(1, 22, "Work");
        assertFalse(plugin.isDualMode());
    }

    @Test
    public void namesEachSim() {
        for (String model : new String[] {"Lenovo A800", "Lenovo S720"}) {
            DualSimLenovoPlugin plugin = load(model);
            assertEquals("Home", plugin.getName(true));
            assertEquals("Work", plugin.getName(false));
        }
    }

    @Test
    public void namesSimsWithItsOwnStringsWithoutSimInformation() {
        // With no SIM information, names come from the plug-in's own string resources, read
        // through the host Context.
        Telephony$SIMInfo.removeAll();
        for (String model : new String[] {"Lenovo A800", "Lenovo S720"}) {
            DualSimLenovoPlugin plugin = load(model);
            assertEquals(mHost.getString(R.string.primary_name), plugin.getName(true));
            assertEquals(mHost.getString(R.string.secondary_name), plugin.getName(false));
        }
    }

    @Test
    public void givesItsOwnImages() {
        for (String model : new String[] {"Lenovo A800", "Lenovo S720"}) {
            DualSimLenovoPlugin plugin = load(model);
            for (DrawableType type : DrawableType.values()) {
                BitmapDrawable primary = (BitmapDrawable) plugin.getDrawable(type, true);
                BitmapDrawable secondary = (BitmapDrawable) plugin.getDrawable(type, false);
                assertNotNull(type.name(), primary);
                assertNotNull(type.name(), secondary);
                // Every image type must differ between the two SIMs except
                // CALL_BUTTON_BG_DISABLED, whose two bitmaps must be the same.
                assertEquals(type.name(), type != DrawableType.CALL_BUTTON_BG_DISABLED,
                        !primary.getBitmap().sameAs(secondary.getBitmap()));
            }
        }
    }

    @Test
    public void isSimReadyFallsBackToFalseWithoutThePlatformMethod() {
        // SIM readiness has no platform lookup on this device, so both models are expected to
        // answer false rather than throw.
        assertFalse(load("Lenovo A800").isSimReady(true));
        assertFalse(load("Lenovo S720").isSimReady(false));
    }

    @Test
    public void mapsCallLogRowsToSims() {
        Object[][] rows = {{1L, 11L}, {2L, 22L}, {3L, 33L}};
        setCallLog("content://call_log/calls/dategroup", "simid", rows);
        // The same rows go into both sources, one with column simid and one with sim_ID, so each
        // model finds them whichever source it reads.
        setCallLog("content://com.lenovo.smart.habit/telephony", "sim_ID", rows);
        for (String model : new String[] {"Lenovo A800", "Lenovo S720"}) {
            DualSimLenovoPlugin plugin = load(model);
            plugin.loadCallLog();
            // Rows 1 and 2 map through SIM ids 11 and 22; row 3's id 33 matches no SIM and id 4
            // has no row, so both give UNSPECIFIED.
            assertEquals(Sim.PRIMARY, plugin.getSimForCallLog(1));
            assertEquals(Sim.SECONDARY, plugin.getSimForCallLog(2));
            assertEquals(Sim.UNSPECIFIED, plugin.getSimForCallLog(3));
            assertEquals(Sim.UNSPECIFIED, plugin.getSimForCallLog(4));
        }
    }

    @Test
    public void keepsTheLoadedCallLogWhenAReadFails() {
        setCallLog("content://call_log/calls/dategroup", "simid", new Object[][] {{1L, 11L}});
        DualSimLenovoPlugin plugin = load("Lenovo A800");
        plugin.loadCallLog();
        // This cursor has no simid column, so the second read fails; the mapping from the first
        // load (row 1 to SIM 11, PRIMARY) must survive rather than be cleared or become SECONDARY.
        setCallLog("content://call_log/calls/dategroup", "sim_ID", new Object[][] {{1L, 22L}});
        plugin.loadCallLog();
        assertEquals(Sim.PRIMARY, plugin.getSimForCallLog(1));
    }

    @Test
    public void followsTheCallPreference() {
        DualSimLenovoPlugin plugin = load("Lenovo A800");
        // No stored setting gives UNSPECIFIED, and so does 33, which is not an inserted SIM id.
        assertEquals(Sim.UNSPECIFIED, plugin.getCallPref());
        Settings.System.putLong(mHost.getContentResolver(), SETTING, 11);
        assertEquals(Sim.PRIMARY, plugin.getCallPref());
        Settings.System.putLong(mHost.getContentResolver(), SETTING, 22);
        assertEquals(Sim.SECONDARY, plugin.getCallPref());
        Settings.System.putLong(mHost.getContentResolver(), SETTING, 33);
        assertEquals(Sim.UNSPECIFIED, plugin.getCallPref());
    }

    private long setting() {
        // -5 is returned only when the key was never written.
        return Settings.System.getLong(mHost.getContentResolver(), SETTING, -5);
    }

    private void assertCalled(String number) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:" + number, intent.getDataString());
    }

    @Test
    public void callsOnAChosenSimAndRestoresTheSettingASecondLater() {
        DualSimLenovoPlugin plugin = load("Lenovo A800");
        // The preference is the secondary SIM, 22, before a call on the primary.
        Settings.System.putLong(mHost.getContentResolver(), SETTING, 22);
        plugin.call("5551234", true);
        assertEquals(11, setting());
        assertCalled("5551234");
        // The setting stays 11 after 999 ms, and at exactly 1000 ms the earlier 22 is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(11, setting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(22, setting());
    }

    @Test
    public void callsOnAChosenSimAndKeepsItWithoutAnOldSetting() {
        // With no earlier setting there is nothing to restore, so the chosen id 22 is still there
        // two seconds later.
        DualSimLenovoPlugin plugin = load("Lenovo S720");
        plugin.call("5551234", false);
        assertCalled("5551234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(22, setting());
    }

    @Test
    public void callsWithThePreferredSim() {
        DualSimLenovoPlugin plugin = load("Lenovo A800");
        plugin.call("5551234");
        assertCalled("5551234");
        // A plain call with no preference leaves the setting unwritten.
        assertEquals(-5, setting());

        Settings.System.putLong(mHost.getContentResolver(), SETTING, 22);
        plugin.call("5551234");
        assertCalled("5551234");
        assertEquals(22, setting());
        // A plain call with a preference still schedules the one-second restore of the value it
        // found, 22, so the 33 written in between is overwritten.
        Settings.System.putLong(mHost.getContentResolver(), SETTING, 33);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(22, setting());
    }
}
