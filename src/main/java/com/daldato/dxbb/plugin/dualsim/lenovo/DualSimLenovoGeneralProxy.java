/*
 * Gives the dual-SIM operations for most models by calling a platform SIM-info class and a
 * per-slot SIM-state method through reflection; when reflection fails it falls back to remote
 * resource strings, false or UNSPECIFIED. loadCallLog caches each call-log row's SIM id, and
 * getSimForCallLog matches that id against the ids read per slot by getSimId. A call on a chosen
 * SIM overwrites a system setting, and a delayed runnable on mHandler writes the old value back;
 * mOldSimId is the state the two share. setContext must run first, since most methods use mContext
 * or mRemoteResources.
 */
package com.daldato.dxbb.plugin.dualsim.lenovo;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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

public class DualSimLenovoGeneralProxy implements DualSimLenovoProxy {

    static final String TAG = "DualSimLenovoGeneralProxy";

    private Context mContext;

    private RemoteResources mRemoteResources;

    /**
     * Maps a call-log row id to that row's SIM id. It is empty until loadCallLog succeeds, and
     * each success replaces the whole map.
     */
    private HashMap<Long, Long> mCallLogExtMap = new HashMap<Long, Long>();

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so this proxy must
     * be created on a thread that has a Looper.
     */
    private Handler mHandler = new Handler();

    /**
     * The call-SIM setting value saved by call(number, primary) and written back by
     * mRestoreCallSimSettingRunnable. UNSPECIFIED_SIMID while no restore is pending.
     */
    private long mOldSimId = UNSPECIFIED_SIMID;

    private static final String SETTING_DEFAULT_SIMID = "voice_call_sim_setting";
    /**
     * Sentinel for "no SIM id", used as the result of a failed getSimId, as the default for an
     * absent setting, and as "no restore pending".
     */
    private static final long UNSPECIFIED_SIMID = -5;
    /**
     * Milliseconds that postDelayed waits before the setting is restored.
     */
    private static final long RESTORE_CALL_SIM_SETTING_DELAY = 1000;
    /**
     * The order matters: loadCallLog reads index 0 as the row id and index 1 as the SIM id.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[] {
        "_id", "simid"
    };

    private static final Uri CALL_LOG_URI = Uri.parse("content://call_log/calls/dategroup");

    @Override
    public void setContext(Context context) {
        mContext = context;
        // getName's fallback and getDrawable look their keys up through this object.
        mRemoteResources = RemoteResources.create(context, this);
    }

    @Override
    public boolean isCompatible() {
        // Accepts every device; the plugin picks this class for any model other than the S720.
        return true;
    }

    @Override
    public boolean isDualMode() {
        boolean dual = false;
        try {
            Class<?> cls = Class.forName("android.provider.Telephony$SIMInfo");
            Method method = cls.getDeclaredMethod("getInsertedSIMList", Context.class);
            // The method is static, so Method.invoke ignores the cls receiver. A null list throws
            // inside the try and yields false.
            List<?> simInfos = (List<?>)method.invoke(cls, mContext);
            dual = (simInfos.size() > 1);
        } catch (Exception ignore) {
            Log.e(TAG, "unable to determine dual mode");
        }

        return dual;
    }

    @Override
    public String getName(boolean primary) {
        // Slot index 0 is primary and 1 is secondary; isSimReady and call(number, primary) use the
        // same mapping.
        int simNo = primary ? 0 : 1;
        String name = null;
        try {
            Class<?> cls = Class.forName("android.provider.Telephony$SIMInfo");
            Method method = cls.getDeclaredMethod("getSIMInfoBySlot", Context.class, int.class);
            Object simInfo = method.invoke(cls, mContext, simNo);
            Field field = cls.getDeclaredField("mDisplayName");
            // A null simInfo makes field.get throw, which lands in the fallback; a null display
            // name is returned as it is.
            name = (String)field.get(simInfo);
        } catch (Exception ignore) {
            Log.e(TAG, "unable to get sim name for sim" + simNo);
            String key = null;
            if (primary) {
                key = "R.string.primary_name";
            } else {
                key = "R.string.secondary_name";
            }
            name = mRemoteResources.getString(key);
        }

        return name;
    }

    @Override
    public Drawable getDrawable(DrawableType type, boolean primary) {
        String key = null;
        switch (type) {
            case SIM:
                if (primary) {
                    key = "R.drawable.dual_sim_primary";
                } else {
                    key = "R.drawable.dual_sim_secondary";
                }
                break;
            case CALL_BUTTON:
                if (primary) {
                    key = "R.drawable.dual_sim_call_button_primary";
                } else {
                    key = "R.drawable.dual_sim_call_button_secondary";
                }
                break;
            case CALL_BUTTON_BG:
                if (primary) {
                    key = "R.drawable.dual_sim_call_button_bg_primary";
                } else {
                    key = "R.drawable.dual_sim_call_button_bg_secondary";
                }
                break;
            case CALL_BUTTON_BG_NORMAL:
                if (primary) {
                    key = "R.drawable.dual_sim_call_button_bg_normal_primary";
                } else {
                    key = "R.drawable.dual_sim_call_button_bg_normal_secondary";
                }
                break;
            case CALL_BUTTON_BG_PRESSED:
                if (primary) {
                    key = "R.drawable.dual_sim_call_button_bg_pressed_primary";
                 } else {
                     key = "R.drawable.dual_sim_call_button_bg_pressed_secondary";
                 }
                 break;
            case CALL_BUTTON_BG_DISABLED:
                // This type has a single key and ignores primary.
                key = "R.drawable.dual_sim_call_button_bg_disabled";
                break;
            case CALL_LOG:
                if (primary) {
                    key = "R.drawable.dual_sim_list_icon_primary";
                } else {
                    key = "R.drawable.dual_sim_list_icon_secondary";
                }
                break;
            default:
        }

        return mRemoteResources.getDrawable(key);
    }

    @Override
    public boolean isSimReady(boolean primary) {
        int simNo = primary ? 0 : 1;
        boolean ready = false;
        TelephonyManager manager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Any failure here, including a missing method, reports the SIM as not ready.
            Method method = TelephonyManager.class.getDeclaredMethod("getSimStateGemini", int.class);
            int simState = ((Integer)method.invoke(manager, simNo)).intValue();
            ready = (simState == TelephonyManager.SIM_STATE_READY);
        } catch (Exception ignore) {
            Log.e(TAG, "unable to get sim state for sim" + simNo);
        }

        return ready;
    }

    @Override
    public void loadCallLog() {
        // Filling a separate map means readers see either the old map or the complete new one,
        // never a half-filled one.
        HashMap<Long, Long> callLogExtMap = new HashMap<Long, Long>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(CALL_LOG_URI, CALL_LOG_PROJECTION, null, null, null);
            // An empty cursor still replaces the cache, with an empty map.
            if (c != null && c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndex(CALL_LOG_PROJECTION[0]));
                    long simId = c.getLong(c.getColumnIndex(CALL_LOG_PROJECTION[1]));
                    callLogExtMap.put(id, simId);
                } while (c.moveToNext());
            }
        } catch (Exception ignore) {
            Log.e(TAG, "error reading call log");
            // Null marks the failure, so the previous cache is kept instead of being overwritten.
            callLogExtMap = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (callLogExtMap != null) {
            synchronized (mCallLogExtMap) {
                mCallLogExtMap = callLogExtMap;
            }
        }
    }

    @Override
    public Sim getSimForCallLog(long callLogId) {
        // A row missing from the cache gives UNSPECIFIED. Example: cache {42 → 7}, slot 0 id 3,
        // slot 1 id 7, so id 42 gives SECONDARY.
        Long simId = mCallLogExtMap.get(callLogId);
        if (simId != null) {
            // A failed lookup returns UNSPECIFIED_SIMID, which matches only if the stored SIM id
            // is that same value.
            long primarySimId = getSimId(0);
            if (primarySimId == simId) {
                return Sim.PRIMARY;
            }
            long secondarySimId = getSimId(1);
            if (secondarySimId == simId) {
                return Sim.SECONDARY;
            }
        }

        return Sim.UNSPECIFIED;
    }

    @Override
    public Intent getCallIntent(String number) {
        // The intent names no SIM; the SIM used follows the system setting that call(number,
        // primary) switches.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.fromParts("tel", number, null));

        return intent;
    }

    /**
     * Takes a slot index (0 or 1) and returns UNSPECIFIED_SIMID on any reflection failure.
     */
    private long getSimId(int sim) {
        long simId = UNSPECIFIED_SIMID;

        try {
            Class<?> cls = Class.forName("android.provider.Telephony$SIMInfo");
            Method method = cls.getDeclaredMethod("getSIMInfoBySlot", Context.class, int.class);
            Object simInfo = method.invoke(cls, mContext, sim);
            Field field = cls.getDeclaredField("mSimId");
            simId = (Long)field.get(simInfo);
        } catch (Exception ignore) {
            Log.e(TAG, "unable to get sim id for sim" + sim);
        }

        return simId;
    }

    @Override
    public Sim getCallPref() {
        // Both slot ids are read before the setting. Example: setting 7, primary 3, secondary 7,
        // so the result is SECONDARY.
        long primarySimId = getSimId(0);
        long secondarySimId = getSimId(1);
        // An absent setting reads as UNSPECIFIED_SIMID, which must not match a slot whose SIM id
        // cannot be read.
        long simId = Settings.System.getLong(mContext.getContentResolver(), SETTING_DEFAULT_SIMID, UNSPECIFIED_SIMID);
        if (simId == UNSPECIFIED_SIMID) {
            return Sim.UNSPECIFIED;
        }
        return (simId == primarySimId) ? Sim.PRIMARY
                : ((simId == secondarySimId) ? Sim.SECONDARY
                        : Sim.UNSPECIFIED);
    }

    @Override
    public void call(String number) {
        // With no usable preference the call starts as-is, and the setting is left untouched.
        Sim sim = getCallPref();
        switch (sim) {
            case PRIMARY:
                call(number, true);
                break;
            case SECONDARY:
                call(number, false);
                break;
            default:
                Intent intent = getCallIntent(number);
                mContext.startActivity(intent);
        }
    }

    @Override
    public void call(String number, boolean primary) {
        // Trace: the setting holds 3, the call uses slot 1 with id 7. mOldSimId becomes 3, the
        // setting becomes 7, the call starts and the restore is posted. A second call within one
        // second keeps 3 and reposts, so 3 is written back only once.
        int sim = primary ? 0 : 1;
        long simId = getSimId(sim);
        ContentResolver cr = mContext.getContentResolver();

        // Switch the system call sim for this call, then restore the previous one shortly after.
        // While a restore is pending the setting holds a switched id, so the saved value is kept.
        if (mOldSimId == UNSPECIFIED_SIMID) {
            mOldSimId = Settings.System.getLong(cr, SETTING_DEFAULT_SIMID, UNSPECIFIED_SIMID);
        }
        // The old value must be read before this write, or the restore would write back the new
        // id. A slot whose SIM id cannot be read leaves the setting as it is.
        if (simId != UNSPECIFIED_SIMID) {
            Settings.System.putLong(cr, SETTING_DEFAULT_SIMID, simId);
        }
        Intent intent = getCallIntent(number);
        mContext.startActivity(intent);
        // If the setting was absent, no restore is scheduled and the switched id stays in place.
        if (mOldSimId != UNSPECIFIED_SIMID) {
            // Runs on the looper of the thread that created this proxy, once, after the last call.
            mHandler.removeCallbacks(mRestoreCallSimSettingRunnable);
            mHandler.postDelayed(mRestoreCallSimSettingRunnable, RESTORE_CALL_SIM_SETTING_DELAY);
        }
    }

    /**
     * Writes mOldSimId back and clears it, so the next call reads the setting again.
     */
    private final Runnable mRestoreCallSimSettingRunnable = new Runnable() {
        @Override
        public void run() {
            Settings.System.putLong(mContext.getContentResolver(), SETTING_DEFAULT_SIMID, mOldSimId);
            mOldSimId = UNSPECIFIED_SIMID;
        }
    };

    @Override
    public void launchSettings() {
        Intent intent = new Intent();
        // An explicit component of the system Settings app.
        intent.setClassName("com.android.settings",
                "com.android.settings.gemini.SimManagement");
        // Starting only when an activity matches avoids ActivityNotFoundException; otherwise this
        // does nothing.
        if (mContext.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            mContext.startActivity(intent);
        }
    }

}
