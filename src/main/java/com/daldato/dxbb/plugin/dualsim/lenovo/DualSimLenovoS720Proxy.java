/*
 * Adapts a Lenovo dual-SIM phone to DualSimLenovoProxy by calling hidden telephony APIs
 * (Telephony.SIMInfo, getSimStateGemini) through reflection, with slot 0 as the primary SIM and
 * slot 1 as the secondary throughout. Names and icons come from RemoteResources, with fixed
 * fallbacks when reflection fails. Call-log rows are matched to a SIM by comparing the sim id
 * stored by loadCallLog with the id getSimId reads for each slot. A call on a chosen SIM
 * overwrites the system voice-call SIM setting, starts the call intent, then writes the old value
 * back from a delayed runnable, with mOldSimId as the state shared between them. setContext has to
 * run before most methods, since they read mContext or mRemoteResources.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.daldato.dxbb.extension.DualSimExtension.DrawableType;
import com.daldato.dxbb.extension.DualSimExtension.Sim;
import com.daldato.extension.RemoteResources;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * Proxy for Lenovo S720 dual SIM dialer, using android.provider.Telephony.SIMInfo
 * through reflection.
 */
public class DualSimLenovoS720Proxy implements DualSimLenovoProxy {

    static final String TAG = "DualSimLenovoGeneralProxy";

    private static final String SETTING_DEFAULT_SIMID = "voice_call_sim_setting";

    /**
     * Columns read by loadCallLog: the row id at index 0 and the sim id stored for that row at
     * index 1.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[] {
        "_id", "sim_ID"
    };

    private static final Uri CALL_LOG_URI = Uri
            .parse("content://com.lenovo.smart.habit/telephony");

    private Context mContext;

    private RemoteResources mRemoteResources;

    /**
     * Maps call-log row id to sim id. loadCallLog replaces the whole map rather than editing it,
     * and getSimForCallLog reads it.
     */
    private HashMap<Long, Long> mCallLogExtMap = new HashMap<Long, Long>();

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so the
     * restore runnable runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Setting value saved by the last call(number, primary), so the delayed runnable can write it
     * back. UNSPECIFIED_SIMID while no restore is pending.
     */
    private long mOldSimId = UNSPECIFIED_SIMID;

    /**
     * Delay in milliseconds before the voice-call setting is written back.
     */
    private static final long RESTORE_CALL_SIM_SETTING_DELAY = 1000;

    /**
     * Used as the default for setting reads, as the result of a failed getSimId and as the "no
     * restore pending" marker for mOldSimId.
     */
    private static final long UNSPECIFIED_SIMID = -5;

    @Override
    public void setContext(Context context) {
        mContext = context;

        mRemoteResources = RemoteResources.create(context, this);
    }

    @Override
    public boolean isCompatible() {
        return true;
    }

    @Override
    public boolean isDualMode() {
        boolean ret = false;

        try {
            // Method: SIMInfo.getInsertedSIMList(mContext);
            Class<?> siminfo = Class.forName("android.provider.Telephony$SIMInfo");
            Method m = siminfo.getDeclaredMethod("getInsertedSIMList", Context.class);
            // getInsertedSIMList is static, so the receiver passed to invoke is ignored.
            List<?> list = (List<?>) m.invoke(siminfo, mContext);

            // Dual mode needs more than one inserted SIM. A null list throws inside the try, and
            // like any reflection failure it yields false.
            ret = (list.size() > 1);
        } catch (Exception e) {
            Log.e(TAG, "unable to determine dual mode");
        }

        return ret;
    }

    @Override
    public String getName(boolean primarySIM) {
        // Slot index: 0 for the primary SIM, 1 for the secondary.
        int simNo = primarySIM ? 0 : 1;

        String ret = null;
        try {
            // Method: SIMInfo.getSIMInfoBySlot(mContext, simNo);
            Class<?> siminfo = Class.forName("android.provider.Telephony$SIMInfo");
            Method m = siminfo.getDeclaredMethod("getSIMInfoBySlot", Context.class, int.class);
            Object simInfoObj = m.invoke(siminfo, mContext, simNo);

            // Field: simInfoObj.mDisplayName;
            Field f = siminfo.getDeclaredField("mDisplayName");
            // If getSIMInfoBySlot returns null, reading an instance field from null throws, so an
            // empty slot falls through to the resource name below.
            ret = (String) f.get(simInfoObj);
        } catch (Exception e) {
            Log.e(TAG, "unable to get sim name for sim" + simNo);

            String key = primarySIM ? "R.string.primary_name"
                    : "R.string.secondary_name";
            // Only a failure reaches this fallback. A display name read as null on the success
            // path is returned as null.
            return mRemoteResources.getString(key);
        }

        return ret;
    }

    @Override
    public Drawable getDrawable(DrawableType type, boolean primarySIM) {
        String key = null;
        switch (type) {
            case CALL_BUTTON:
                key = primarySIM ?
                        "R.drawable.dual_sim_call_button_primary" : "R.drawable.dual_sim_call_button_secondary";
                break;
            case CALL_BUTTON_BG:
                key = primarySIM ?
                        "R.drawable.dual_sim_call_button_bg_primary" : "R.drawable.dual_sim_call_button_bg_secondary";
                break;
            case CALL_BUTTON_BG_NORMAL:
                key = primarySIM ?
                        "R.drawable.dual_sim_call_button_bg_normal_primary" : "R.drawable.dual_sim_call_button_bg_normal_secondary";
                break;
            case CALL_BUTTON_BG_PRESSED:
                key = primarySIM ?
                        "R.drawable.dual_sim_call_button_bg_pressed_primary" : "R.drawable.dual_sim_call_button_bg_pressed_secondary";
                break;
            case CALL_BUTTON_BG_DISABLED:
                // The disabled background has one image shared by both SIMs, so primarySIM is not
                // read for this type.
                key = "R.drawable.dual_sim_call_button_bg_disabled";
                break;
            case CALL_LOG:
                key = primarySIM ? "R.drawable.dual_sim_list_icon_primary"
                        : "R.drawable.dual_sim_list_icon_secondary";
                break;
            case SIM:
                key = primarySIM ? "R.drawable.dual_sim_primary"
                        : "R.drawable.dual_sim_secondary";
                break;
        }

        return mRemoteResources.getDrawable(key);
    }

    @Override
    public boolean isSimReady(boolean primarySIM) {
        int simNo = primarySIM ? 0
                : 1;
        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        boolean ret = false;
        try {
            // Method: tm.getSimStateGemini(simNo)
            Method m = android.telephony.TelephonyManager.class.getDeclaredMethod(
                    "getSimStateGemini", int.class);
            // Any reflection failure leaves ret false, so the SIM counts as not ready.
            int simState = (Integer) m.invoke(tm, simNo);
            ret = (simState == TelephonyManager.SIM_STATE_READY);
        } catch (Exception e) {
            Log.e(TAG, "unable to get sim state for sim" + simNo);
        }
        return ret;
    }

    @Override
    public void loadCallLog() {
        // Rows go into a local map, so readers keep the previous complete map until the swap
        // below.
        HashMap<Long, Long> callLogExtMap = new HashMap<Long, Long>();
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    CALL_LOG_URI, CALL_LOG_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(CALL_LOG_PROJECTION[0]));
                    long simId = cursor.getLong(cursor.getColumnIndex(CALL_LOG_PROJECTION[1]));
                    callLogExtMap.put(id, simId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "error reading call log");
            // Null marks a failed read, so the swap below is skipped and the old map stays in use.
            callLogExtMap = null;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (callLogExtMap != null) {
            synchronized (mCallLogExtMap) {
                // Replaces the reference rather than copying entries, so a map handed out earlier
                // is never changed afterwards.
                mCallLogExtMap = callLogExtMap;
            }
        }
    }

    @Override
    public Sim getSimForCallLog(long id) {
        // Rows missing from the last loaded map give UNSPECIFIED.
        Long simId = mCallLogExtMap.get(id);

        if (simId != null) {
            long primarySimId = getSimId(0);
            // The Long is unboxed and compared by value. Example: a stored sim id of 3, slot 0 id
            // 2 and slot 1 id 3 returns SECONDARY. An id that matches neither slot returns
            // UNSPECIFIED.
            if (primarySimId == simId) {
                return Sim.PRIMARY;
            } else {
                // The secondary slot is looked up only when the primary does not match, which
                // saves one reflection call.
                long secondarySimId = getSimId(1);
                if (secondarySimId == simId) {
                    return Sim.SECONDARY;
                }
            }
        }
        return Sim.UNSPECIFIED;
    }

    @Override
    public Intent getCallIntent(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // The number becomes the scheme-specific part of a tel: URI and is encoded by
        // Uri.fromParts.
        intent.setData(Uri.fromParts("tel", number, null));

        return intent;
    }

    private long getSimId(int simNo) {
        long ret = UNSPECIFIED_SIMID;
        try {
            // Method: SIMInfo.getSIMInfoBySlot(mContext, simNo);
            Class<?> siminfo = Class.forName("android.provider.Telephony$SIMInfo");
            Method m = siminfo.getDeclaredMethod("getSIMInfoBySlot", Context.class, int.class);
            Object simInfoObj = m.invoke(siminfo, mContext, simNo);

            // Field: simInfoObj.mSimId;
            Field f = siminfo.getDeclaredField("mSimId");
            // The field is read as a boxed Long. If the slot is empty, the null receiver throws
            // and the result stays UNSPECIFIED_SIMID.
            ret = (Long) f.get(simInfoObj);
        } catch (Exception e) {
            Log.e(TAG, "unable to get sim id for sim" + simNo);
        }

        return ret;
    }

    @Override
    public Sim getCallPref() {
        long primarySimId = getSimId(0);
        long secondarySimId = getSimId(1);
        // A missing setting reads as UNSPECIFIED_SIMID.
        long callPrefSimId = Settings.System.getLong(mContext
                .getContentResolver(), SETTING_DEFAULT_SIMID, UNSPECIFIED_SIMID);

        // A setting that holds a sim id of neither slot also gives UNSPECIFIED, so the setting is
        // used only when it names an inserted SIM.
        if (callPrefSimId == UNSPECIFIED_SIMID) {
            return Sim.UNSPECIFIED;
        } else if (callPrefSimId == primarySimId) {
            return Sim.PRIMARY;
        } else if (callPrefSimId == secondarySimId) {
            return Sim.SECONDARY;
        } else {
            return Sim.UNSPECIFIED;
        }
    }

    @Override
    public void call(String number) {
        switch (getCallPref()) {
            case PRIMARY:
                call(number, true);
                break;
            case SECONDARY:
                call(number, false);
                break;
            // With no SIM preference, the plain call intent starts and the voice-call setting is
            // left alone.
            default:
                Intent intent = getCallIntent(number);
                mContext.startActivity(intent);
                break;
        }
    }

    @Override
    public void call(final String number, boolean primary) {
        final long simId = getSimId(primary ? 0 : 1);

        ContentResolver contentResolver = mContext.getContentResolver();

        // Saved before the overwrite, so the user's default can be put back after the call starts.
        // While a restore is pending the setting holds a switched sim, so the saved value is kept.
        if (mOldSimId == UNSPECIFIED_SIMID) {
            mOldSimId = Settings.System.getLong(contentResolver, SETTING_DEFAULT_SIMID,
                    UNSPECIFIED_SIMID);
        }

        // Written before startActivity, so the call started by the intent sees the chosen sim as
        // the default. A slot whose sim id cannot be read leaves the setting as it is.
        if (simId != UNSPECIFIED_SIMID) {
            Settings.System.putLong(contentResolver, SETTING_DEFAULT_SIMID,
                    simId);
        }

        Intent intent = getCallIntent(number);
        // The intent is a plain ACTION_CALL. Which SIM it uses depends only on the setting written
        // above.
        mContext.startActivity(intent);

        // The previous setting is restored only if a sim was specified before;
        // an unspecified setting is left as it is.
        if (mOldSimId != UNSPECIFIED_SIMID) {
            // The delay lets the call pick up the temporary setting before it is reverted. A
            // pending restore is replaced, so it runs once, after the last call.
            mHandler.removeCallbacks(mRestoreCallSimSettingRunnable);
            mHandler.postDelayed(mRestoreCallSimSettingRunnable, RESTORE_CALL_SIM_SETTING_DELAY);
        }
    }

    private final Runnable mRestoreCallSimSettingRunnable = new Runnable() {

        @Override
        public void run() {
            // This runs on the handler thread about one second after the last call(number,
            // primary) that scheduled it.
            Settings.System.putLong(mContext.getContentResolver(),
                    SETTING_DEFAULT_SIMID, mOldSimId);
            // Cleared, so the next call reads the setting again.
            mOldSimId = UNSPECIFIED_SIMID;
        }
    };

    @Override
    public void launchSettings() {
        Intent it = new Intent();
        // The class name is set explicitly, and queryIntentActivities checks that the activity
        // exists so startActivity is not called for a missing component.
        it.setClassName("com.android.settings", "com.android.settings.Settings");
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> ris = pm.queryIntentActivities(it, 0);
        if (ris.size() > 0) {
            mContext.startActivity(it);
        }
    }

}
