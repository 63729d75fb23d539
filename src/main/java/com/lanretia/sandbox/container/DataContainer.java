/*
 * Read-only view over one private SharedPreferences file chosen by name; getString returns the
 * caller's default when the key is absent.
 */
package com.lanretia.sandbox.container;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用数据中的一个命名容器，保存在同名的 SharedPreferences 中
 */
public class DataContainer {
    private final SharedPreferences preferences;

    public DataContainer(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
