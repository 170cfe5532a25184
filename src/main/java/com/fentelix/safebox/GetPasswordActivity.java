/*
 * Runs a two-step password reset. Step one (page 0) checks the email and posts mode
 * mailCodeGetPass to Util.URL_USER; on success it switches to the second layout. Step two (page 1)
 * checks the code and new password, posts mode getPass with email, code and password, and stores
 * the password the server returns through Util.setLocalPassword. Network calls run on worker
 * threads that report back through mHandler by message number, leaving text for dialogs in
 * message. Util.isLogin is cleared while the screen is open and restored in onDestroy.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class GetPasswordActivity extends AppCompatActivity {
    /**
     * Value of Util.isLogin on entry, put back by onDestroy.
     */
    boolean mIsLogin;
    /**
     * str_email is kept from step one and sent again in step two. message is written by a worker
     * thread just before it sends 257, so the handler reads the matching text.
     */
    String str_email,message;
    LinearLayout layout1,layout2;
    EditText et_email,et_code,et_pass;
    ProgressDialog pd;
    /**
     * 0 while the email layout shows, 1 after the server accepted the email; onNext branches on
     * it.
     */
    int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_password);
        ActivityManager.getInstance().addActivity(this);
        mIsLogin=Util.isLogin;
        // With Util.isLogin false, the CustomApplication background listener does not act while
        // this screen is open, for example while another app is in front.
        Util.isLogin=false;
        String title=getIntent().getStringExtra("title");
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
        layout1=findViewById(R.id.get_layout1);
        layout2=findViewById(R.id.get_layout2);
        et_email=findViewById(R.id.get_et_email);
        et_code=findViewById(R.id.get_et_code);
        et_pass=findViewById(R.id.get_et_password);
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.GONE);
        page=0;

        // Built once and reused by messages 258 and 259; it is not cancelable, so the user waits
        // for the server.
        pd=new ProgressDialog(this);
        pd.setTitle("请稍等");
        pd.setMessage("正在与服务器通讯");
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);
    }
    private Handler mHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, where the worker threads hand off UI changes by message
            // number.
            switch (msg.what) {
                //进度条显示
                case 258:
                    if(pd.isShowing()) pd.dismiss();
                    pd.show();
                    break;
                //进度条隐藏
                case 259:
                    pd.dismiss();
                    break;
                //错误信息
                case 257:
                    new AlertDialog.Builder(GetPasswordActivity.this).setTitle("错误")
                            .setMessage(message).setPositiveButton(R.string.ok, null).show();
                    break;
                case 256:
                    new AlertDialog.Builder(GetPasswordActivity.this).setTitle("成功")
                            .setMessage(message).setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                    break;
                case 261:
                    // 261 swaps the email layout for the code and password layout and shows the
                    // address the code was sent to.
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    TextView tv_tips=findViewById(R.id.get_tv_tips);
                    tv_tips.setText(String.format("我们已往您的邮箱：%s发送了验证码邮件，请登录邮箱查看(若未收到，请检查垃圾邮件箱或重新发送)并连同新密码一起填写：",str_email));
                    break;
                case 262:
                    // 262 ends the flow: OK closes the screen.
                    new AlertDialog.Builder(GetPasswordActivity.this).setTitle("成功")
                            .setMessage("您已重置密码，请使用新密码重新登录").setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                    break;
            }
        }
    };

    public void onNext(View view) {
        String str_code,str_pass;
        if(page==0) {
            str_email=et_email.getText().toString();
            Util.hideInput(this);
            // Empty input and a string that Patterns.EMAIL_ADDRESS rejects are stopped here with a
            // field error and no request.
            if(str_email.equals("")) {
                et_email.requestFocus();
                et_email.setError("请填写您的电子邮箱");
            }else if(!Patterns.EMAIL_ADDRESS.matcher(str_email).matches()) {
                et_email.requestFocus();
                et_email.setError("电子邮箱格式不正确");
            }else {
                mHandler.sendEmptyMessage(258);
                //获取找回密码邮箱验证码
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValuePair> pairList = new ArrayList<>();
                        pairList.add(new NameValuePair("mode", "mailCodeGetPass"));
                        pairList.add(new NameValuePair("email", str_email));
                        String result = Util.http_post(Util.URL_USER, pairList);
                        try {
                            // Sleeping after the reply keeps the spinner up at least half a second
                            // before 259 hides it.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        mHandler.sendEmptyMessage(259);
                        if (result != null) {
                            ResultData data = new ResultData(result);
                            // page is set on the worker before 261 is sent, so the next onNext
                            // already takes the second branch once the new layout shows.
                            if (data.code == ResultData.RESULT_CODE_OK) {
                                page=1;
                                mHandler.sendEmptyMessage(261);
                            } else {
                                message = data.msg;
                                mHandler.sendEmptyMessage(257);
                            }
                        } else {
                            message = "访问服务器失败";
                            mHandler.sendEmptyMessage(257);
                        }
                    }
                }).start();
            }
        }else {
            //最终提交获取密码的数据
            str_code=et_code.getText().toString();
            str_pass=et_pass.getText().toString();
            Util.hideInput(this);
            if(str_code.equals("")) {
                et_code.requestFocus();
                et_code.setError("请填写收到的验证码");
            }else if(str_pass.equals("")) {
                et_pass.requestFocus();
                et_pass.setError("请填写密码");
            }else if(str_pass.length()<5) {
                et_pass.requestFocus();
                et_pass.setError("密码长度不能小于5个字符");
            }else {
                mHandler.sendEmptyMessage(258);
                //提交验证码和新密码
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<NameValuePair> pairList = new ArrayList<>();
                        pairList.add(new NameValuePair("mode", "getPass"));
                        pairList.add(new NameValuePair("email", str_email));
                        pairList.add(new NameValuePair("code", str_code));
                        pairList.add(new NameValuePair("password", str_pass));
                        String result = Util.http_post(Util.URL_USER, pairList);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        mHandler.sendEmptyMessage(259);
                        if (result != null) {
                            ResultData data = new ResultData(result);
                            if (data.code == ResultData.RESULT_CODE_OK) {
                                // The stored value is the password field from the server's reply,
                                // not str_pass as typed.
                                Util.setLocalPassword(GetPasswordActivity.this,data.getData("password"));
                                mHandler.sendEmptyMessage(262);
                            } else {
                                message = data.msg;
                                mHandler.sendEmptyMessage(257);
                            }
                        } else {
                            message = "访问服务器失败";
                            mHandler.sendEmptyMessage(257);
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; the event still goes to the superclass.
        if(item.getItemId()== android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        // Restores the login state saved in onCreate, whichever way the screen closes.
        Util.isLogin=mIsLogin;
        super.onDestroy();
    }
}
