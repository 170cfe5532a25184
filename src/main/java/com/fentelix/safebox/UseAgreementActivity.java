/*
 * Shows the privacy statement, or the usage agreement when the intent extra type is "syxy", in a
 * WebView, and reports the user's choice to the caller as RESULT_OK or RESULT_CANCELED. A quest
 * extra of 1 hides the cancel button so the screen only acknowledges; any other value, including
 * the default 0, offers agree and cancel. If the main page fails to load, the WebView is hidden
 * and the fallback layout is shown instead.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 用户协议与隐私声明Activity
 */
public class UseAgreementActivity extends AppCompatActivity {
    LinearLayout layout;
    TextView tv;
    WebView web;
    ProgressDialog pd;
    /**
     * Read by message 259: text of 1024 characters or more is rendered as HTML, and anything
     * shorter, empty or null falls back to the app_agreement string; a 500-character result, for
     * example, shows the built-in text.
     */
    String result;

    /*
    异步消息处理
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 258: //显示进度条
                    if (pd.isShowing()) pd.dismiss();
                    pd.show();
                    break;
                case 259: //关闭进度条
                    pd.dismiss();
                    if (result != null && !result.equals("") && result.length() >= 1024) {
                        tv.setText(Html.fromHtml(result));
                    } else {
                        tv.setText(R.string.app_agreement);
                    }
                    break;


                default:
                    break;
            }
        }
    };

    /**
     * 创建Activity
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_agreement);
        ActivityManager.getInstance().addActivity(UseAgreementActivity.this);
        Button btn_ok = findViewById(R.id.agreement_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OK button reports RESULT_OK whether its label reads 同意 or 确定, so the result
                // alone does not tell the acknowledge-only mode from agreement.
                UseAgreementActivity.this.setResult(Activity.RESULT_OK);//关闭当前窗口
                UseAgreementActivity.this.finish();
            }
        });
        Button btn_cancel = findViewById(R.id.agreement_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UseAgreementActivity.this.setResult(Activity.RESULT_CANCELED);//关闭当前窗口
                UseAgreementActivity.this.finish();
            }
        });

        //是否需要取消按钮
        Intent intent = this.getIntent();
        // Missing extras give quest 0 and a null type, which select the agree/cancel buttons and
        // the privacy page.
        int quest = intent.getIntExtra("quest", 0);
        String typeStr = intent.getStringExtra("type");
        if (quest == 1) { //仅提示查看隐私声明
            btn_cancel.setVisibility(View.GONE);
            btn_ok.setText("确定");
        } else {
            btn_cancel.setVisibility(View.VISIBLE);
            btn_ok.setText("同意");
        }

        //网页
        layout = findViewById(R.id.ua_layout);
        web = findViewById(R.id.ua_webView);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load followed links itself instead of passing
                // them to another app.
                return false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                int code = errorResponse.getStatusCode();
                Log.e("HTTPCODE1", "" + code);
                // This also fires for failed subresource requests; only the page itself swaps the
                // WebView for the fallback layout.
                if (code != 200 && request.isForMainFrame()) {
                    layout.setVisibility(View.VISIBLE);
                    web.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                int code = error.getErrorCode();
                Log.e("HTTPCODE2", "" + code);
                // Codes here are WebViewClient ERROR_* values, not HTTP statuses, so any load
                // error of the page itself hides the WebView.
                if (code != 200 && request.isForMainFrame()) {
                    layout.setVisibility(View.VISIBLE);
                    web.setVisibility(View.GONE);
                }

            }
        });

        // The current time in milliseconds is appended as the t parameter, so each load requests a
        // different URL.
        String url = Util.URL_HOME + "/safe_app_yszc.php?t=";
        // Any type other than "syxy", including null, keeps the privacy page.
        if(typeStr != null && typeStr.equals("syxy")) {
            url = Util.URL_HOME + "/safe_app_syxy.php?t=";
        }
        web.loadUrl(url + System.currentTimeMillis());
    }


}
