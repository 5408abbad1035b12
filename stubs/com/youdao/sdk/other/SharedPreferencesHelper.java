// Stand-in for the Youdao ad SDK (com.youdao.sdk.other.SharedPreferencesHelper).
package com.youdao.sdk.other;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("youdao_sdk", Context.MODE_PRIVATE);
    }
}
