/*
 * Shows a decrypted launch image and can require a touch in a chosen region before AlbumsActivity
 * opens. The image path comes from the "img" extra and is decrypted with Util.deCodeFileScale and
 * the stored keys. A missing path or a failed decryption goes straight to the albums. With
 * "app_opening_touch" at 0 any touch proceeds. With a positive value, the region that
 * TouchPage.getPoint computes for the touch must equal it, otherwise ActivityManager.exit() is
 * called.
 */
package com.fentelix.safebox;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.fentelix.safebox.BoerUtil.TouchPage;

import java.io.File;

public class OpeningActivity extends AppCompatActivity {

    ImageView iv;
    int width,height;
    int setPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opening);
        String strImgFile=getIntent().getStringExtra("img");
        if(strImgFile==null || strImgFile.equals("")) {
            startAlbums();
        } else {
            byte[] image=Util.deCodeFileScale(new File(strImgFile),Util.getKeys(this));
            if(image!=null) {
                iv = findViewById(R.id.opening_img);
                Glide.with(OpeningActivity.this).load(image).centerCrop().into(iv);
                String strPoint=Util.getUserConfig(OpeningActivity.this,"app_opening_touch","0");
                // OpeningSetActivity.setHideView stores an empty string, which must be mapped to
                // "0" before parseInt.
                if (strPoint.equals("")) strPoint="0";
                setPoint=Integer.parseInt(strPoint);
                // The view's size is read after layout through post(); until that runnable runs,
                // width and height are 0.
                iv.post(new Runnable() {
                    @Override
                    public void run() {
                        width=iv.getWidth(); height=iv.getHeight();
                    }
                });
                iv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if(setPoint<1) { startAlbums(); } else {
                            float viewX=motionEvent.getX();
                            float viewY=motionEvent.getY();
                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            // The touch position and the measured view size go to
                            // TouchPage.getPoint, and the result is compared with the stored
                            // setPoint.
                            int page=TouchPage.getPoint(viewX,viewY,width,height);
                            if(page==setPoint){ startAlbums(); } else { ActivityManager.getInstance().exit(); }
                        }
                        return false;
                    }
                });
            } else { startAlbums(); }
        }
    }

    public void startAlbums(){
        Intent it=new Intent(OpeningActivity.this,AlbumsActivity.class);
        startActivity(it);
        finish();
    }

}
