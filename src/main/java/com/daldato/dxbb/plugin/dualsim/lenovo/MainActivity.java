/*
 * Entry activity of the plugin. If the main dialer activity resolves, it is started with this
 * package name as an extra and this activity finishes. Otherwise a dialog offers a download link.
 * Every path ends in finish(): after the launch, after OK, or when the dialog is dismissed.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.daldato.dxbb.dialog.DialerAlertDialog;
import com.daldato.dxbb.plugin.lib.R;

public class MainActivity extends Activity {

    private static final String MAIN_PACKAGE = "com.daldato.dxbb";
    private static final String MAIN_ACTIVITY = "com.daldato.dxbb.DXbbActivity";

    private static final String EXTRA_ENABLE_PLUGIN = "enable_plugin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any content is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = new Intent();
        intent.setClassName(MAIN_PACKAGE, MAIN_ACTIVITY);
        // A null result means the main app is not installed, so the download dialog is shown.
        ResolveInfo ri = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ri == null) {
            showDownloadDialog();
        } else {
            // The extra carries this plugin's package name under EXTRA_ENABLE_PLUGIN for the main
            // activity to read.
            intent.putExtra(EXTRA_ENABLE_PLUGIN, getPackageName());
            startActivity(intent);
            finish();
        }
    }

    private void showDownloadDialog() {
        DialerAlertDialog.Builder builder = new DialerAlertDialog.Builder(this);
        builder.setTitle(R.string.download_dxbb);
        builder.setMessage(R.string.download_main_app);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri  
                        .parse(getString(R.string.dxbb_download_link)));
                // The activity finishes right after, so the link opens in a task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        // Closing the dialog without pressing OK also finishes the activity, so it never stays
        // open with no content.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
