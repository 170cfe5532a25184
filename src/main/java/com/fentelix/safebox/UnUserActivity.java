/*
 * Walks the user through deleting their account in two pages, tracked by the field page. On page
 * 0, onNext does one of two things. An anonymous user confirms and the UI switches straight away
 * with message 263. Otherwise it opens UserLoginActivity in check mode, and the email that comes
 * back passes through onActivityResult to sendEmail, which requests a verification code and shows
 * page 1 through message 261. On page 1, onNext posts the unUser request with the email, the
 * entered code and the local password. Network calls run on worker threads, which store text in
 * message and then send integer codes to mHandler, which does the UI work; onCreate must have
 * built pd and the views before any code arrives.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 账号注销Activity
 */
public class UnUserActivity extends AppCompatActivity {
    Button btn;
    LinearLayout layout1;
    LinearLayout layout2;
    TextView tv_tips2;
    EditText et_code;
    /**
     * 0 shows layout1 with the start button and 1 shows layout2 with the code field; onNext
     * branches on it, and it becomes 1 only after the anonymous confirmation or a successful code
     * email.
     */
    int page;
    /**
     * Set by the worker threads just before they send 257, then read by mHandler when it builds
     * the error dialog, so the assignment must come before the send.
     */
    String message;
    ProgressDialog pd;
    /**
     * In anonymous mode this holds the serial copied from et_code rather than an email; in both
     * modes it is sent as the email field of each request.
     */
    String str_email; //用户邮件地址
    /*
    异步消息处理
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case runs on the main thread, where this Handler is created with the activity,
            // so worker threads reach the views only through these codes.
            switch (msg.what) {
                case 256: //提示成功信息
                    new AlertDialog.Builder(UnUserActivity.this)
                            .setTitle("成功")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();
                    break;
                case 257: //提示错误信息
                    new AlertDialog.Builder(UnUserActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null).show();
                    break;
                case 258: //显示进度条
                    if (pd.isShowing()) pd.dismiss();
                    pd.show();
                    break;
                case 259: //关闭进度条
                    pd.dismiss();
                    break;
                case 261: //电子邮箱模式页面切换
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    tv_tips2.setText(String.format("我们已往您的邮箱：%s发送了验证码邮件，请登录邮箱查看并填写：", str_email));
                    btn.setText("确定注销");
                    break;
                case 262: //完全注销成功
                    // The stored user email is overwritten with an empty string before the final
                    // dialog, whose OK button closes the screen.
                    Util.setUserEmail(UnUserActivity.this, "");
                    new AlertDialog.Builder(UnUserActivity.this)
                            .setTitle("成功")
                            .setMessage("您已成功注销账号，在您退出应用后将不能再使用当前账号登录.")
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).show();

                    break;
                case 263: //匿名模式页面切换
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    tv_tips2.setText("您正在匿名使用，注销后此序列号将不再可用，请确保注销前已导出所有重要数据。");
                    TextView tv_ettitle = findViewById(R.id.un_tv_ettitle);
                    tv_ettitle.setText("您的序列号：");
                    et_code.setHint("");
                    // The field shows the stored user email value as the serial and is disabled,
                    // so the user cannot change what is submitted.
                    et_code.setText(Util.getUserEmail(UnUserActivity.this));
                    et_code.setEnabled(false);
                    // Copying the field into str_email means the later unUser request sends the
                    // same serial as both email and code.
                    str_email = et_code.getText().toString();
                    btn.setText("确定注销");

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
        setContentView(R.layout.activity_un_user);
        ActivityManager.getInstance().addActivity(UnUserActivity.this);
        // Util.isLogin is set false for the lifetime of this screen and set back to true in
        // onDestroy.
        Util.isLogin = false;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //显示返回图标
            actionBar.setTitle("注销账户");
        }

        btn = findViewById(R.id.unuser_btn);
        layout1 = findViewById(R.id.un_layout1);
        layout2 = findViewById(R.id.un_layout2);
        tv_tips2 = findViewById(R.id.un_tv_tips2);
        et_code = findViewById(R.id.un_et_code);

        //提示信息
        TextView tv_tips1 = findViewById(R.id.un_tv_tips1);
        // The un_tips string is a format pattern whose placeholder receives the app's base
        // directory.
        tv_tips1.setText(String.format(getString(R.string.un_tips), Util.getBaseDir(this)));

        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        page = 0;
        //进度条
        pd = new ProgressDialog(UnUserActivity.this);
        pd.setTitle("请稍等");
        pd.setMessage("正在与服务器通讯");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
        
    }

    /**
     * 下一页按钮的click事件
     *
     * @param v v
     */
    public void onNext(View v) {
        // Login mode 2 is treated as anonymous use throughout this method.
        int loginMode = Util.getUserLoginMode(UnUserActivity.this);
        if (page == 0) {
            if(loginMode == 2) { //匿名用户
                //确认账号删除
                new AlertDialog.Builder(this).setTitle("注销账号")
                        .setMessage("您确定要注销账号吗？此操作是不可恢复的！")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setNegativeButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        page = 1;
                                        mHandler.sendEmptyMessage(263); //切换界面
                                    }
                                }).setPositiveButton("取消", null).show();
            } else {
                Intent intent = new Intent(UnUserActivity.this, UserLoginActivity.class);
                intent.putExtra("checkMode", true); //登录界面仅用来验证当前登录用户
                // The result arrives in onActivityResult, which continues the email path.
                startActivityForResult(intent, Util.REQUEST_CODE_LOGIN);
            }
        } else { //验证邮件信息，提交注销数据
            final String str_code = et_code.getText().toString();
            Util.hideInput(UnUserActivity.this); //隐藏软键盘
            // An empty field stops here with a mode-specific error and no request is sent; in
            // anonymous mode this happens only when the stored serial is empty.
            if (str_code.equals("")) { //判断必填项
                et_code.requestFocus();
                if(loginMode == 2) {
                    et_code.setError("请填写您的序列号");
                }else {
                    et_code.setError("请填写收到的验证码");
                }
                return;
            }
            mHandler.sendEmptyMessage(258); //显示进度条
            // str_code is final so the anonymous Runnable can capture it; str_email and the
            // password are read inside the thread.
            new Thread(new Runnable() { //开启新线程提交注销数据
                @Override
                public void run() {
                    //提交注销数据
                    List<NameValuePair> pairs = new ArrayList<>();
                    pairs.add(new NameValuePair("mode", "unUser"));
                    pairs.add(new NameValuePair("email", str_email));
                    pairs.add(new NameValuePair("code", str_code));
                    pairs.add(new NameValuePair("password", Util.getLocalPassword(UnUserActivity.this)));
                    String result = Util.http_post(Util.URL_USER, pairs);

                    try {
                        // After the response arrives the thread waits 2000 ms more before
                        // dismissing the spinner; an interruption simply ends the wait early.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }

                    mHandler.sendEmptyMessage(259); //移除进度条
                    if (result != null) {
                        //解析JSON, 判断注销结果
                        ResultData resultData = new ResultData(result);
                        // Only RESULT_CODE_OK counts as success; any other code shows the server's
                        // msg via 257 and page stays 1, so the user can press the button again.
                        if (resultData.code == ResultData.RESULT_CODE_OK) {//注销成功
                            mHandler.sendEmptyMessage(262);
                        } else {//注销失败
                            message = resultData.msg;
                            mHandler.sendEmptyMessage(257); //提示错误信息
                        }
                    } else {
                        // A null result from http_post is treated as a connection failure.
                        message = "访问服务器失败";
                        mHandler.sendEmptyMessage(257); //提示错误信息
                   }


                }
            }).start(); //开启新线程需执行start方法
        }

    }


    /**
     * 处理邮箱登录返回消息
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the login check continues; a cancelled login goes straight
        // to super without a dialog.
        if (resultCode == Activity.RESULT_OK && requestCode == Util.REQUEST_CODE_LOGIN) {
            if (data != null) {
                // The returned value replaces str_email, and a null or empty value leads to the
                // error dialog below.
                str_email = data.getStringExtra("email");
                if (str_email != null && !str_email.equals("")) {
                    // Returning here skips super.onActivityResult on the success path.
                    sendEmail(); //申请注销账号验证码
                    return;
                }

            }
            new AlertDialog.Builder(this)
                    .setTitle("错误")
                    .setMessage("获取电子邮箱失败")
                    .setPositiveButton(R.string.ok, null).show();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * 获取注销账号验证码邮件
     */
    public void sendEmail() {
        // Requests the verification mail for str_email; on success it moves to page 1 via 261,
        // otherwise page stays 0 and an error is shown.
        mHandler.sendEmptyMessage(258); //显示进度条
        new Thread(new Runnable() { //开启新线程提交邮件
            @Override
            public void run() {
                //申请注销账号验证码
                List<NameValuePair> pairs = new ArrayList<>();
                pairs.add(new NameValuePair("mode", "mailCodeUnUser"));
                pairs.add(new NameValuePair("email", str_email));
                String result = Util.http_post(Util.URL_USER, pairs);
                try {
                    // Same pattern as the unUser request, but the spinner stays for an extra 500
                    // ms.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                mHandler.sendEmptyMessage(259); //移除进度条
                if (result != null) {
                    //解析JSON, 判断邮件发送结果
                    ResultData resultData = new ResultData(result);
                    if (resultData.code == ResultData.RESULT_CODE_OK) {//邮件发送成功
                        // page is set on the worker thread before 261 is posted, so the next
                        // onNext call takes the submit branch once the code field is visible.
                        page = 1;
                        mHandler.sendEmptyMessage(261); //页面切换
                    } else {//邮件发送失败
                        message = resultData.msg;
                        mHandler.sendEmptyMessage(257); //提示错误信息
                    }
                } else {
                    message = "访问服务器失败";
                    mHandler.sendEmptyMessage(257); //提示错误信息
                }
            }
        }).start(); //开启新线程需执行start方法
    }

    /**
     * 监听左上角导航监听事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            this.finish(); //结束当前Activity
        }
        // super is still called for the home item after finish has been requested.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        // Restores the flag cleared in onCreate, whichever path closed the screen.
        Util.isLogin = true;
        super.onDestroy();
    }
}
