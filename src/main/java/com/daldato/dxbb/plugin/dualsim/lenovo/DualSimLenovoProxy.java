/*
 * Declares the operations each model-specific implementation supplies; DualSimLenovoPlugin holds
 * one and forwards its extension calls to it.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.daldato.dxbb.extension.DualSimExtension;

public interface DualSimLenovoProxy {

    void setContext(Context context);

    boolean isCompatible();

    boolean isDualMode();

    String getName(boolean primary);

    Drawable getDrawable(DualSimExtension.DrawableType type, boolean primary);

    boolean isSimReady(boolean primary);

    void loadCallLog();

    DualSimExtension.Sim getSimForCallLog(long id);

    void call(String number);

    void call(String number, boolean primary);

    void launchSettings();

    /**
     * Only the proxies use this; the plugin does not forward it.
     */
    Intent getCallIntent(String number);

    DualSimExtension.Sim getCallPref();

}
