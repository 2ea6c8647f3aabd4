// Stand-in for Tencent XG push's XGPushRegisterResult (the receiver's registration report).
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
