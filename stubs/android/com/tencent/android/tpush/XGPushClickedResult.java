// Stand-in for Tencent XG push's XGPushClickedResult (a notification click; the stand-in posts none).
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private long mActionType;

    public long getActionType() {
        return mActionType;
    }
}
