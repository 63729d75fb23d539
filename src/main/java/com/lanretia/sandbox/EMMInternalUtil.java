/*
 * Hands out a new DataContainer over the named private SharedPreferences on every call, and
 * returns the fixed package name com.lanretia.emm.
 */
package com.lanretia.sandbox;

import android.content.Context;

import com.lanretia.sandbox.container.DataContainer;

public final class EMMInternalUtil {
    /** EMM 客户端的包名 */
    private static final String EMM_PACKAGE_NAME = "com.lanretia.emm";

    private EMMInternalUtil() {
    }

    public static DataContainer getDataContainer(Context context, String name) {
        return new DataContainer(context, name);
    }

    public static String getEMMPackageName() {
        return EMM_PACKAGE_NAME;
    }
}
