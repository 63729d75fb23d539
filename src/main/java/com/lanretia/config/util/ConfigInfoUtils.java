/*
 * Reads one string from the private SharedPreferences container named emm_config, giving an empty
 * string when the key has no stored value.
 */
package com.lanretia.config.util;

import android.content.Context;

import com.lanretia.sandbox.EMMInternalUtil;

public final class ConfigInfoUtils {
    /** EMM 客户端写入的配置 */
    private static final String CONFIG_CONTAINER = "emm_config";

    private ConfigInfoUtils() {
    }

    public static String getConfigValue(Context context, String key) {
        return EMMInternalUtil.getDataContainer(context, CONFIG_CONTAINER).getString(key, "");
    }
}
