/*
 * Picks one proxy when constructed, from the device model string, and forwards every extension
 * call to it unchanged. setContext has to reach the proxy before the other calls, because the
 * proxies depend on the context.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;

import com.daldato.dxbb.extension.DualSimExtension;

public class DualSimLenovoPlugin implements DualSimExtension {

    /**
     * Compared exactly and case-sensitively with TextUtils.equals, so any other model string gets
     * the general proxy.
     */
    private static final String MODEL_LENOVO_S720 = "Lenovo S720";

    private DualSimLenovoProxy mDualSimLenovoProxy;

    /**
     * The choice is fixed for the plugin's lifetime; Build.MODEL is not checked again.
     */
    public DualSimLenovoPlugin() {
        if (TextUtils.equals(Build.MODEL, MODEL_LENOVO_S720)) {
            mDualSimLenovoProxy = new DualSimLenovoS720Proxy();
        } else {
            mDualSimLenovoProxy = new DualSimLenovoGeneralProxy();
        }
    }

    @Override
    public void setContext(Context context) {
        // The proxy needs the context before any other forwarded call.
        mDualSimLenovoProxy.setContext(context);
    }

    @Override
    public boolean isCompatible() {
        return mDualSimLenovoProxy.isCompatible();
    }

    @Override
    public boolean isDualMode() {
        return mDualSimLenovoProxy.isDualMode();
    }

    @Override
    public String getName(boolean primary) {
        return mDualSimLenovoProxy.getName(primary);
    }

    @Override
    public Drawable getDrawable(DrawableType type, boolean primary) {
        return mDualSimLenovoProxy.getDrawable(type, primary);
    }

    @Override
    public boolean isSimReady(boolean primary) {
        return mDualSimLenovoProxy.isSimReady(primary);
    }

    @Override
    public void loadCallLog() {
        mDualSimLenovoProxy.loadCallLog();
    }

    @Override
    public Sim getSimForCallLog(long id) {
        return mDualSimLenovoProxy.getSimForCallLog(id);
    }

    /**
     * The proxy picks the SIM from the stored call preference.
     */
    @Override
    public void call(String number) {
        mDualSimLenovoProxy.call(number);
    }

    @Override
    public void call(String number, boolean primary) {
        mDualSimLenovoProxy.call(number, primary);
    }

    @Override
    public void launchSettings() {
        mDualSimLenovoProxy.launchSettings();
    }

    @Override
    public Sim getCallPref() {
        return mDualSimLenovoProxy.getCallPref();
    }
}
