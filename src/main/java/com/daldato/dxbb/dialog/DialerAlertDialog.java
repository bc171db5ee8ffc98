/*
 * Nests a Builder that extends the platform AlertDialog.Builder and only passes the given Context
 * to it.
 */
package com.daldato.dxbb.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialer's alert dialog.
 */
public class DialerAlertDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
