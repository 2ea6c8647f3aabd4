// Stand-in for Tencent XG push's service.cache.CacheManager: reads back the registration (the token).
package com.tencent.android.tpush.service.cache;

import android.content.Context;

import com.tencent.android.tpush.XGPushConfig;

public class CacheManager {

    public static String getRegisterInfo(Context context) {
        return XGPushConfig.getToken(context);
    }
}
