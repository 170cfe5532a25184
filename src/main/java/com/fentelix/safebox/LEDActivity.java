/*
 * Shows typed text as a full-screen scrolling sign. The editing layout holds the text box and the
 * settings, whose listeners update color, speed, color_frame and color_auto. showLED swaps to the
 * display layout, applies them, keeps the screen on at full brightness and, with auto colour,
 * starts a timer cycling color; back from the display undoes all of this. Every edit of the text
 * is also checked as a password: a match opens the albums, or only shows a dialog when started
 * with the preview extra.
 */
package com.fentelix.safebox;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fentelix.safebox.BoerUtil.MarqueeTextView;

import java.util.Timer;
import java.util.TimerTask;

public class LEDActivity extends AppCompatActivity {

    EditText et,et_span;
    LinearLayout layout1;
    RelativeLayout layout2;
    MarqueeTextView led_text;
    RadioButton rb1,rb2,rb3,rb4,rb5;
    Timer timer;
    /**
     * speed 5 matches the middle speed button; color is an index 0 to 4 read by setColor.
     */
    int speed = 5;
    int color = 0;
    boolean color_frame; //侧边框是否使用内容字体色
    boolean color_auto; //颜色是否自动变化
    boolean isPreview; //是否预览

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led);
        // Set to true by the preview methods of KeySettingActivity.
        isPreview = getIntent().getBooleanExtra("preview",false);

        getWindow().setNavigationBarColor(getColor(R.color.colorMainBg));

        et = findViewById(R.id.led_et);
        layout1 = findViewById(R.id.led_layout1);
        layout2 = findViewById(R.id.led_layout2);
        RadioGroup rg = findViewById(R.id.led_rg);
        led_text = findViewById(R.id.led_text);


        et.addTextChangedListener(mTextWatcher);

        et_span = findViewById(R.id.led_et_span);
        rb1 = findViewById(R.id.led_rb1);
        rb2 = findViewById(R.id.led_rb2);
        rb3 = findViewById(R.id.led_rb3);
        rb4 = findViewById(R.id.led_rb4);
        rb5 = findViewById(R.id.led_rb5);

        // Applies the default colour 0 before any button is touched.
        setColor();


        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The buttons map to indexes 0 to 4 in order; any other id leaves color unchanged
                // before the redraw.
                switch (checkedId) {
                    case R.id.led_rb1:{
                        color = 0;
                        break;
                    }
                    case R.id.led_rb2:{
                        color = 1;
                        break;
                    }
                    case R.id.led_rb3:{
                        color = 2;
                        break;
                    }
                    case R.id.led_rb4:{
                        color = 3;
                        break;
                    }
                    case R.id.led_rb5:{
                        color = 4;
                        break;
                    }
                }
                setColor();
            }
        });


        RadioGroup rg_speed = findViewById(R.id.led_rg_speed);
        rg_speed.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // speed is only read when showLED starts the display, so a change takes effect on
                // the next show.
                switch (checkedId){
                    case R.id.led_speed1:
                        speed = 3;
                        break;
                    case R.id.led_speed2:
                        speed = 5;
                        break;
                    case R.id.led_speed3:
                        speed = 10;
                        break;
                }
            }
        });


        Switch sw = findViewById(R.id.led_sw);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only stored here; setColor applies it on its next call.
                color_frame = isChecked;
            }
        });

        Switch sw2 = findViewById(R.id.led_sw2);
        sw2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                color_auto = isChecked;
                // The interval box is editable only while auto colour is on.
                et_span.setEnabled(color_auto);

                // Turning auto colour off re-enables the colour buttons and resets color from the
                // checked one, since an earlier display cycle may have left it elsewhere; turning
                // it on disables them.
                if(!color_auto) {
                    rb1.setEnabled(true);
                    rb2.setEnabled(true);
                    rb3.setEnabled(true);
                    rb4.setEnabled(true);
                    rb5.setEnabled(true);
                    if(rb1.isChecked()){
                        color = 0;
                    }else if(rb2.isChecked()){
                        color = 1;
                    }else if(rb3.isChecked()){
                        color = 2;
                    }else if(rb4.isChecked()){
                        color = 3;
                    }else if(rb5.isChecked()){
                        color = 4;
                    }
                } else {
                    rb1.setEnabled(false);
                    rb2.setEnabled(false);
                    rb3.setEnabled(false);
                    rb4.setEnabled(false);
                    rb5.setEnabled(false);
                }
                setColor();
            }
        });

    }

    /**
     * 按color（0到4）设置灯牌文字和背景颜色
     */
    public void setColor(){
        // ct starts at the first colour, so a color outside 0 to 4 still sets a text colour but
        // keeps the old background.
        int ct = R.color.color_led1;
        if(color == 0){
            ct = R.color.color_led1;
            led_text.setBackgroundColor(getColor(R.color.color_led_bg1));
        }else if(color == 1){
            ct = R.color.color_led2;
            led_text.setBackgroundColor(getColor(R.color.color_led_bg2));
        }else if(color == 2){
            ct = R.color.color_led3;
            led_text.setBackgroundColor(getColor(R.color.color_led_bg3));
        }else if(color == 3){
            ct = R.color.color_led4;
            led_text.setBackgroundColor(getColor(R.color.color_led_bg4));
        }else if(color == 4){
            ct = R.color.color_led5;
            led_text.setBackgroundColor(getColor(R.color.color_led_bg5));
        }

        led_text.setTextColor(getColor(ct));
        // The edit box follows the colour only while the editing layout is shown.
        if(layout1.getVisibility() == View.VISIBLE)et.setTextColor(getColor(ct));

        // With color_frame on, the frame around the display takes the edit box's current text
        // colour; otherwise it is transparent.
        if(color_frame){
            layout2.setBackgroundColor(et.getCurrentTextColor());
        }else{
            layout2.setBackgroundColor(getColor(android.R.color.transparent));
        }
    }

    public void showLED(View v){
        String str = et.getText().toString();
        // Empty text keeps the editing layout and flags the box instead.
        if(str.equals("")){
            et.requestFocus();
            et.setError("请输入灯牌文字内容");
            return;
        }

        Util.hideInput(this);
        layout1.setVisibility(View.GONE);
        layout2.setVisibility(View.VISIBLE);
        led_text.setText(str);
        // Text size is the display height minus 200, e.g. 1920 gives 1720.
        int height = getWindowManager().getDefaultDisplay().getHeight();
        led_text.setTextSize(height-200);
        led_text.setTextSpeed(speed);

        // The interval is read in seconds from et_span (1, the hint, when it holds no number),
        // raised to at least 0.1 and converted to milliseconds, e.g. 1.5 gives 1500.
        float span;
        try {
            span = Float.parseFloat(et_span.getText().toString());
        } catch (NumberFormatException e) {
            span = 1;
        }
        if(span < 0.1)span = 0.1f;
        int spanMillis = (int) (span * 1000);
        // Reapplied now that the display is shown, so colour and frame match the current settings.
        setColor();

        if(color_auto){
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The timer's thread may not touch the views: the change runs on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            color++;
                            // Cycles 0, 1, 2, 3, 4 and then back to 0.
                            if(color>4){
                                color = 0;
                            }
                            setColor();
                        }
                    });
                }
            };
            // The first change comes after one interval, then one every interval, e.g. every 1500
            // ms for 1.5.
            timer.schedule(task,spanMillis,spanMillis);
        }



        // The screen stays on and brightness goes to 255, that is 1.0, until back leaves the
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        changeAppBrightness(255);
    }


    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The whole current text is checked after every edit, so the password works without
            // any button.
            String str = s.toString();
            if(Util.checkPassword(LEDActivity.this, str)){
                Util.hideInput(LEDActivity.this);
                if(isPreview){
                    new AlertDialog.Builder(LEDActivity.this)
                            .setTitle("预览")
                            .setMessage("您输入了启动密码，实际使用中将会进入相册界面，此预览不再进行下一步.")
                            .setPositiveButton(R.string.ok,null)
                            .show();
                }else{
                    Util.startAlbums(LEDActivity.this);
                    finish();
                }
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back while the display is shown returns to editing, stops the colour timer, restores
            // screen timeout and system brightness, and returns without passing the key to the
            // superclass; back from the editing layout goes to super as usual.
            if(layout2.getVisibility() == View.VISIBLE) {
                layout2.setVisibility(View.GONE);
                layout1.setVisibility(View.VISIBLE);
                if(timer != null)timer.cancel();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                changeAppBrightness(-1);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops the timer thread from posting colour changes after the activity is
        // gone.
        if(timer != null)timer.cancel();
        super.onDestroy();
    }

    /**
     * 自定义APP屏幕亮度
     */
    public  void changeAppBrightness(int brightness){
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 hands brightness back to the system setting; any value up to 0 is raised to 1 so the
        // window is never set to 0, and the rest is divided by 255, e.g. 128 gives about 0.5.
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            int i = brightness;
            if (brightness <= 0) {
                i = 1;
            }
            lp.screenBrightness = i / 255f;
        }
        window.setAttributes(lp);
    }
}
