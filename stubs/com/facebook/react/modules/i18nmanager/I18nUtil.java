/* Stand-in for React Native's I18nUtil (its Android artifact cannot run here): stores the allow-RTL flag in SharedPreferences. */
package com.facebook.react.modules.i18nmanager;

import android.content.Context;

/**
 * Only allowRTL exists here; React Native's I18nUtil also has isRTL and forceRTL.
 */
public class I18nUtil {

    private static final String PREFS_NAME = "com.facebook.react.modules.i18nmanager.I18nUtil";
    private static final String ALLOW_RTL_KEY = "RCTI18nUtil_allowRTL";

    private static final I18nUtil INSTANCE = new I18nUtil();

    private I18nUtil() {
    }

    public static I18nUtil getInstance() {
        return INSTANCE;
    }

    public void allowRTL(Context context, boolean allowRTL) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(ALLOW_RTL_KEY, allowRTL)
                .apply();
    }
}
