/*
 * Receives WeChat requests and responses through the SDK's handleIntent, which calls onReq or
 * onResp. Only a successful SendAuth response does any work. A background thread posts code and
 * state in wxLogin mode, and adds the stored e-mail and password when the state is the bind one.
 * It stores a non-null reply in the static Util.wxLoginResult, then finishes on the UI thread.
 * Every other path finishes at once.
 */
package com.fentelix.safebox.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fentelix.safebox.NameValuePair;
import com.fentelix.safebox.Util;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * WeChat hands its sign-in answer to this activity. A granted SendAuth code is sent to the
 * server; its reply is left in Util.wxLoginResult for MainActivity (state "fentelix_wx_login")
 * or UserActivity (state "fentelix_wx_bind") to read in onResume.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Util.APP_ID, false);
        // If the SDK does not handle the launch intent, the activity finishes right away.
        if (!api.handleIntent(getIntent(), this)) finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery before it is handed to the
        // SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Failed, cancelled and non-auth responses finish without touching Util.wxLoginResult.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) resp;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode", "wxLogin"));
                // The network call runs off the main thread. auth is captured effectively final,
                // so the thread reads code and state from the response object.
                params.add(new NameValuePair("code", auth.code));
                params.add(new NameValuePair("state", auth.state));
                if ("fentelix_wx_bind".equals(auth.state)) {
                    params.add(new NameValuePair("email", Util.getUserEmail(WXEntryActivity.this)));
                    params.add(new NameValuePair("password", Util.getLocalPassword(WXEntryActivity.this)));
                }
                String result = Util.http_post(Util.URL_USER, params);
                // A null reply keeps whatever value was there before; the activity finishes either
                // way.
                if (result != null) Util.wxLoginResult = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }).start();
    }
}
