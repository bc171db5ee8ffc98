package com.daldato.dxbb.extension;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * What the main app asks of a dual-SIM plug-in. The main app creates the plug-in, hands it a
 * Context with setContext, then calls the other methods.
 */
public interface DualSimExtension {

    enum Sim {
        PRIMARY, SECONDARY, UNSPECIFIED
    }

    enum DrawableType {
        SIM, CALL_BUTTON, CALL_BUTTON_BG, CALL_BUTTON_BG_NORMAL, CALL_BUTTON_BG_PRESSED,
        CALL_BUTTON_BG_DISABLED, CALL_LOG
    }

    void setContext(Context context);

    boolean isCompatible();

    boolean isDualMode();

    String getName(boolean primary);

    Drawable getDrawable(DrawableType type, boolean primary);

    boolean isSimReady(boolean primary);

    void loadCallLog();

    Sim getSimForCallLog(long id);

    void call(String number);

    void call(String number, boolean primary);

    void launchSettings();

    Sim getCallPref();
}
