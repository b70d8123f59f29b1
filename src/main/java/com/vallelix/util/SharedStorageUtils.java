/*
 * Reads and writes the signed-in network and account ids in one private preferences file, one key
 * each.
 */
package com.vallelix.util;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.Nullable;

/** The signed-in account and network, kept in the app's shared preferences. */
public class SharedStorageUtils {
    private static final String NETWORK_EID = "networkEid";
    private static final String ACCOUNT_ID = "accountId";

    private final SharedPreferences preferences;

    public SharedStorageUtils(Context context) {
        // Every instance opens the same file by name, so values written through one are seen by
        // all.
        preferences = context.getSharedPreferences("vallelix", Context.MODE_PRIVATE);
    }

    @Nullable
    public String getNetworkEid() {
        // Null when nothing was ever stored.
        return preferences.getString(NETWORK_EID, null);
    }

    public void setNetworkEid(String networkEid) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value; a null value removes the key.
        preferences.edit().putString(NETWORK_EID, networkEid).apply();
    }

    @Nullable
    public String getAccountId() {
        return preferences.getString(ACCOUNT_ID, null);
    }

    public void setAccountId(String accountId) {
        preferences.edit().putString(ACCOUNT_ID, accountId).apply();
    }
}
