/*
 * Lets the user choose how the app presents its launcher icon: the default mode 0 or one of the
 * disguise modes 1 to 5, each an entry of Util.modes. On creation the saved mode is read, then a
 * background request fetches which modes the user owns. The handler stores that result in Util and
 * calls checkModes, which hides the badges of owned modes and calls changeIcon to redraw the
 * selection, tips and apply button. pickMode is the selection on screen and appliedMode the one in
 * use. Applying an owned mode saves it, applying a locked one opens the purchase screen, and a
 * successful payment result repeats the fetch.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fentelix.safebox.BoerUtil.SlantedTextView;

import java.util.ArrayList;
import java.util.List;

public class KeySettingActivity extends AppCompatActivity {

    /**
     * pickMode is the mode on screen and indexes Util.modes, appliedMode is the one last saved,
     * and lastMode is compared against to decide whether the change message is shown.
     */
    int pickMode = 0;
    int appliedMode = 0;
    int lastMode;
    LinearLayout layout_tips;
    TextView tip1, tip2;
    CheckBox ra_main, ra_exif, ra_cal, ra_code, ra_led, ra_err;
    ImageView tip_img1,tip_img2;
    Button btn_preview, btn_apply;
    TextView tv_tip_title,tv_err;
    ResultData rsData;
    boolean isFinger, showErrTip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_setting);
        ActivityManager.getInstance().addActivity(this);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("图标伪装");
        }

        lastMode = Util.getLauncherMode(this);


        layout_tips = findViewById(R.id.ks_layout_tips);
        tip1 = findViewById(R.id.ks_tip1);
        tip2 = findViewById(R.id.ks_tip2);

        ra_main = findViewById(R.id.ks_rb_main);
        ra_exif = findViewById(R.id.ks_rb_exif);
        ra_cal = findViewById(R.id.ks_rb_calculator);
        ra_code = findViewById(R.id.ks_code);
        ra_led = findViewById(R.id.ks_rb_led);
        ra_err = findViewById(R.id.ks_rb_err);
        pickMode = Util.getLauncherMode(this);

        // Starting with appliedMode equal to pickMode keeps the apply button disabled until
        // another mode is picked.
        appliedMode = pickMode;


        tip_img1 = findViewById(R.id.ks_tip_img1);
        tip_img2 = findViewById(R.id.ks_tip_img2);
        btn_preview = findViewById(R.id.ks_btn_preview);
        btn_apply = findViewById(R.id.ks_btn_apply);

        tv_tip_title = findViewById(R.id.ks_tip_title);

        //获取可用模式完成后会调用changeIcon函数
        getUserMode();

    }



    /**
     * The request runs on its own thread, since Android does not allow network I/O on the main
     * thread, and hands back through mHandler so views are only touched on the UI thread; a null
     * body sends 258, anything else is parsed into rsData and sends 257.
     */
    public void getUserMode() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String email = Util.getUserEmail(KeySettingActivity.this);
                List<NameValuePair> params = new ArrayList<>();
                params.add(new NameValuePair("mode", "getUserMode"));
                params.add(new NameValuePair("email", email));

                String json = Util.http_post(Util.URL_USER,params);
                if (json != null) {
                    rsData = new ResultData(json);
                    mHandler.sendEmptyMessage(257);
                } else {
                    mHandler.sendEmptyMessage(258);
                }
            }
        });

        thread.start();
    }

    /**
     * Built on the main thread, so handleMessage runs there; 257 with code 1 stores the owned list
     * and refreshes, any other code shows the server's msg, and 258 shows a generic fetch error.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257:
                    if(rsData.code == 1){
                        // The -1 limit keeps trailing empty fields: "a,b," gives three entries and
                        // "" gives one empty entry.
                        Util.mode_hasList = rsData.getData("has").split(",",-1);
                        Util.checkModes();
                        checkModes();
                    }else{
                        new AlertDialog.Builder(KeySettingActivity.this)
                                .setTitle(R.string.msg_error)
                                .setMessage(rsData.msg)
                                .setPositiveButton(R.string.ok,null)
                                .show();
                    }
                    break;
                case 258:{
                        new AlertDialog.Builder(KeySettingActivity.this)
                                .setTitle(R.string.msg_error)
                                .setMessage("获取可用模块出错.")
                                .setPositiveButton(R.string.ok,null)
                                .show();
                    break;
                }
            }
        }
    };

    /**
     * Hides the badge over each mode whose ID is I1 to I5 and which is enabled, leaving other
     * badges as laid out, then redraws through changeIcon, so the first full draw waits for the
     * fetch.
     */
    public void checkModes(){
        SlantedTextView stext1 = findViewById(R.id.stext1);
        SlantedTextView stext2 = findViewById(R.id.stext2);
        SlantedTextView stext3 = findViewById(R.id.stext3);
        SlantedTextView stext4 = findViewById(R.id.stext4);
        SlantedTextView stext5 = findViewById(R.id.stext5);

        for(int i=0;i<Util.modes.length;i++){
            if(Util.modes[i].getID().equals("I1") && Util.modes[i].isEnable()) {
                stext1.setVisibility(View.GONE);
            }else if(Util.modes[i].getID().equals("I2") && Util.modes[i].isEnable()){
                stext2.setVisibility(View.GONE);
            }else if(Util.modes[i].getID().equals("I3") && Util.modes[i].isEnable()) {
                stext3.setVisibility(View.GONE);
            }else if(Util.modes[i].getID().equals("I4") && Util.modes[i].isEnable()) {
                stext4.setVisibility(View.GONE);
            }else if(Util.modes[i].getID().equals("I5") && Util.modes[i].isEnable()) {
                stext5.setVisibility(View.GONE);
            }
        }
        changeIcon();
    }

    public void changeIcon(){
        // The button is disabled only when the shown mode is already applied; a locked mode
        // overrides this further down.
        if(appliedMode == pickMode){
            btn_apply.setText("已应用");
            btn_apply.setEnabled(false);
        }else{
            btn_apply.setText("使用");
            btn_apply.setEnabled(true);
        }

        // Mode 0, or anything below 1, is the undisguised launcher: only the main box is checked
        // and the tips and preview button are hidden.
        if(pickMode < 1){
            ra_main.setChecked(true);
            ra_exif.setChecked(false);
            ra_cal.setChecked(false);
            ra_code.setChecked(false);
            ra_led.setChecked(false);
            ra_err.setChecked(false);
            tip_img1.setVisibility(View.GONE);
            tip_img2.setVisibility(View.GONE);
            btn_preview.setVisibility(View.GONE);
            tip1.setText("");
            tip2.setText("");
            tv_tip_title.setText("默认的启动方式，不进行伪装.");


        }else{
            // A mode that is not enabled turns the button into an unlock offer with its price,
            // enabled even when it is the applied mode.
            if(!Util.modes[pickMode].isEnable()){
                String name2 = Util.modes[pickMode].getPrice() + "元解锁";
                btn_apply.setText(name2);
                btn_apply.setEnabled(true);
            }
            tip_img1.setVisibility(View.VISIBLE);
            tip_img2.setVisibility(View.VISIBLE);
            btn_preview.setVisibility(View.VISIBLE);
            tv_tip_title.setText("启动方法：");


            // All boxes are cleared before the one matching pickMode is set, so exactly one is
            // checked for modes 1 to 5.
            ra_main.setChecked(false);
            ra_exif.setChecked(false);
            ra_cal.setChecked(false);
            ra_code.setChecked(false);
            ra_led.setChecked(false);
            ra_err.setChecked(false);
            // The mode name is wrapped in a font tag so Html.fromHtml renders it coloured; the
            // summary is parsed as HTML too.
            String name = "此方式会修改桌面图标和APP名称，请在桌面通过“<font color=\"#f7cc1f\">"+Util.modes[pickMode].getName()+"</font>”图标来启动本应用。";
            String msg = Util.modes[pickMode].getSummary();
            if(pickMode == 1){
                ra_exif.setChecked(true);
            }else if(pickMode == 2){
                ra_cal.setChecked(true);
            }else if(pickMode == 3){
                ra_code.setChecked(true);
            }else if(pickMode == 4){
                ra_led.setChecked(true);
            }else if(pickMode == 5){
                ra_err.setChecked(true);
            }

            tip1.setText(Html.fromHtml(name));
            tip2.setText(Html.fromHtml(msg));

            if(showErrTip){
                tv_err.setVisibility(View.VISIBLE);
                tv_err.setText("伪装启动仅在查看隐藏相册时可用指纹验证");
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the matching disguise screen with the preview extra; mode 0 does nothing, and its
     * preview button is hidden then.
     */
    public void preview(View v){
        if(pickMode == 1){
            previewExif();
        }else if(pickMode == 2){
            previewCalculator();
        }else if(pickMode == 3){
            previewQRCode();
        }else if(pickMode == 4){
            previewLED();
        }else if(pickMode == 5){
            previewErr();
        }
    }

    /**
     * An enabled mode is saved, and the change message appears only when it differs from lastMode;
     * setting both appliedMode and lastMode keeps a repeat apply silent. A locked mode opens the
     * purchase screen with a product id built from its ID, e.g. I3 gives XC-MI3.
     */
    public void applyMode(View v){
        if(Util.modes[pickMode].isEnable()) {
            Util.setLauncherMode(this, pickMode);
            if (pickMode != lastMode) {
                Util.showLauncherChangedMsg(this, pickMode);
            }
            appliedMode = lastMode = pickMode;
            changeIcon();
        } else {
            toBuy("XC-M" + Util.modes[pickMode].getID());
        }
    }


    /**
     * Maps the tapped mode row to pickMode, any other view meaning mode 0, and redraws without
     * saving anything.
     */
    public void showModeDetails(View v){
        int id = v.getId();

        if(id == R.id.ks_mode1){ //相机
            pickMode = 1;
        }else if(id == R.id.ks_mode2){ //计算器
            pickMode = 2;
        }else if(id == R.id.ks_mode3){ //二维码
            pickMode = 3;
        }else if(id == R.id.ks_mode4){ //LED灯牌
            pickMode = 4;
        }else if(id == R.id.ks_mode5){ //伪装错误
            pickMode = 5;
        }else{
            pickMode = 0;
        }

        changeIcon();
    }

    public void previewExif(){
        Intent intent = new Intent(this, ExifActivity.class);
        intent.putExtra("preview", true);
        startActivity(intent);
    }

    public void previewCalculator(){
        Intent intent = new Intent(this,CalculatorActivity.class);
        intent.putExtra("preview",true);
        startActivity(intent);
    }

    public void previewQRCode(){
        Intent intent = new Intent(this,QRCodeActivity.class);
        intent.putExtra("preview",true);
        startActivity(intent);
    }

    /**
     * LEDActivity reads this extra as isPreview and, when the password is typed, only shows a
     * dialog instead of opening the albums.
     */
    public void previewLED(){
        Intent intent = new Intent(this,LEDActivity.class);
        intent.putExtra("preview",true);
        startActivity(intent);
    }

    public void previewErr(){
        Intent intent = new Intent(this,ErrorActivity.class);
        intent.putExtra("preview",true);
        startActivity(intent);
    }


    /**
     * Started for a result so onActivityResult can refresh the owned modes after a purchase.
     */
    public void toBuy(String productId){
        Intent intent = new Intent(this,VipActivity.class);
        intent.putExtra("default", productId);
        startActivityForResult(intent,161);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only resultCode is checked, whatever the requestCode; on success the modes are fetched
        // again and the handler redraws with any newly enabled ones.
        if(resultCode == Util.REQUEST_CODE_PAY_SUCCESS){ //更新模块是否可用
            Log.e("pay","返回SUCCESS");
            getUserMode();
        }


        super.onActivityResult(requestCode, resultCode, data);

    }
}
