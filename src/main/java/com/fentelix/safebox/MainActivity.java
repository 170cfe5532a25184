/*
 * Entry screen that uses the locally stored keys, email, password and login mode to choose between
 * a registration and login choice, an email-setup form, a disguise screen or an unlock step.
 * onCreate calls checkAgree, which creates the WeChat API and then runs checkMode, either at once
 * or after the agreement dialog is accepted. Login results come back through onActivityResult from
 * child activities, or through Util.wxLoginResult, which onResume reads. Successful logins pass
 * through checkBiometricPrompt to startAlbumActivity. Worker threads report back only by setting
 * the shared message field and posting a code to mHandler. The mode field set by checkMode decides
 * what userLogin and anonLogin do.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentelix.safebox.biometriclib.BiometricPromptManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate. checkBiometricPrompt and checkMode ask it whether biometrics are
     * available, and startBiometric runs the prompt through it.
     */
    private BiometricPromptManager mManager;
    /**
     * Assigned only in checkAgree, right before checkMode, so it stays null until the agreement
     * has been accepted. checkMode and wxLogin dereference it.
     */
    IWXAPI msgApi; //微信api

    /**
     * Set by checkMode to 1 (login/register choice) or 3 (email form). For any other value
     * userLogin does nothing and anonLogin opens the anonymous login.
     */
    int mode=0;
    /**
     * Written on a worker thread or in onResume just before code 258 or 260 is posted; mHandler
     * reads it on the main thread to fill the dialog text.
     */
    String message= "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registers with the same shared ActivityManager instance that OpeningActivity calls
        // exit() on.
        ActivityManager.getInstance().addActivity(this);
        mManager=BiometricPromptManager.from(this);
        // All remaining setup, including the WeChat API and the layout choice, happens inside
        // checkAgree.
        checkAgree();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the password check returns, this screen finishes. On RESULT_OK the albums open
        // first; otherwise the user is left with no entry screen.
        if (requestCode==Util.REQUEST_CODE_PASSWORD_CHECK){
            if (resultCode==RESULT_OK){ Util.startAlbums(MainActivity.this); }
            finish();
        }
        // Login results are read only on RESULT_OK, so the data extras are expected to be present
        // here.
        if (resultCode==RESULT_OK){
            if (requestCode==Util.REQUEST_CODE_LOGIN){
                String keys=data.getStringExtra("keys");
                String email=data.getStringExtra("email");
                // Both extras must be non-empty; otherwise nothing changes and the current layout
                // stays on screen.
                if (keys!=null && !keys.equals("") && email!=null && !email.equals("")) {
                    // Login mode 0 marks an account login, 2 (below) an anonymous one, and 1 is
                    // set by the WeChat path in onResume; checkMode treats 1 as needing the email
                    // form.
                    Util.setUserLoginMode(MainActivity.this,0);
                    checkBiometricPrompt();
                }
            }else if (requestCode==Util.REQUEST_CODE_LOGIN_ANON){
                String keys=data.getStringExtra("keys");
                String email=data.getStringExtra("email");
                if (keys!=null && !keys.equals("") && email!=null && !email.equals("")) {
                    Util.setUserLoginMode(MainActivity.this,2);
                    checkBiometricPrompt();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In mode 1 this opens UserLoginActivity, whose result returns through onActivityResult under
     * REQUEST_CODE_LOGIN. In mode 3 it submits the email form.
     */
    public void userLogin(View v){
        if (mode==1) {
            startActivityForResult(new Intent(this, UserLoginActivity.class), Util.REQUEST_CODE_LOGIN);
        } else if (mode==3) {
            setUserEmail();
        }
    }

    /**
     * The checks run in order, and the first failure focuses its field, sets an error on it and
     * returns. The email must be non-empty and match Patterns.EMAIL_ADDRESS. The password must be
     * non-empty and at least 5 characters, so "abcd" is rejected and "abcde" passes.
     */
    public void setUserEmail(){
        TextView et=findViewById(R.id.main_et_email);
        String email=et.getText().toString();
        if (email.equals("")) {
            et.requestFocus();
            et.setError("请填写电子邮箱");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            et.requestFocus();
            et.setError("电子邮箱格式不正确");
            return;
        }
        TextView pt=findViewById(R.id.main_et_pwd);
        String pwd=pt.getText().toString();
        if (pwd.equals("")) {
            pt.requestFocus();
            pt.setError("请填写密码");
            return;
        }
        if (pwd.length()<5) {
            pt.requestFocus();
            pt.setError("密码长度不能小于5个字符");
            return;
        }
        // The HTTP call runs off the main thread; results reach the UI only through mHandler codes
        // 257, 258 or 260.
        new Thread(new Runnable() {
            public void run() {
                // The union id saved by the WeChat login in onResume is sent as the account id
                // that the email and password are attached to.
                String unid = Util.getUserUnionId(MainActivity.this);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode", "setEmail"));
                params.add(new NameValuePair("id", unid));
                params.add(new NameValuePair("email", email));
                params.add(new NameValuePair("password", pwd));
                String hr = Util.http_post(Util.URL_USER, params);
                ResultData rd = new ResultData(hr);
                if (rd.code == ResultData.RESULT_CODE_OK) {
                    // What is stored locally is the password value from the response data, not the
                    // typed pwd.
                    Util.setUserEmail(MainActivity.this, email);
                    String password=rd.getData("password");
                    Util.setLocalPassword(MainActivity.this,password); //保存用户密码
                    //是否有赠送的空间
                    long freeSize= Long.parseLong(rd.getData("free_size","0"));
                    if (freeSize>0){
                        String strSizeText=Util.formatFileSizeByKB(freeSize);
                        String strExpDate=rd.getData("expire_date");
                        message="恭喜您注册成功.\n赠送您"+strSizeText+"云存储空间，\n有效期:"+strExpDate+".\n"+"是否立即开启加密后自动备份服务？";
                        // Code 260 asks whether to turn on auto backup. Either answer then goes on
                        // to checkBiometricPrompt, the same step code 257 takes directly.
                        mHandler.sendEmptyMessage(260);
                    }else{ mHandler.sendEmptyMessage(257); }
                }else { message=rd.msg; mHandler.sendEmptyMessage(258); }
            }
        }).start();
    }

    //检查支持的生物识别类型
    public void checkBiometricPrompt() {
        // When biometrics are available, asks once whether to unlock with a fingerprint. The
        // answer is stored via setIsFingerprints, which checkMode's unlock branch reads on later
        // launches. Either button, or the no-biometrics path, opens the albums. The dialog cannot
        // be cancelled, so one button must be chosen.
        if (mManager.isBiometricPromptEnable()) { //支持识别功能
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.msg_info).setMessage(R.string.msg_info_isFingerprint)
                    .setIcon(getDrawable(R.drawable.ic_fingerprint))
                    .setCancelable(false)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Util.setIsFingerprints(MainActivity.this, true);
                            startAlbumActivity();
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Util.setIsFingerprints(MainActivity.this, false);
                            startAlbumActivity();
                        }
                    }).show();
        } else startAlbumActivity();
    }


    //检查本地帐号模式
    public void checkMode() {
        // Re-run after agreement, after a WeChat login without email or password, and after
        // unbinding (code 259), so it must rebuild the whole layout each time.
        String keys=Util.getDbKeys(MainActivity.this);
        String email=Util.getUserEmail(MainActivity.this);
        LinearLayout layout1=findViewById(R.id.main_layout1);
        LinearLayout layout2=findViewById(R.id.main_layout2);
        LinearLayout layout3=findViewById(R.id.main_layout3);
        LinearLayout btn_start=findViewById(R.id.main_btn_start);
        LinearLayout btn_wx=findViewById(R.id.main_btn_wx);
        LinearLayout btn_anon=findViewById(R.id.main_btn_anon);
        TextView btn_start_title=findViewById(R.id.main_btn_start_title);
        TextView btn_anon_title=findViewById(R.id.main_btn_anon_title);
        // Every panel and button is hidden first so each branch turns on only what it needs;
        // without this, views from an earlier run would stay visible.
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        btn_start.setVisibility(View.GONE);
        btn_wx.setVisibility(View.GONE);
        btn_anon.setVisibility(View.GONE);
        LinearLayout layout_wx=findViewById(R.id.main_layout_wx);
        ImageView login_icon=findViewById(R.id.main_btn_login_icon);
        ImageView anon_icon=findViewById(R.id.main_btn_anon_icon);
        layout_wx.setVisibility(View.GONE);
        String password=Util.getLocalPassword(MainActivity.this);
        int login_mode=Util.getUserLoginMode(MainActivity.this);
        // Setup counts as incomplete if any one of keys, email or password is empty; the stored
        // local password is then deleted. Example: a WeChat login that returns keys but an empty
        // email leaves keys set with login_mode 1, so the email form is shown with mode 3.
        if (keys.equals("") || email.equals("") || password.equals("") ) {
            Util.delLocalPassword(MainActivity.this);
            // No keys at all: register/login, anonymous use, and the WeChat button when the WeChat
            // app is installed.
            if (keys.equals("")) { //完全匿名
                mode=1;
                layout1.setVisibility(View.VISIBLE);
                btn_start.setVisibility(View.VISIBLE);
                btn_anon.setVisibility(View.VISIBLE);
                anon_icon.setVisibility(View.VISIBLE);
                btn_anon_title.setText("匿名使用");
                login_icon.setVisibility(View.VISIBLE);
                btn_start_title.setText(getString(R.string.btn_reg_title));
                if (msgApi.isWXAppInstalled()){ btn_wx.setVisibility(View.VISIBLE); }
            } else if(login_mode==1){ //填写邮箱密码
                mode=3;
                layout2.setVisibility(View.VISIBLE);
                btn_start.setVisibility(View.VISIBLE);
                login_icon.setVisibility(View.INVISIBLE);
                btn_start_title.setText("保存设置");
                layout_wx.setVisibility(View.VISIBLE);
                btn_anon.setVisibility(View.VISIBLE);
                anon_icon.setVisibility(View.INVISIBLE);
                btn_anon_title.setText("取消");
            } else { //匿名用户(注册/登录)
                mode=1;
                layout1.setVisibility(View.VISIBLE);
                btn_start.setVisibility(View.VISIBLE);
                btn_anon.setVisibility(View.VISIBLE);
                anon_icon.setVisibility(View.VISIBLE);
                btn_anon_title.setText("匿名使用");
                login_icon.setVisibility(View.VISIBLE);
                btn_start_title.setText(getString(R.string.btn_reg_title));
                if (msgApi.isWXAppInstalled()){ btn_wx.setVisibility(View.VISIBLE); }
            }
        } else { //按启动模式打开伪装界面或解锁界面
            // launcherMode leaves the field mode alone. The field keeps its earlier value,
            // which userLogin and anonLogin rely on.
            int launcherMode=Util.getLauncherMode(MainActivity.this);
            // Launcher modes 1 to 5 each open a disguise screen and finish this one; any other
            // value falls through to unlocking.
            if (launcherMode==1) {
                Intent it = new Intent(MainActivity.this,ExifActivity.class);
                startActivity(it);
                finish();
            }else if (launcherMode==2) { //计算器
                Intent it = new Intent(MainActivity.this,CalculatorActivity.class);
                startActivity(it);
                finish();
            }else if (launcherMode==3) { //二维码
                Intent it = new Intent(MainActivity.this, QRCodeActivity.class);
                startActivity(it);
                finish();
            }else if (launcherMode==4) { //LED
                Intent it = new Intent(MainActivity.this,LEDActivity.class);
                startActivity(it);
                finish();
            }else if (launcherMode==5) { //错误页面
                Intent it = new Intent(MainActivity.this,ErrorActivity.class);
                startActivity(it);
                finish();
            }else { //显示解锁界面密码验证
                // Fingerprint unlock needs both the stored preference and available hardware. The
                // main thread pauses 300 ms before the prompt, and this is the only branch that
                // shows layout3.
                if (Util.getIsFingerprints(this) && mManager.isBiometricPromptEnable()) {
                    try { Thread.sleep(300); } catch (InterruptedException e) { e.printStackTrace(); }
                    startBiometric();
                    layout3.setVisibility(View.VISIBLE);
                } else { startPasswordCheck(); }
            }
        }
    }

    /**
     * Success opens the albums. A single failed match is ignored. Choosing the password, an error
     * or a cancel all lead to startPasswordCheck, whose guard stops a second launch.
     */
    public void startBiometric(){
        mManager.authenticate(new BiometricPromptManager.OnBiometricIdentifyCallback() {
            @Override
            public void onUsePassword() {
                startPasswordCheck();
            }
            @Override
            public void onSucceeded() { startAlbumActivity(); }
            @Override
            public void onFailed() { }
            @Override
            public void onError(int code, String reason) { startPasswordCheck(); }
            @Override
            public void onCancel() { startPasswordCheck(); }
        });
    }

    /**
     * Click handler that shows the biometric prompt again.
     */
    public void onBiometric(View v){
        startBiometric();
    }

    /**
     * Set at the first call and never cleared in this class, so CheckDefaultActivity is started at
     * most once per instance, even when several biometric callbacks fall back to it.
     */
    boolean isStartPass=false;

    //开启行为管理密码输入
    public void startPasswordCheck(){
        if (isStartPass) return;
        isStartPass=true;
        Intent it=new Intent(this, CheckDefaultActivity.class);
        startActivityForResult(it,Util.REQUEST_CODE_PASSWORD_CHECK);
    }

    /**
     * Finishing here means Back from the albums does not return to this screen.
     */
    public void startAlbumActivity(){
        Util.startAlbums(MainActivity.this);
        finish();
    }

    //首次检查是否同意协议
    public void checkAgree() {
        // The flag is "1" once the agreement has been accepted; it defaults to "0" when absent.
        String dialog_agree = Util.getConfig(this, "app_dialog_agree", "0");
        if (!dialog_agree.equals("1")) {
            View layout = getLayoutInflater().inflate(R.layout.layout_agree_dialog, null, false);
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setView(layout);
            builder.setPositiveButton("我同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting creates and registers the WeChat API before checkMode, which needs
                    // msgApi. Only then is the flag saved, so the dialog stays off on later
                    // launches.
                    msgApi= WXAPIFactory.createWXAPI(MainActivity.this,null);
                    msgApi.registerApp("YOUR_WX_APP_ID");
                    checkMode();
                    Util.setConfig(MainActivity.this, "app_dialog_agree", "1");
                }
            });
            builder.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
                @Override   public void onClick(DialogInterface dialog, int which) { finish(); }
            });
            // Not cancellable, so the user must accept or leave via "暂不使用", which finishes the
            // activity.
            builder.setCancelable(false);
            builder.show();
            // The links are looked up in the inflated layout after show(). Each opens
            // UseAgreementActivity with quest 1 and a document type string.
            final TextView tvAgree = layout.findViewById(R.id.dialog_agree);
            tvAgree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(MainActivity.this, UseAgreementActivity.class);
                    it.putExtra("quest", 1); it.putExtra("type", "yszc");
                    startActivity(it);
                }
            });
            final TextView tvSyxy = layout.findViewById(R.id.dialog_syxy);
            tvSyxy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(MainActivity.this, UseAgreementActivity.class);
                    it.putExtra("quest", 1); it.putExtra("type", "syxy");
                    startActivity(it);
                }
            });
        } else {
            // Agreement already accepted: same setup as the accept button, without the dialog.
            msgApi= WXAPIFactory.createWXAPI(MainActivity.this,null);
            msgApi.registerApp("YOUR_WX_APP_ID");
            checkMode();
        }
    }

    /**
     * Sends a WeChat authorization request with the snsapi_userinfo scope. No result comes back
     * here; onResume picks up Util.wxLoginResult when this screen returns.
     */
    public void wxLogin(View view){
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "fentelix_wx_login";
        msgApi.sendReq(req);
    }

    @Override
    protected void onResume() {
        // The static result is cleared right after parsing, so a later resume does not process the
        // same login twice.
        if(!Util.wxLoginResult.equals("")){
            ResultData rd=new ResultData(Util.wxLoginResult);
            Util.wxLoginResult="";
            if(rd.code==ResultData.RESULT_CODE_OK){
                String email=rd.getData("email");
                String keys=rd.getData("keys");
                String unid=rd.getData("unionid");
                String password=rd.getData("password");
                // Both keys and unionid must be non-empty; otherwise a successful response is
                // silently ignored.
                if(!keys.equals("") && !unid.equals("")){
                    Util.setKeys(MainActivity.this,keys);
                    Util.setUserEmail(MainActivity.this, email);
                    Util.setLocalPassword(MainActivity.this,password); //保存用户密码
                    // Login mode 1 marks a WeChat account. If email and password are both present,
                    // the biometric question follows. If not, checkMode sees keys with login mode
                    // 1 and shows the email form.
                    Util.setUserLoginMode(MainActivity.this,1);
                    //保存微信资料
                    Util.setUserUnionId(MainActivity.this,unid);
                    Util.setUserNickname(MainActivity.this,rd.getData("nickname"));
                    Util.setUserAvatar(MainActivity.this,rd.getData("avatar"));
                    if(!email.equals("") && !password.equals(""))
                        { checkBiometricPrompt(); }
                    else { checkMode(); }
                }
            } else { message=rd.msg; mHandler.sendEmptyMessage(258); }
        }
        super.onResume();
    }

    /**
     * Created as an instance field while the activity is built on the main thread, so
     * handleMessage runs there and may touch views. Worker threads post 257, 258, 260 and 259.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257: //检查生物识别后进入相册
                    checkBiometricPrompt();
                    break;
                case 258: //显示消息
                    new AlertDialog.Builder(MainActivity.this).setTitle( "错误").setMessage(message)
                            .setPositiveButton(R.string.ok, null).show();
                    break;
                case 259: //修改登录方式
                    checkMode();
                    break;
                case 260: //注册成功领取空间是否立即开启自动备份
                    new AlertDialog.Builder(MainActivity.this).setTitle( "成功").setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Turns on auto backup before continuing to the biometric
                                    // question.
                                    Util.setAutoBackup(MainActivity.this,true,true);  //开启自动备份
                                    checkBiometricPrompt();
                                }})
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkBiometricPrompt();
                                }})
                            .show();
                    break;
            }
        }
    };

    //解除微信绑定或匿名登录
    public void anonLogin(View view){
        // In mode 3 this unbinds WeChat. On success it clears keys, email, password and WeChat
        // profile, resets the login mode to 0 and posts 259. checkMode then finds no keys and
        // shows the mode 1 layout.
        if(mode==3) {
            new Thread(new Runnable() {
                public void run() {
                    String unid=Util.getUserUnionId(MainActivity.this);
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new NameValuePair("mode", "unWxUser"));
                    params.add(new NameValuePair("id", unid));
                    String hr=Util.http_post(Util.URL_USER,params);
                    ResultData rd=new ResultData(hr);
                    if(rd.code==ResultData.RESULT_CODE_OK){
                        Util.setKeys(MainActivity.this,"");
                        Util.setUserEmail(MainActivity.this, "");
                        Util.setLocalPassword(MainActivity.this,""); //清除用户密码
                        Util.setUserLoginMode(MainActivity.this,0);
                        //清除微信资料
                        Util.setUserUnionId(MainActivity.this,"");
                        Util.setUserNickname(MainActivity.this,"");
                        Util.setUserAvatar(MainActivity.this,"");
                        mHandler.sendEmptyMessage(259);
                    } else {
                        // The failure text here comes from getDataString(), not from rd.msg as in
                        // the other error paths.
                        message=rd.getDataString();
                        mHandler.sendEmptyMessage(258);
                    }
                }
            }).start();
        } else {
            // Outside mode 3 it opens AnonLoginActivity. Its result returns under
            // REQUEST_CODE_LOGIN_ANON and sets login mode 2.
            startActivityForResult(new Intent(this, AnonLoginActivity.class), Util.REQUEST_CODE_LOGIN_ANON);
        }
    }

}
