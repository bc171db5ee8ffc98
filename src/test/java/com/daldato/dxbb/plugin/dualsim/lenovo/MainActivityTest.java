/*
 * Checks MainActivity's two launch paths under Robolectric. When the main app's activity resolves,
 * it hands off and finishes. Otherwise it shows a dialog offering the main app's download and
 * finishes whether the user accepts or dismisses it.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.daldato.dxbb.plugin.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void handsOffToTheMainApp() {
        // Registering the main app's activity is what selects the hand-off path.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.daldato.dxbb", "com.daldato.dxbb.DXbbActivity"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.daldato.dxbb.DXbbActivity", started.getComponent().getClassName());
        // The enable_plugin extra must carry this activity's own package name.
        assertEquals(activity.getPackageName(), started.getStringExtra("enable_plugin"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offersTheMainAppsDownload() {
        // Nothing is registered here, so the download dialog is shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_dxbb), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.download_main_app), shadowOf(dialog).getMessage());

        // Idling the main looper lets the click's handling run before the intent is read; it must
        // open the main app's details page as a market URI, in a new task.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.daldato.dxbb", started.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertTrue(activity.isFinishing());

        // A second launch checks the other exit: dismissing the dialog without tapping OK still
        // finishes the activity.
        MainActivity dismissed = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed.isFinishing());
    }
}
