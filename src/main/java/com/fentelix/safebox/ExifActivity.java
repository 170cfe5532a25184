/*
 * Shows and edits the EXIF tags of a picture chosen from the system gallery. pickImg opens the
 * picker, and onActivityResult turns the returned content URI into a file path through MediaStore.
 * It then calls LoadImgExif, which keeps the ExifInterface in exif and prints the main tags.
 * delExif blanks the time, device, GPS and author tags and writes them back to the file, and
 * search looks up any tag by name. The search field doubles as a password entry: a match opens the
 * albums, or in preview mode only shows a dialog.
 */
package com.fentelix.safebox;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

public class ExifActivity extends AppCompatActivity {
    /**
     * Request code that ties onActivityResult to the picker started in pickImg.
     */
    int REQUEST_CHOOSE=61;
    TextView tv_info;
    Button btn_del;
    /**
     * Empty until a picked image's tags are read. delExif and search check this before touching
     * exif, which is null until then.
     */
    String picturePath="";
    ExifInterface exif;
    EditText et;
    /**
     * isLogin holds Util.isLogin while the gallery is open, for restoring in onActivityResult.
     */
    boolean isLogin,isPreview=false;
    TextWatcher mTextWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checked on every edit, so the albums open as soon as the field's full text equals
            // the password.
            if(Util.checkPassword(ExifActivity.this,s.toString())) {
                Util.hideInput(ExifActivity.this);
                if(isPreview) {
                    new AlertDialog.Builder(ExifActivity.this)
                            .setTitle("预览").setMessage("您输入了启动密码，实际使用中将会进入相册界面，此预览不再进行下一步.")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }else {
                    //进入相册界面
                    Util.startAlbums(ExifActivity.this);
                    finish();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exif);
        tv_info=findViewById(R.id.exif_tv_info);
        btn_del=findViewById(R.id.exif_btn_del);
        isPreview=getIntent().getBooleanExtra("preview",false);
        getWindow().setNavigationBarColor(getColor(R.color.colorMainBg));
        et=findViewById(R.id.exif_et_search);
        et.addTextChangedListener(mTextWatcher);
        // Returning false leaves the keyboard action to the default handling.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Reads tags from the file at localPath and throws IOException when the file cannot be read.
     * Missing tags come back null and are printed as "null" by string concatenation, while the
     * author line is left out when empty.
     */
    public void LoadImgExif(String localPath) throws IOException {
        exif = new ExifInterface(localPath);
        String ctime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        String Make = exif.getAttribute(ExifInterface.TAG_MAKE);
        String Model = exif.getAttribute(ExifInterface.TAG_MODEL);
        String GPSLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        String GPSLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        String GPSDateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        String GPSTimeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        String GPSAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
        String DateTimeDigitized = exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
        String Artist="";
        // TAG_ARTIST is only read on Android N (API 24) and later; below that Artist stays empty.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            Artist=exif.getAttribute(ExifInterface.TAG_ARTIST);
        }
        StringBuilder builder=new StringBuilder();
        builder.append("EXIF信息:\n\n");
        if(Artist!=null && !Artist.equals("")) {
            builder.append("作者："+Artist+"\n");
        }
        builder.append("拍摄时间："+ctime+"\n")
                .append("拍摄设备："+Make+"\n")
                .append("设备型号："+Model+"\n")
                .append("GPS位置信息：\n"+GPSLongitude+"\n"+GPSLatitude+"\n"+GPSDateStamp+"\n"+GPSTimeStamp+"\n"+GPSAltitude+"\n");

        tv_info.setText(builder.toString());
    }

    public void pickImg(View view) {
        // The CustomApplication background listener only acts while Util.isLogin is true, so
        // clearing it here keeps that listener from firing while the gallery is in front.
        isLogin= Util.isLogin;
        Util.isLogin=false;
        // 跳转到系统的图库
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSE);
    }

    public void delExif(View view) {
        if(picturePath.equals("")) {
            Toast.makeText(this,"请选择一张图片",Toast.LENGTH_LONG).show();
            return;
        }
        //清楚各种信息
        exif.setAttribute(ExifInterface.TAG_DATETIME,"");
        exif.setAttribute(ExifInterface.TAG_MAKE,null);
        exif.setAttribute(ExifInterface.TAG_MODEL,null);
        exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED,null);
        exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,null);
        exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,null);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,null);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,null);
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,null);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            exif.setAttribute(ExifInterface.TAG_ARTIST,null);
        }
        try {
            // Writes the changed tags back to the picture file. On success the OK button rereads
            // the file, so the shown text reflects what was saved.
            exif.saveAttributes();
            new AlertDialog.Builder(this)
                    .setTitle("保存成功").setMessage("已从照片中清除了时间和位置等信息")
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                LoadImgExif(picturePath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this,"保存Exif信息失败",Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CHOOSE) {
            // Restored for every result of this request, including a cancelled pick, before the
            // data is checked.
            Util.isLogin=isLogin;
            if(resultCode==RESULT_OK && data != null) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Asks MediaStore for the DATA column, the picture's file path, which LoadImgExif
                // passes to ExifInterface as a path.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                try {
                    LoadImgExif(picturePath);
                    // The delete button is enabled only after the tags were read.
                    btn_del.setEnabled(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // No tags were read from this path, so delExif and search ask for an image again.
                    picturePath="";
                    Toast.makeText(this,"读取信息失败",Toast.LENGTH_LONG).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void search(View view) {
        String keyword=et.getText().toString();
        Util.hideInput(this);
        // An empty keyword returns silently after hiding the keyboard.
        if(keyword.equals("")) return;
        if(picturePath.equals("")) {
            Toast.makeText(this,"请先选择一张照片",Toast.LENGTH_LONG).show();
            return;
        }
        // The keyword is used as an EXIF tag name, so typing Make gives the same value as
        // TAG_MAKE. A null result or the text "null" counts as not found.
        String value=exif.getAttribute(keyword);
        if(value==null || value.equals("null")) {
            Toast.makeText(this,"未查询到指定TAG信息",Toast.LENGTH_LONG).show();
        }else {
            new AlertDialog.Builder(this).setTitle("查询").setMessage(keyword+"的值是："+value)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }
}
