/*
 * Settings screen that reads each option from Util's config store, shows it on a switch or
 * spinner, and writes any change back at once under a string key. It also runs two background HTTP
 * posts to Util.URL_USER, one for member status and one for an update check. Their results reach
 * the UI only through mHandler messages 256 to 259. Other buttons open related screens. The cloud
 * screen is started for a result, and an OK from it becomes this screen's result.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity {
    LinearLayout layout_fake;
    ImageView img_vip;
    /**
     * Launcher mode read from Util when the key settings screen is opened.
     */
    int launcherMode;
    /**
     * Labels in spinner order. The chosen index is stored as "video_played", so reordering them
     * changes what the stored values mean.
     */
    private String[] videoPlaySet = {"无动作","重复播放","播放下一个"};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ActivityManager.getInstance().addActivity(this);

        TextView tv_name = findViewById(R.id.set_tv_user);
        String email = Util.getUserEmail(this);
        String unionId = Util.getUserUnionId(this);
        // With an empty union id only the email is shown; otherwise the nickname is followed by
        // the email in parentheses.
        if(unionId.equals(""))
            tv_name.setText(email);
        else
            tv_name.setText(Util.getUserNickname(this)+" ("+email+")");

        img_vip = findViewById(R.id.set_img_vip);


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("设置");
        }

        // Starts a background query; the member badge is updated later through mHandler.
        queryUserField();
        Switch switchAnimation = this.findViewById(R.id.set_switch1);
        String skip_anime = Util.getConfig(SettingActivity.this, "animation_skip", "0");

        // The stored value runs opposite to the switch: "1" means skip. So the switch is on unless
        // the stored value is exactly "1".
        switchAnimation.setChecked(!skip_anime.equals("1"));//为true时不跳过；为false时跳过


        switchAnimation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked writes "0" (play the animation) and unchecked writes "1" (skip it).
                Util.setConfig(SettingActivity.this, "animation_skip", isChecked ? "0" : "1");
            }
        });


        Switch import_switch = this.findViewById(R.id.set_switch2);
        //导入后删除
        import_switch.setChecked(Util.isImportDel(this));

        import_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This switch and the export and screenshot switches store "1" for on and "0" for
                // off, the opposite sense from the animation key.
                Util.setConfig(SettingActivity.this, "import_del", isChecked ? "1" : "0");
            }
        });

        Switch export_switch = this.findViewById(R.id.set_switch3);
        //导出后删除
        export_switch.setChecked(Util.isExportDel(this));

        export_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.setConfig(SettingActivity.this, "export_del", isChecked ? "1" : "0");
            }
        });

        Switch album_scr = this.findViewById(R.id.set_switch_scr);
        //相册禁止截屏
        album_scr.setChecked(Util.isNoScr(this));

        album_scr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Util.setConfig(SettingActivity.this, "no_screenshots", isChecked ? "1" : "0");
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_spinner, videoPlaySet);
        //设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = findViewById(R.id.set_sp_video);
        //将adapter 添加到spinner中
        spinner.setAdapter(adapter);
        // Defaults to "0", the first label. The stored value is the index as a decimal string.
        String videoPlayStr = Util.getConfig(this,"video_played","0");
        spinner.setSelection(Integer.parseInt(videoPlayStr));
        //添加事件监听
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Stores the position as text; for example, choosing the third label saves "2".
                Util.setConfig(SettingActivity.this,"video_played",position+"");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        layout_fake = findViewById(R.id.btn_fake);

        LinearLayout btn_fake_line = findViewById(R.id.btn_fake_line);
        // The fake-entry button and its divider line are both made visible on every launch.
        layout_fake.setVisibility(View.VISIBLE);
        btn_fake_line.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the cloud screen's request code is forwarded; results for other request codes, such
        // as the key-settings request, are not passed on here.
        if (requestCode == Util.REQUEST_CODE_VIEW) {
            if(resultCode== Activity.RESULT_OK)
                setResult(Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the current launcher mode, then opens key settings with the launcher request code.
     */
    public void onKeySet(View view) {
        launcherMode = Util.getLauncherMode(this);
        Intent intent = new Intent(this, KeySettingActivity.class);
        startActivityForResult(intent,Util.REQUEST_CODE_LAUNCHER);
    }

    public void onShowDir(View view) {
        new AlertDialog.Builder(this)
                .setTitle("存储位置")
                .setMessage("加密数据存储于：" + Util.getBaseDir(this)+"\n请勿操作该文件夹下文件，以免损坏、丢失。")
                .setPositiveButton("知道了",null).show();
    }

    public void onCloud(View view){
        Intent intent = new Intent(this, CloudActivity.class);
        startActivityForResult(intent,Util.REQUEST_CODE_VIEW);
    }

    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when no email is saved. Otherwise posts mode=query with the email on a new
     * thread. Result code 1 sends 256 when vip is above 0 and 257 otherwise. A null response or
     * any other code sends nothing, so the badge keeps its layout state.
     */
    public void queryUserField(){
        final String email = Util.getUserEmail(this);
        if( email.equals("") ) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode","query"));
                params.add(new NameValuePair("email",email));

                String res = Util.http_post(Util.URL_USER, params);
                if(res!=null){
                    ResultData resultData = new ResultData(res);
                    if(resultData.code==1){
                        int vip = resultData.getIntData("vip");
                        if(vip>0)
                            mHandler.sendEmptyMessage(256);
                        else
                            mHandler.sendEmptyMessage(257);

                    }
                }
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor during construction on the main thread, so
     * handleMessage runs there. That is why the worker threads post here instead of touching
     * views.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 256://vip
                    img_vip.setVisibility(View.VISIBLE);
                    break;
                case 257://normal
                    img_vip.setVisibility(View.GONE);
                    break;
                // 258 carries the version, notes and URL in its bundle; the positive button opens
                // the URL with ACTION_VIEW.
                case 258:
                    Bundle bundle = msg.getData();
                    String ver = bundle.getString("ver");
                    final String url = bundle.getString("url");
                    String spec = bundle.getString("spec");
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle("发现新版本 "+ver)
                            .setMessage(spec)
                            .setPositiveButton("查看详情", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(R.string.cancel,null)
                            .show();

                    break;
                // 259 means the server reported no newer version; it only shows a notice.
                case 259://latest version
                    new AlertDialog.Builder(SettingActivity.this)
                            .setTitle("检查更新")
                            .setMessage("您当前所用的就是最新版本")
                            .setPositiveButton(R.string.ok,null)
                            .show();
            }
        }
    };

    public void onAbout(View view) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the installed version code and compares it with the server's ver_code. For example,
     * installed 12 against server 13 posts 258 with the details, while 12 against 12 posts 259.
     * Nothing is posted unless the code is RESULT_CODE_OK.
     */
    public void onUpdate(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode","update"));
                params.add(new NameValuePair("ver",""+ Util.getVersionCode(SettingActivity.this)));

                String res = Util.http_post(Util.URL_USER, params);
                ResultData resultData = new ResultData(res);
                if( resultData.code == ResultData.RESULT_CODE_OK  ){
                    int n = resultData.getIntData("ver_code");
                    if(n>Util.getVersionCode(SettingActivity.this)){
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("ver",resultData.getData("ver"));
                        b.putString("spec",resultData.getData("spec"));
                        b.putString("url",resultData.getData("url"));
                        msg.setData(b);
                        msg.what = 258;
                        mHandler.sendMessage(msg);
                    }else
                        mHandler.sendEmptyMessage(259);
                }
            }
        }).start();
    }

    public void onUser(View view) {
        Intent intent = new Intent(this, UserActivity.class);
        startActivity(intent);
    }

    public void onVip(View view) {
        Intent intent = new Intent(this, VipActivity.class);
        startActivity(intent);
    }

    public void onOpeningPageSet(View view) {
        Intent intent = new Intent(this, OpeningSetActivity.class);
        startActivity(intent);
    }


}
