/*
 * Stores one boolean in the app's "<package>.promotion" preferences. It uses commit, which is
 * synchronous, so the value is saved before the call returns.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;

public class Utils {

    /**
     * Writes to the same "<package>.promotion" preferences that GdprHelper reads.
     */
    public static void savePlayerPreference(Activity activity, String key, boolean value) {
        activity.getSharedPreferences(activity.getPackageName() + ".promotion", Context.MODE_PRIVATE)
                .edit().putBoolean(key, value).commit();
    }
}
