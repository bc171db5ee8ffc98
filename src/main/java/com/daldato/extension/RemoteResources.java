package com.daldato.extension;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Reads a plug-in's own resources while it runs with the main app's Context. Keys name a
 * resource as the plug-in's R does, such as "R.string.primary_name".
 */
public class RemoteResources {

    static final String TAG = "RemoteResources";

    private final Resources mResources;

    private final String mPackageName;

    private RemoteResources(Resources resources, String packageName) {
        mResources = resources;
        mPackageName = packageName;
    }

    /**
     * The owner's Java package names the plug-in's package, whose resources are read.
     */
    public static RemoteResources create(Context context, Object owner) {
        String packageName = owner.getClass().getPackage().getName();
        Resources resources = null;
        try {
            resources = context.createPackageContext(packageName, 0).getResources();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "unable to find package " + packageName);
        }
        return new RemoteResources(resources, packageName);
    }

    public String getString(String key) {
        int id = getIdentifier(key);
        return (id == 0) ? null : mResources.getString(id);
    }

    public Drawable getDrawable(String key) {
        int id = getIdentifier(key);
        return (id == 0) ? null : mResources.getDrawable(id);
    }

    /**
     * Gives 0 for a null key, a missing package or a missing resource.
     */
    private int getIdentifier(String key) {
        if (key == null || mResources == null) {
            return 0;
        }
        // "R.string.primary_name" becomes "string/primary_name".
        return mResources.getIdentifier(key.substring(2).replace('.', '/'), null, mPackageName);
    }
}
