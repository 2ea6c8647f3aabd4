// Stand-in for the WeChat SDK's WXAPIFactory. There is no WeChat app here: a share or a sign-in sent
// with sendReq completes at once, and WeChat's answer (errCode 0) is delivered the way WeChat delivers
// it, by starting the app's <package>.wxapi.WXEntryActivity, whose handleIntent hands it to onResp.
// A sign-in's code stands for the device's WeChat user: made once and kept.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public class WXAPIFactory {
    private static final String EXTRA_TYPE = "wx_stand_in_resp_type";
    private static final String EXTRA_ERR_CODE = "wx_stand_in_resp_err_code";
    private static final String EXTRA_TRANSACTION = "wx_stand_in_resp_transaction";
    private static final String EXTRA_CODE = "wx_stand_in_resp_code";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                boolean auth = req instanceof SendAuth.Req;
                if (!auth && (!(req instanceof SendMessageToWX.Req) || ((SendMessageToWX.Req) req).message == null)) {
                    return false;
                }
                Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                        .putExtra(EXTRA_TYPE, req.getType()).putExtra(EXTRA_ERR_CODE, 0)
                        .putExtra(EXTRA_TRANSACTION, req.transaction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (auth) {
                    SharedPreferences sp = context.getSharedPreferences("wechat_stand_in", Context.MODE_PRIVATE);
                    String code = sp.getString("code", null);
                    if (code == null) {
                        code = UUID.randomUUID().toString().replace("-", "");
                        sp.edit().putString("code", code).commit();
                    }
                    intent.putExtra(EXTRA_CODE, code);
                }
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int type = intent == null ? 0 : intent.getIntExtra(EXTRA_TYPE, 0);
                if (type != SendMessageToWX.TYPE && type != SendAuth.TYPE) {
                    return false;
                }
                BaseResp resp;
                if (type == SendAuth.TYPE) {
                    SendAuth.Resp authResp = new SendAuth.Resp();
                    authResp.code = intent.getStringExtra(EXTRA_CODE);
                    resp = authResp;
                } else {
                    resp = new SendMessageToWX.Resp();
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
