/*
 * Settings screen for the launch image and its touch region. The "app_opening" path is decrypted
 * to decide whether an image is really set. If so, the switch is turned on and the image shown; if
 * not, setHideView hides the options and clears both settings. Radio rb0 stores "0" for no region.
 * rb1 shows the TouchPage picker, whose callback saves each chosen point to "app_opening_touch"
 * for OpeningActivity to read.
 */
package com.fentelix.safebox;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.fentelix.safebox.BoerUtil.TouchPage;

import java.io.File;

public class OpeningSetActivity extends AppCompatActivity {

    RadioButton rb0,rb1;
    LinearLayout layoutPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening_set);
        //是否设置了启动图片
        boolean isSet=false;
        byte[] image;
        String strImgFile=Util.getUserConfig(OpeningSetActivity.this,"app_opening","");
        if(strImgFile!=null && !strImgFile.equals("")) {
            image=Util.deCodeFileScale(new File(strImgFile),Util.getKeys(this));
            // A path that is stored but cannot be decrypted counts as not set.
            if(image!=null) { //解密成功才是真正有设置
                isSet=true;
                ImageView iv = findViewById(R.id.openset_img);
                Glide.with(OpeningSetActivity.this).load(image).centerCrop().into(iv);
            }
        }
        Switch sw=findViewById(R.id.openset_switch);
        // The unset case goes through setHideView, which also erases both stored values, so an
        // undecryptable path is removed.
        if (isSet) { sw.setChecked(true); } else { setHideView(); }

        String strPoint=Util.getUserConfig(OpeningSetActivity.this,"app_opening_touch","0");
        // Empty, as written by setHideView, is read as 0 so parseInt does not fail.
        if (strPoint.equals("")) strPoint="0";
        int setPoint=Integer.parseInt(strPoint);

        layoutPage=findViewById(R.id.openset_page);
        rb0=findViewById(R.id.openset_rb0);
        rb1=findViewById(R.id.openset_rb1);
        TouchPage touchPage=findViewById(R.id.openset_touch);
        touchPage.setOnPointChanged(new TouchPage.OnPointChanged() {
            @Override
            public void onPointChanged(int point) {
                Util.setUserConfig(OpeningSetActivity.this,"app_opening_touch",point+"");
            }
        });
        // A positive stored point restores the picker's selection and shows it with rb1 checked.
        if(setPoint>0) {
            touchPage.setPoint(setPoint);
            layoutPage.setVisibility(View.VISIBLE);
            rb1.setChecked(true);
        } else {
            layoutPage.setVisibility(View.GONE);
            rb0.setChecked(true);
        }
        // Each listener unchecks the other button. Only rb0 writes a value here, "0".
        rb0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    rb1.setChecked(false);
                    layoutPage.setVisibility(View.GONE);
                    Util.setUserConfig(OpeningSetActivity.this,"app_opening_touch","0");
                }
            }
        });
        rb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking rb1 stores nothing; the value stays as it was until the TouchPage
                // callback reports a point.
                if(isChecked){
                    rb0.setChecked(false);
                    layoutPage.setVisibility(View.VISIBLE);
                }
            }
        });
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off hides the options and clears both settings; turning it on
                // does nothing here.
                if (!isChecked) { setHideView(); }
            }
        });
    }

    /**
     * Writes empty strings to both keys. OpeningActivity and this screen read an empty touch value
     * back as 0.
     */
    public void setHideView(){
        LinearLayout layout=findViewById(R.id.openset_layout);
        layout.setVisibility(View.GONE);
        TextView tv=findViewById(R.id.openset_tip);
        tv.setVisibility(View.VISIBLE);
        Util.setUserConfig(OpeningSetActivity.this,"app_opening","");
        Util.setUserConfig(OpeningSetActivity.this,"app_opening_touch","");
    }

}
