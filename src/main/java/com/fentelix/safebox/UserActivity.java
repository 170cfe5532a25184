/*
 * Drives the account-security screen: the fingerprint-unlock switch, binding and unbinding a
 * WeChat account, and the entries for changing the password, deleting the account and logging out.
 * The screen always draws from stored settings. setShow reads the stored union id into unionId,
 * and wxBind and wxUnbind use that cached value to decide whether to act. A bind sends an SDK auth
 * request, and onResume later picks up the reply from Util.wxLoginResult. An unbind runs a server
 * call on a worker thread, which reports back through mHandler and leaves any error text in the
 * shared message field.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fentelix.safebox.biometriclib.BiometricPromptManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends AppCompatActivity {

    Switch mSwitch;
    TextView tv_err;

    boolean fingerprintEnabled;//实际开关是否打开
    boolean fingerprintReady;//是否支持指纹识别

    /**
     * Created and registered in onCreate before wxBind can use it to send an auth request.
     */
    IWXAPI msgApi;

    /**
     * Cached copy of the stored union id, refreshed by every setShow call; an empty string means
     * no account is bound.
     */
    String unionId = "";

    /**
     * Server error text written by the worker thread or onResume just before code 258 is posted,
     * then read by the handler to build the dialog.
     */
    String message = "";
    /**
     * Codes posted here: 257 reports a bind success, 259 a completed unbind and 258 an error whose
     * text is in message; dialogs are built here rather than on the worker thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 257://绑定微信成功
                    setShow();
                    new AlertDialog.Builder(UserActivity.this)
                            .setTitle("提示")
                            .setMessage("微信绑定成功，您以后可以使用微信登录了.")
                            .setPositiveButton(R.string.ok,null).show();
                    break;
                case 259:
                    // Clearing all three stored fields makes the following setShow see an empty
                    // union id and switch back to the unbound layout.
                    Util.setUserUnionId(UserActivity.this,"");
                    Util.setUserNickname(UserActivity.this,"");
                    Util.setUserAvatar(UserActivity.this,"");
                    setShow();
                    // After the user has left, the unbind is still stored but not shown.
                    if (isFinishing()) break;
                    new AlertDialog.Builder(UserActivity.this)
                            .setTitle("提示")
                            .setMessage("解除微信绑定成功.")
                            .setPositiveButton(R.string.ok,null).show();
                    break;
                case 258://微信异常，具体查看message的值
                    if (isFinishing()) break;
                    new AlertDialog.Builder(UserActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setPositiveButton(R.string.ok,null).show();
                    break;


            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // Registration lets ActivityManager.exit in onLogout close this screen along with the
        // rest.
        ActivityManager.getInstance().addActivity(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("账户安全");
        }
        mSwitch = findViewById(R.id.keyset_switch);
        BiometricPromptManager manager = BiometricPromptManager.from(this);
        // Fingerprint counts as ready only with hardware present, at least one enrolled
        // fingerprint and a secure lock screen. Each failed check leaves its reason in errText for
        // tv_err.
        fingerprintReady = true;
        String errText = "";
        if (!manager.isHardwareDetected()){
            errText = "您的设备不支持指纹识别";
            fingerprintReady = false;
        }else if (!manager.hasEnrolledFingerprints() || !manager.isKeyguardSecure()){
            errText = "请在系统设置添加指纹后再关联";
            fingerprintReady = false;
        }
        tv_err = findViewById(R.id.user_tv_err);
        if(fingerprintReady){
            mSwitch.setTextColor(getColor(R.color.colorSetText));

            // When fingerprint is available, the switch reflects the stored preference rather than
            // a default.
            fingerprintEnabled = Util.getIsFingerprints(this);
            mSwitch.setChecked(fingerprintEnabled);

            //判断是否伪装启动
            int mode = Util.getLauncherMode(this);
            // A launcher mode above zero together with fingerprint on shows the notice that
            // fingerprint only reveals hidden albums.
            if(mode > 0 && fingerprintEnabled){
                tv_err.setVisibility( View.VISIBLE);
                tv_err.setText("您设置了伪装启动，指纹仅用于显示隐藏相册.");
            }else{
                tv_err.setVisibility( View.GONE );
            }

            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle is stored at once, and the notice is recomputed from the current
                    // launcher mode, so turning the switch off always hides it.
                    Util.setIsFingerprints(UserActivity.this,isChecked);
                    int mode = Util.getLauncherMode(UserActivity.this);
                    if(isChecked){
                        if(mode > 0){
                            tv_err.setVisibility( View.VISIBLE);
                            tv_err.setText("您设置了伪装启动，指纹仅用于显示隐藏相册.");
                        }else{
                            tv_err.setVisibility( View.GONE );
                        }
                    }else{
                        tv_err.setVisibility( View.GONE );
                    }
                }
            });
        }else{
            tv_err.setVisibility( View.VISIBLE);
            tv_err.setText(errText);
            mSwitch.setTextColor(getColor(R.color.colorEnable));
            // With fingerprint unavailable, the stored preference is forced off as well, so a
            // previously saved "on" cannot outlive the check.
            Util.setIsFingerprints(this,false);
            mSwitch.setEnabled(false);
        }

        //微信
        msgApi = WXAPIFactory.createWXAPI(this,null);
        // Registration with the app id has to happen here, before wxBind calls sendReq on the same
        // instance.
        msgApi.registerApp(Util.APP_ID);

        setShow();
    }

    /**
     * Called from onCreate, after a bind in onResume and from handler codes 257 and 259, so the
     * rows always match the stored union id at that moment.
     */
    public void setShow(){
        LinearLayout unbind_ll = findViewById(R.id.user_layout_unbind);
        LinearLayout unbind_line = findViewById(R.id.user_unbind_line);
        TextView nickname_tv = findViewById(R.id.user_tv_nickname);
        TextView bind_tv = findViewById(R.id.user_tv_bind);
        ImageView bind_img = findViewById(R.id.user_img_bind);
        //判断unionid是否为空，为空就是未绑定
        unionId = Util.getUserUnionId(this);
        // Any non-empty stored id counts as bound, and the stored nickname is then shown.
        if(unionId.equals("")){
            //未绑定
            unbind_ll.setVisibility(View.GONE);
            unbind_line.setVisibility(View.GONE);
            bind_img.setVisibility(View.VISIBLE);
            nickname_tv.setVisibility(View.GONE);
            bind_tv.setText("绑定微信账号");
            bind_tv.setTextColor(getColor(R.color.colorSetText));
        }else{
            //已绑定
            unbind_ll.setVisibility(View.VISIBLE);
            unbind_line.setVisibility(View.VISIBLE);
            bind_img.setVisibility(View.GONE);
            nickname_tv.setVisibility(View.VISIBLE);
            nickname_tv.setText( Util.getUserNickname(this));
            bind_tv.setText("已绑定微信账号");
            bind_tv.setTextColor(Color.GRAY);
        }
    }

    public void onGetPass(View view){
        // Login mode 2 goes to AnonGetPassActivity; every other mode opens GetPasswordActivity
        // titled as a password change.
        if(Util.getUserLoginMode(this) == 2){
            startActivity(new Intent(this,AnonGetPassActivity.class));
        }else{
            Intent intent = new Intent(this,GetPasswordActivity.class);
            intent.putExtra("title","修改密码");
            startActivity(intent);
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The Up arrow closes this screen, and the item still passes to the superclass afterwards.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onUnUser(View view){
        startActivity(new Intent(this,UnUserActivity.class));
    }

    public void onLogout(View view){
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored login data is cleared first, then this screen finishes and exit
                        // closes every activity registered with ActivityManager.
                        Util.logout(UserActivity.this);
                        finish();
                        ActivityManager.getInstance().exit();
                    }
                }).setNegativeButton(R.string.btn_no,null).show();
    }

    //微信绑定
    public void wxBind(View view){
        // Does nothing while an account is already bound, based on the unionId cached by the last
        // setShow.
        if(!unionId.equals("")){
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The userinfo scope asks for profile data, and the state string tags the request as a
        // bind; onResume handles the outcome.
        req.scope = "snsapi_userinfo";
        req.state = "fentelix_wx_bind";
        msgApi.sendReq(req);
    }

    //微信解绑
    public void wxUnbind(View view){
        // Does nothing when no account is bound, so the confirmation dialog only appears for a
        // bound account.
        if(unionId.equals("")){
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定要解除微信账号的绑定吗？解除后将不能使用微信登录。")
.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The request runs off the main thread with the stored device id, email and local
        // password, and the worker reports only through mHandler: 259 on success, 258 otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode","wxUnbind"));
                params.add(new NameValuePair("device", Util.getDeviceId(UserActivity.this)));
                params.add(new NameValuePair("email",Util.getUserEmail(UserActivity.this)));
                params.add(new NameValuePair("password",Util.getLocalPassword(UserActivity.this)));
                String result = Util.http_post(Util.URL_USER,params);
                ResultData rd = new ResultData(result);
                if(rd.code == ResultData.RESULT_CODE_OK){
                    mHandler.sendEmptyMessage(259);
                }else{
                    // message must be set before posting 258 because the handler reads it when it
                    // builds the dialog.
                    message = rd.msg;
                    mHandler.sendEmptyMessage(258);
                }
            }
        }).start();
    }
}).setNegativeButton(R.string.btn_no,null).show();
    }

    /**
     * Each resume checks for a pending bind reply; for example, a non-empty result whose code is
     * RESULT_CODE_OK stores the union id, nickname and avatar, posts 257 and redraws the rows,
     * while any other code posts 258 with the server's message.
     */
    @Override
    protected void onResume() {
        //处理微信登录返回结果
        if(!Util.wxLoginResult.equals("")) {
            ResultData rd = new ResultData(Util.wxLoginResult);
            // The shared reply is cleared before it is handled, so a later resume cannot apply the
            // same bind twice.
            Util.wxLoginResult = "";
            if (rd.code == ResultData.RESULT_CODE_OK) {
                Util.setUserUnionId(this,rd.getData("unionid"));
                Util.setUserNickname(this,rd.getData("nickname"));
                Util.setUserAvatar(this,rd.getData("avatar"));
                mHandler.sendEmptyMessage(257);
                setShow();
            } else {
                message = rd.msg;
                mHandler.sendEmptyMessage(258);
            }
        }
        super.onResume();
    }
}
