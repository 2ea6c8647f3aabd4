// Stand-in for Tencent XG push's XGPushShowedResult (a shown notification; the stand-in posts none).
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
