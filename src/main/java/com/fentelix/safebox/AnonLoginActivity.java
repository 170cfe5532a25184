/*
 * Runs the anonymous-account flow across four panels, of which only one is visible at a time.
 * getAnonInfo asks the server for a new serial number. anonLogin lets the user type an existing
 * serial instead. onSave is pressed twice: the first press checks the serial and shows the
 * password panel, and the second posts either addAnonUser or anonUserLogin on a worker thread.
 * Worker threads never touch views: they write the fields message and no, then post a code to
 * mHandler, which shows the outcome on the main thread. If neither success code arrives, onDestroy
 * wipes the stored login.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnonLoginActivity extends AppCompatActivity {
    /**
     * The four panels are layout0 (initial choice), layout1 (shows a new serial), layout2 (serial
     * entry) and layout3 (password entry).
     */
    LinearLayout layout0;
    LinearLayout layout1;
    LinearLayout layout2;
    LinearLayout layout3;
    TextView tv_no;
    EditText et_pwd;
    EditText et_no;
    Button btn;

    /**
     * Written by a worker thread just before it posts a code, and read by mHandler as the dialog
     * text.
     */
    String message = "";
    /**
     * Set to true only by codes 256 and 260; onDestroy reads it to decide whether to clear the
     * stored credentials.
     */
    boolean isLogin = false;
    /**
     * True when the serial came from the server (new account) and false when the user types it. It
     * picks the server mode and how onSave validates the serial.
     */
    boolean regMode = true;
    /**
     * Holds the serial until login succeeds, after which it is overwritten with the server's
     * "email" value.
     */
    String no = "";

    /**
     * Created on the main thread, so handleMessage runs there. Codes: 256 success, 257 show the
     * new serial, 258 error, 260 success with an auto-backup offer.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // After the user has left, no result is shown.
            if (isFinishing()) return;
            switch(msg.what) {
                case 256: // 登陆成功
                    // Set before the dialog so that onDestroy, triggered by finish(), keeps the
                    // stored login; the dialog is not cancelable, so OK is the only way out.
                    isLogin = true;

                    new AlertDialog.Builder(AnonLoginActivity.this)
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

                case 257: // 设置序列号
                    // Only the serial panel is shown, with the received serial, and the button
                    // enters registration mode.
                    layout0.setVisibility(View.GONE);
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    layout3.setVisibility(View.GONE);

                    tv_no.setText(no);
                    regMode = true;
                    btn.setVisibility(View.VISIBLE);
                    btn.setText("下一步");
                    break;

                case 258: // 错误信息
                    new AlertDialog.Builder(AnonLoginActivity.this)
                            .setTitle("错误")
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null).show();
                    break;

                case 260: // 登陆提示是否开启自动备份
                    isLogin = true;

                    new AlertDialog.Builder(AnonLoginActivity.this)
                            .setTitle("成功")
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes turns auto-backup on before finishing; both buttons
                                    // finish with isLogin already true.
                                    Util.setAutoBackup(AnonLoginActivity.this, true, true);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anon_login);
        ActivityManager.getInstance().addActivity(this);

        layout0 = findViewById(R.id.anon_layout0);
        layout1 = findViewById(R.id.anon_layout1);
        layout2 = findViewById(R.id.anon_layout2);
        layout3 = findViewById(R.id.anon_layout3);
        tv_no = findViewById(R.id.anon_tv_no);
        et_pwd = findViewById(R.id.anon_et_pwd);
        et_no = findViewById(R.id.anon_et_no);

        // Starts on the choice panel, with the button hidden until a serial exists or manual entry
        // is chosen.
        layout0.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);

        btn = findViewById(R.id.anon_btn_save);
        btn.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//左上角显示返回按钮
        }
    }

    /**
     * Layout click handler. The HTTP call runs on a new thread because Android forbids network
     * access on the main thread. On RESULT_CODE_OK the serial goes into no and code 257 is posted;
     * otherwise the server's msg is shown via code 258.
     */
    public void getAnonInfo(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new NameValuePair("mode", "getAnonNo"));
                params.add(new NameValuePair("ver", Util.getVersionCode(AnonLoginActivity.this)+""));

                String json = Util.http_post(Util.URL_USER, params);
                ResultData resultData = new ResultData(json);
                if (resultData.code == ResultData.RESULT_CODE_OK) {
                    no = resultData.getData("no");
                    mHandler.sendEmptyMessage(257);
                } else {
                    message = resultData.msg;
                    mHandler.sendEmptyMessage(258);
                }
            }
        }).start();
    }

    /**
     * Switches to manual serial entry; with regMode false, onSave reads the serial from et_no.
     */
    public void anonLogin(View view) {
        regMode = false;
        layout0.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);
        layout1.setVisibility(View.GONE);
        layout3.setVisibility(View.GONE);
        btn.setVisibility(View.VISIBLE);
        btn.setText("下一步");
    }

    public void copyNo(View view) {
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(tv_no.getText());
        Toast.makeText(this, "复制成功，请保存到安全位置。", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Without a success code, the keys, email and local password are emptied and the login
        // mode is reset to 0.
        if (!isLogin) { // 清空之前的登陆信息
            Util.setKeys(this, "");
            Util.setUserEmail(this, "");
            Util.setLocalPassword(this, "");
            Util.setUserLoginMode(this, 0);
        }

        super.onDestroy();
    }

    /**
     * The visibility of layout3 tells which step this press is. Step one needs a non-empty serial:
     * in registration mode a missing one gives a toast, in entry mode a field error. Step two
     * needs a password of at least 5 characters, so "abcd" is rejected and "abcde" passes.
     */
    public void onSave(View view) {
        if (layout3.getVisibility() == View.GONE) { // 验证序列号
            if (!regMode){
                no = et_no.getText().toString();
            }
            if (no.equals("")) {
                if (regMode) {
                    Toast.makeText(this, "无效的序列号", Toast.LENGTH_SHORT).show();
                } else {
                    et_no.requestFocus();
                    et_no.setError("请填写序列号");
                }
                return;
            }

            layout0.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
            layout3.setVisibility(View.VISIBLE);
            btn.setText("开始使用");

            Util.hideInput(this);
        } else { // 设置密码
            final String openPwd = et_pwd.getText().toString();
            if (openPwd.equals("")) {
                et_pwd.requestFocus();
                et_pwd.setError("请填写启动密码");
                return;
            }
            if (openPwd.length()<5) {
                et_pwd.requestFocus();
                et_pwd.setError("密码长度不能小于5个字符");
                return;
            }

            Util.hideInput(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // regMode selects between registering the serial and logging in with it, with
                    // the same parameters either way.
                    params.add(new NameValuePair("mode", regMode?"addAnonUser":"anonUserLogin"));
                    params.add(new NameValuePair("no", no));
                    params.add(new NameValuePair("password", openPwd));
                    params.add(new NameValuePair("device", Util.getDeviceId(AnonLoginActivity.this)));
                    params.add(new NameValuePair("ver", Util.getVersionCode(AnonLoginActivity.this)+""));

                    String json = Util.http_post(Util.URL_USER, params);
                    // The user left while the request ran: onDestroy has wiped the login, so
                    // nothing is stored.
                    if (isFinishing()) return;
                    ResultData resultData = new ResultData(json);
                    // On success, keys, the returned email, the local password, login mode 2,
                    // union id, nickname and avatar are stored through Util. Keys and email also
                    // go back to the caller in the result intent.
                    if (resultData.code == ResultData.RESULT_CODE_OK) {
                        String keys = resultData.getData("keys");
                        no = resultData.getData("email");
                        String localPass = resultData.getData("password");

                        Util.setKeys(AnonLoginActivity.this, keys);
                        Util.setUserEmail(AnonLoginActivity.this, no);
                        Util.setLocalPassword(AnonLoginActivity.this, localPass);
                        Util.setUserLoginMode(AnonLoginActivity.this, 2);
                        Util.setUserUnionId(AnonLoginActivity.this, resultData.getData("unionid"));
                        Util.setUserNickname(AnonLoginActivity.this, resultData.getData("nickname"));
                        Util.setUserAvatar(AnonLoginActivity.this, resultData.getData("avatar"));

                        Intent intent = getIntent();
                        intent.putExtra("keys", keys);
                        intent.putExtra("email", no);
                        setResult(Activity.RESULT_OK, intent);

                        if (regMode) {
                            // free_size defaults to "0", so a missing field gives the plain
                            // success dialog (256). A positive size adds the formatted size and
                            // expiry date and offers auto-backup (260).
                            long free_space = Long.parseLong(resultData.getData("free_size", "0"));
                            if (free_space > 0) {
                                String sizeStr = Util.formatFileSizeByKB(free_space);
                                String dateStr = resultData.getData("expire_date");
                                message = "秘钥已成功生成! \n赠送您"+sizeStr+"云存储空间，\n有效期:"+dateStr+
                                        ".\n是否立即开启加密后自动备份服务？";
                                mHandler.sendEmptyMessage(260);
                            } else {
                                message = "秘钥已成功生成！";
                                mHandler.sendEmptyMessage(256);
                            }
                        } else {
                            // A returning user gets the server's album list restored before the
                            // welcome dialog.
                            String albums = resultData.getData("albums");
                            recoveryAlbums(albums);
                        }
                    } else {
                        message = resultData.msg;
                        mHandler.sendEmptyMessage(258);
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the worker thread. It parses a JSON array of objects with name, aid, type and
     * status, and registers each one through Util.addAlbumForSync. A malformed entry stops the
     * loop, but entries already added stay, and the welcome message is still sent.
     */
    public void recoveryAlbums(String albums) {
        try {
            JSONArray jsonArray = new JSONArray(albums);
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String name = jsonObj.getString("name");
                String aid = jsonObj.getString("aid");
                int type = jsonObj.getInt("type");
                int status = jsonObj.getInt("status");

                Util.addAlbumForSync(this, name, type, status, aid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        message = "欢迎回来，已为您恢复相册配置.";
        mHandler.sendEmptyMessage(256);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar up arrow closes the screen like back, so onDestroy applies the same
        // cleanup.
        if (id == android.R.id.home)  {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
