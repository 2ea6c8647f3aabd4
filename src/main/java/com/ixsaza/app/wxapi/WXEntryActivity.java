/*
 * Receives callbacks from the WeChat SDK: onCreate and onNewIntent each hand their intent to the
 * IWXAPI, which calls back onReq or onResp on this activity. onResp shows a toast for each listed
 * error code. On code 0 with an authorization response, it stores that response's code in the
 * static PlatformAPI.WECHAT_AUTH_CODE for other parts of the app to read, and then the activity
 * finishes itself.
 */
package com.ixsaza.app.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixsaza.app.R;
import com.ixsaza.app.model.constant.PlatformAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends ActionBarActivity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; onNewIntent relies on it already being set.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        api=WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
        // Dispatches the launching intent, so a response that started this activity reaches
        // onResp.
        api.handleIntent(getIntent(), this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the intent now being
        // handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        switch (baseReq.getType()){

        }
    }

    @Override
    public void onResp(BaseResp baseResp) {

        switch (baseResp.errCode){
            case -5:
                Toast.makeText(WXEntryActivity.this,"不支持错误",Toast.LENGTH_SHORT).show();
                break;
            case -4:
                Toast.makeText(WXEntryActivity.this,"认证被否决",Toast.LENGTH_SHORT).show();
                break;
            case -3:
                Toast.makeText(WXEntryActivity.this,"发送失败",Toast.LENGTH_SHORT).show();
                break;
            case -2:
                Toast.makeText(WXEntryActivity.this,"用户取消",Toast.LENGTH_SHORT).show();
                break;
            case -1:
                Toast.makeText(WXEntryActivity.this,"一般错误",Toast.LENGTH_SHORT).show();
                break;
            case 0:
                // Code 0 is acted on only for auth responses; other successful response types go
                // straight to finish.
                if (baseResp instanceof SendAuth.Resp) {
                    SendAuth.Resp resp=(SendAuth.Resp)baseResp;
                    Log.e("WXEntryActivity","auth code received");
                    PlatformAPI.WECHAT_AUTH_CODE = resp.code;
                }
                break;
            default:
                break;
        }
        // Runs after every code, including unlisted ones, so the activity closes once each
        // response is handled.
        finish();
    }
}
