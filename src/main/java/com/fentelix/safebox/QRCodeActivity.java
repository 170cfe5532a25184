/*
 * Builds a square QR code bitmap from typed text and a typed side length, and saves it to the
 * system album. Every edit of the text field is also checked against the startup password. A match
 * opens the albums and closes this screen, or, when the activity was launched with the "preview"
 * extra, only shows an explanatory dialog.
 */
package com.fentelix.safebox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class QRCodeActivity extends AppCompatActivity {

    EditText et_text;
    EditText et_size;
    Bitmap bmp;
    ImageView iv;
    Button btn_save;
    boolean isPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);
        Intent intent = getIntent();
        // Defaults to false, so without the extra a matching password really opens the albums.
        isPreview = intent.getBooleanExtra("preview", false);

        getWindow().setNavigationBarColor(getColor(R.color.colorMainBg));
        et_text = findViewById(R.id.code_et);
        et_text.addTextChangedListener(mTextWatcher);
        et_size = findViewById(R.id.code_et_size);
        iv = findViewById(R.id.code_img);
        btn_save = findViewById(R.id.code_btn_save);
    }

    public void create(View view) {
        String s = et_text.getText().toString();
        if(s.equals("")) {
            et_text.requestFocus();
            et_text.setError("请输入二维码内容");
            return;
        }
        String str = et_size.getText().toString();
        if(str.equals("")) {
            et_size.requestFocus();
            et_size.setError("请输入二维码边长尺寸");
            return;
        }
        // The size is used for both width and height; values below 1 are rejected like an empty
        // field, so "0" shows the same error.
        int size = Integer.parseInt(str);
        if(size < 1) {
            et_size.requestFocus();
            et_size.setError("请输入二维码边长尺寸");
            return;
        }
        // The previous bitmap is recycled before it is replaced so its pixel memory is freed; it
        // must not be shown or saved afterwards.
        if(bmp != null && !bmp.isRecycled()) bmp.recycle();
        bmp = Util.createQRCodeBitmap(s, size, size, "2");
        if(bmp != null) {
            iv.setImageBitmap(bmp);
            // Saving becomes possible only once a bitmap has been generated.
            btn_save.setEnabled(true);
        } else {
            // The old bitmap is recycled already: it is neither shown nor saved any more.
            iv.setImageBitmap(null);
            btn_save.setEnabled(false);
            Toast.makeText(this, "生成二维码出错", Toast.LENGTH_LONG).show();
        }
    }

    public void saveImg(View view) {
        // The file is named from the current time in milliseconds, so saves made at different
        // moments get different names.
        if(Util.saveBitmap(this, bmp, System.currentTimeMillis()+".jpg")) {
            Toast.makeText(this, "图片已成功保存到系统相册", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "保存图片失败", Toast.LENGTH_LONG).show();
        }
    }

    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // Runs on every change, so the password matches as soon as its last character is
            // typed, without any button press.
            if(Util.checkPassword(QRCodeActivity.this, text)) {
                Util.hideInput(QRCodeActivity.this);
                if(isPreview) {
                    new AlertDialog.Builder(QRCodeActivity.this)
                            .setTitle("预览")
                            .setMessage("您输入了启动密码，实际使用中将会进入相册界面，此预览不再进行下一步.")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                } else {
                    Util.startAlbums(QRCodeActivity.this);
                    finish();
                }
            }
        }
    };
}
