/*
 * Stand-in for the phone's MediaTek SIM framework, which Android's SDK does not have. The proxies
 * read it by reflection as android.provider.Telephony$SIMInfo. It is on the test class path only,
 * never in the APK: the example and the tests put SIMs into its two slots.
 */
package android.provider;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Telephony$SIMInfo {

    private static final Telephony$SIMInfo[] sSlots = new Telephony$SIMInfo[2];

    public long mSimId;

    public String mDisplayName;

    public static void insertSIM(int slot, long simId, String displayName) {
        Telephony$SIMInfo info = new Telephony$SIMInfo();
        info.mSimId = simId;
        info.mDisplayName = displayName;
        sSlots[slot] = info;
    }

    public static void removeAll() {
        sSlots[0] = null;
        sSlots[1] = null;
    }

    public static List<Telephony$SIMInfo> getInsertedSIMList(Context context) {
        List<Telephony$SIMInfo> inserted = new ArrayList<Telephony$SIMInfo>();
        for (Telephony$SIMInfo info : sSlots) {
            if (info != null) {
                inserted.add(info);
            }
        }
        return inserted;
    }

    public static Telephony$SIMInfo getSIMInfoBySlot(Context context, int slot) {
        return sSlots[slot];
    }
}
