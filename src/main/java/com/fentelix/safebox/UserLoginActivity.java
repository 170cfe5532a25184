/*
 * Runs one screen in three roles: login, registration and verification of the stored account's
 * password. The launching intent's checkMode extra picks verify over login, and onTip or the back
 * and Up handlers flip regMode, each time rebuilding the form through changeMode. onOkBtn
 * validates the input, shows the progress dialog through mHandler, and posts the credentials on a
 * worker thread. On success it stores the keys, email, password and WeChat profile and sets an OK
 * result carrying the keys and email. It then, by mode, offers automatic backup, shows a success
 * dialog, restores album settings or simply finishes. The worker and the handler share the message
 * field for dialog text.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends AppCompatActivity {

    EditText et_email,et_pwd;
    Button btn_ok,btn_tip;
    ProgressDialog pd;
    /**
     * Set only by onTip and cleared by the back key or Up arrow, each time followed by changeMode.
     */
    boolean regMode = false;//注册模式

    /**
     * Read once in onCreate from the checkMode extra; it never changes afterwards.
     */
    boolean checkMode = false;//false为登录模式 true为验证密码模式

    ImageView img;
    ActionBar actionBar;

    /**
     * Codes: 256 shows a success dialog that finishes on OK, 257 shows an error, 258 shows the
     * progress dialog, 259 hides it, and 260 offers automatic backup after registration. Texts
     * come from message.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 256://成功
                    new AlertDialog.Builder(UserLoginActivity.this)
                            .setTitle("成功")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                    break;
                case 257://错误
                    new AlertDialog.Builder(UserLoginActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setPositiveButton(R.string.ok,null).show();
                    break;
                case 258:
                    // Dismissing before showing lets a repeated 258 restart the dialog instead of
                    // stacking it.
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    pd.show();
                    break;
                case 259:
                    pd.dismiss();
                    break;
                case 260://提示是否自动备份
                    new AlertDialog.Builder(UserLoginActivity.this)
                            .setTitle("成功")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Choosing yes turns automatic backup on before closing;
                                    // either button finishes the screen.
                                    Util.setAutoBackup(UserLoginActivity.this,true,true);
                                    finish();
                                }
                            }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        ActivityManager.getInstance().addActivity(this);

        Intent intent = getIntent();
        // Missing extra means ordinary login mode.
        checkMode = intent.getBooleanExtra("checkMode",false);

        pd = new ProgressDialog(this);
        pd.setTitle("请稍等");
        pd.setMessage("正在与服务器通讯");
        // Not cancelable, so only code 259 from the worker removes it.
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);

        actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        btn_ok = findViewById(R.id.login_btn_ok);
        btn_tip = findViewById(R.id.login_btn_tip);

        et_email = findViewById(R.id.login_et_email);
        et_pwd = findViewById(R.id.login_et_pwd);
        img = findViewById(R.id.login_img);

        // Lays out the initial login or verify form, since regMode starts false.
        changeMode();

    }

    public void onTip(View view){
        //去注册
        if(!regMode){
            // Only switches from login to registration; a second tap while registering does
            // nothing.
            regMode = true;
            changeMode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Every switch wipes both fields and their errors first, so text typed in one mode never
     * carries into the other. In login or verify mode, a stored email is prefilled and focus moves
     * to the password.
     */
    public void changeMode(){
        et_email.setText("");
        et_pwd.setText("");
        et_email.setError(null,null);
        et_pwd.setError(null,null);
        et_email.requestFocus();
        TextView tv_get = findViewById(R.id.login_tv_get);

        if(regMode){
            btn_ok.setText(R.string.btn_reg);
            btn_tip.setVisibility(View.INVISIBLE);
            // Registration shows the new password in plain text, while the login branch masks it
            // again.
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            actionBar.setTitle(R.string.reg_title);
            img.setVisibility(View.GONE);
            tv_get.setVisibility(View.GONE);
            //注册
            et_email.setHint("请输入您的E-Mail");
            et_pwd.setHint("请设定一个登陆密码");
        }else {
            String email = Util.getUserEmail(this);
            if(!email.equals("")){
                et_email.setText(email);
                et_pwd.requestFocus();
            }
            if(checkMode){
                btn_ok.setText(R.string.btn_check);
                btn_tip.setVisibility(View.INVISIBLE);
                actionBar.setTitle(R.string.check_title);
            }else{
                btn_ok.setText(R.string.btn_login);
                btn_tip.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.login_title);
            }
            //登录
            et_email.setHint("填写您已注册过的E-Mail");
            et_pwd.setHint("请输入登录密码");
            img.setVisibility(View.VISIBLE);

            tv_get.setVisibility(View.VISIBLE);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);



        }


    }

    /**
     * Checks run in order: email not empty, then in registration a valid email format, then
     * password not empty, then in registration at least 5 characters. For example, registering
     * with "abcd" stops at the length check, while logging in with it reaches the server.
     */
    public void onOkBtn(View view){
        final String str_email = et_email.getText().toString();
        final String str_pwd = et_pwd.getText().toString();

        if(str_email.equals("")){
            et_email.requestFocus();
            et_email.setError("请填写您的电子邮箱");
            return;
        }
        if(regMode){
            //判定邮箱格式是否正确
            if(!Patterns.EMAIL_ADDRESS.matcher(str_email).matches()){
                et_email.requestFocus();
                et_email.setError("电子邮箱格式不正确");
                return;
            }
        }

        if(str_pwd.equals("")){
            et_pwd.requestFocus();
            et_pwd.setError("请填写密码");
            return;
        }

        if(regMode){
            if(str_pwd.length() < 5){
                et_pwd.requestFocus();
                et_pwd.setError("密码长度不能小于5个字符");
                return;
            }
        }
        Util.hideInput(this);
        // The spinner is shown before the thread starts, and only the worker's 259 hides it.
        mHandler.sendEmptyMessage(258);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                // The server mode is "reg" when registering and "get" for both login and verify.
                params.add(new NameValuePair("mode",regMode?"reg":"get"));
                params.add(new NameValuePair("email",str_email));
                params.add(new NameValuePair("password",str_pwd));
                params.add(new NameValuePair("device", Util.getDeviceId(UserLoginActivity.this)));
                params.add(new NameValuePair("ver",Util.getVersionCode(UserLoginActivity.this)+""));
                String result = Util.http_post(Util.URL_USER,params);
                try {
                    // The progress dialog stays up for another 500 ms after the reply before 259
                    // hides it.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                mHandler.sendEmptyMessage(259);
                // A null result is reported as a failure to reach the server.
                if(result!=null){
                    ResultData rd = new ResultData(result);
                    //返回成功
                    if(rd.code == ResultData.RESULT_CODE_OK){
                        final String keys = rd.getData("keys");
                        final String email = rd.getData("email");
                        final String password = rd.getData("password");
                        // Keys and email must both be present or nothing is stored; the password
                        // field is not checked here.
                        if(keys.equals("") || email.equals("")){
                            message = "获取到的数据不正确";
                            mHandler.sendEmptyMessage(257);
                            return;
                        }

                        Util.setKeys(UserLoginActivity.this,keys);
                        //存储电子邮箱
                        Util.setUserEmail(UserLoginActivity.this,email);
                        // The returned password and WeChat fields are stored as sent, even when
                        // empty, which also replaces any earlier binding.
                        Util.setLocalPassword(UserLoginActivity.this,password);
                        //保存微信。
                        Log.e("设置",rd.getData("unionid"));
                        Util.setUserUnionId(UserLoginActivity.this,rd.getData("unionid"));
                        Util.setUserNickname(UserLoginActivity.this,rd.getData("nickname"));
                        Util.setUserAvatar(UserLoginActivity.this,rd.getData("avatar"));

                        // The launching intent is reused as the result, and it is set before any
                        // dialog, so the caller gets the keys and email however the screen closes.
                        Intent intent = getIntent();
                        intent.putExtra("keys",keys);
                        intent.putExtra("email",email);
                        setResult(RESULT_OK,intent);
                        if(!checkMode){
                            if(regMode){
                                //注册成功
                                //获取空间大小
                                long size = Long.parseLong(rd.getData("free_size","0"));
                                // A free_size above zero, reported with its expiry date, leads to
                                // the backup offer (260); a missing value defaults to "0" and
                                // gives the plain success dialog (256).
                                if(size > 0){
                                    //显示文字
                                    String szStr = Util.formatFileSizeByKB(size);
                                    String expireDate = rd.getData("expire_date");

                                    message = "恭喜您注册成功.\n赠送您"+szStr+"云存储空间，\n有效期:"+expireDate+".\n是否立即开启加密后自动备份服务？";
                                    mHandler.sendEmptyMessage(260);
                                }else{
                                    message = "恭喜您注册成功.";
                                    mHandler.sendEmptyMessage(256);
                                }

                            }else{
                                //自动恢复相册
                                String albums = rd.getData("albums");
                                // Login restores the account's album list, which then shows the
                                // welcome dialog.
                                recoveryAlbums(albums);
                            }
                        }else{
                            //验证
                            finish();
                        }
                    }else{
                        //服务器返回错误信息
                        message = rd.msg;
                        // A non-OK code shows the server's own message.
                        mHandler.sendEmptyMessage(257);
                    }
                }else{
                    message = "访问服务器失败";
                    mHandler.sendEmptyMessage(257);
                }
            }
        }).start();
    }

    /**
     * Shared between the worker thread, which sets it, and mHandler, which displays it; set it
     * before posting 256, 257 or 260.
     */
    String message = "";

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // While registering, the Up arrow returns to the login form instead of closing the
            // screen.
            if(regMode){
                regMode = false;
                changeMode();
            }else{
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only in registration mode, to return to login; otherwise it behaves
        // normally.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(regMode){
                regMode = false;
                changeMode();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //自动恢复相册
    public void recoveryAlbums(String albums){
        // Expects a JSON array of objects with name, aid, type and status, passing each to
        // Util.addAlbumForSync. A bad entry stops the loop there, leaving earlier entries added.
        try {
            JSONArray jsonArray = new JSONArray(albums);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject item = jsonArray.getJSONObject(i);
                String name = item.getString("name");
                String aid = item.getString("aid");
                int type = item.getInt("type");
                int status = item.getInt("status");
                Util.addAlbumForSync(this,name,type,status,aid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //提示
        message = "欢迎回来，已为您恢复相册配置.";
        // The welcome dialog is posted even when parsing failed or the list was empty.
        mHandler.sendEmptyMessage(256);
    }

    public void onGetPassword(View view){
        // Opens the same password screen UserActivity uses, but titled for recovering a forgotten
        // password.
        Intent intent = new Intent(this,GetPasswordActivity.class);
        intent.putExtra("title","找回密码");
        startActivity(intent);


    }
}
