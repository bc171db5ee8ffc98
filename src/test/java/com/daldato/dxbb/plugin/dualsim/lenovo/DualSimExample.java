/*
 * Runs the plug-in end to end on a simulated device under Robolectric and prints what each step
 * yields instead of asserting it. It first launches MainActivity twice, before and after
 * registering the main app's activity with the shadow package manager. It then sets up SIM slots,
 * settings screens and call-log cursors. Finally it drives a DualSimLenovoPlugin through every
 * DualSimExtension method in the main app's order: setContext first, then queries, call-log
 * loading, calls and settings. The device model and the dialed number come from system properties.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony$SIMInfo;

import com.daldato.dxbb.extension.DualSimExtension;
import com.daldato.dxbb.extension.DualSimExtension.DrawableType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.Arrays;

/**
 * Does the main app's part, on a device that Robolectric plays: launches MainActivity as the
 * launcher does, then loads the plug-in as the main app does and prints the answer of each call.
 * Started by the README's command, with -Dmodel and -Dnumber.
 */
@RunWith(RobolectricTestRunner.class)
public class DualSimExample {

    /**
     * Settings.System key that holds the SIM id used for calls; it is printed after each call so
     * its changes show.
     */
    private static final String SETTING = "voice_call_sim_setting";

    /**
     * Intents print as one URI string, so action, data, component and extras fit on one line;
     * other answers go through string concatenation, so null prints as null.
     */
    private static void print(String what, Object answer) {
        if (answer instanceof Intent) {
            answer = ((Intent) answer).toUri(0);
        }
        System.out.println("  " + what + ": " + answer);
    }

    /**
     * Builds MainActivity through create, start and resume, so whatever it does at launch has
     * already happened. If a dialog is left showing, its title and message are printed and its
     * positive button is clicked. The main looper is then idled so the click's posted work runs
     * before the started intent and finishing state are read.
     */
    private static void launch(String what) {
        System.out.println("Launcher starts MainActivity, " + what);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog", shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  user taps OK");
        }
        // getNextStartedActivity takes the intent off the queue, so each print shows only what
        // started since the last read; null means nothing started.
        print("starts", shadowOf(activity).getNextStartedActivity());
        print("finishing", activity.isFinishing());
    }

    @Test
    public void run() {
        // The model must be set before the plug-in is created and given its Context, as in the
        // tests' load helper, because the tests expect behavior to differ by model.
        String model = System.getProperty("model", "Lenovo A800");
        ShadowBuild.setModel(model);
        String number = System.getProperty("number", "5551234");

        // The first launch has no main-app activity registered, so MainActivity offers the
        // download dialog; the second, after registering, hands off to the main app.
        launch("main app missing");
        // A plain Activity is the Context the plug-in receives; its package manager and content
        // resolver hold the device state set up below.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPackageManager pm = shadowOf(host.getPackageManager());
        pm.addActivityIfNotPresent(new ComponentName("com.daldato.dxbb", "com.daldato.dxbb.DXbbActivity"));
        launch("main app installed");

        // The device: two SIMs, its SIM settings screens and a few logged calls.
        Telephony$SIMInfo.removeAll();
        // Slot 0 is the primary SIM with id 11 and slot 1 the secondary with id 22; call-log rows
        // and the call setting are matched against these ids.
        Telephony$SIMInfo.insertSIM(0, 11, "Home");
        Telephony$SIMInfo.insertSIM(1, 22, "Work");
        // Both settings screens are registered, so launchSettings can resolve whichever one the
        // chosen model opens.
        pm.addActivityIfNotPresent(new ComponentName("com.android.settings", "com.android.settings.gemini.SimManagement"));
        pm.addActivityIfNotPresent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        // Each row is {_id, SIM id}: row 1 points at 11, row 2 at 22, and row 3 at 33, which
        // matches no inserted SIM.
        Object[][] rows = {{1L, 11L}, {2L, 22L}, {3L, 33L}};
        // Two call-log sources with different SIM column names get the same rows, so every model
        // gives the same answers whichever source it reads.
        for (String[] log : new String[][] {{"content://call_log/calls/dategroup", "simid"},
                {"content://com.lenovo.smart.habit/telephony", "sim_ID"}}) {
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(Arrays.asList("_id", log[1]));
            cursor.setResults(rows);
            shadowOf(host.getContentResolver()).setCursor(Uri.parse(log[0]), cursor);
        }

        System.out.println("The main app loads the plug-in on model \"" + model + "\"");
        DualSimExtension plugin = new DualSimLenovoPlugin();
        plugin.setContext(host);
        print("isCompatible", plugin.isCompatible());
        print("isDualMode", plugin.isDualMode());
        print("getName(true)", plugin.getName(true));
        print("getName(false)", plugin.getName(false));
        for (DrawableType type : DrawableType.values()) {
            Drawable d = plugin.getDrawable(type, true);
            print("getDrawable(" + type + ", true)", d == null ? null
                    : d.getClass().getSimpleName() + " " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight());
        }
        print("isSimReady(true)", plugin.isSimReady(true));
        print("isSimReady(false)", plugin.isSimReady(false));
        plugin.loadCallLog();
        // Id 4 has no row, so its answer shows how an unknown call-log entry is treated.
        for (long id = 1; id <= 4; id++) {
            print("getSimForCallLog(" + id + ")", plugin.getSimForCallLog(id));
        }
        print("getCallPref", plugin.getCallPref());
        // No setting is stored yet, so the tests expect this call to leave the setting unwritten
        // and the print to show null.
        plugin.call(number);
        print("call(" + number + ") starts", shadowOf(host).getNextStartedActivity());
        print("setting", Settings.System.getString(host.getContentResolver(), SETTING));
        System.out.println("The user picks the secondary SIM for calls in the phone's settings");
        // Stores SIM id 22, so getCallPref should now answer SECONDARY.
        Settings.System.putLong(host.getContentResolver(), SETTING, 22);
        print("getCallPref", plugin.getCallPref());
        plugin.call(number);
        print("call(" + number + ") starts", shadowOf(host).getNextStartedActivity());
        print("setting", Settings.System.getString(host.getContentResolver(), SETTING));
        // Choosing the primary SIM switches the setting to 11 at once; the tests expect 22 back
        // one second later, which the idle below lets happen.
        plugin.call(number, true);
        print("call(" + number + ", true) starts", shadowOf(host).getNextStartedActivity());
        print("setting", Settings.System.getString(host.getContentResolver(), SETTING));
        // Moves the main looper's clock forward one second so the delayed restore runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        print("setting one second later", Settings.System.getString(host.getContentResolver(), SETTING));
        plugin.launchSettings();
        print("launchSettings starts", shadowOf(host).getNextStartedActivity());
    }
}
