/*
 * Shows an error screen with a text field and a report button. Every edit to the field is checked
 * against the password through Util.checkPassword. A match hides the keyboard and either opens the
 * albums and closes this screen or, in preview mode, only shows a dialog. The report button always
 * ends in a "Connection failure." toast.
 */
package com.fentelix.safebox;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ErrorActivity extends AppCompatActivity {
    EditText et;
    boolean isPreview=false;
    /**
     * Created with the activity on the main thread, so its toast runs there; it ignores the
     * message contents and only shows the toast.
     */
    private Handler mHandler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(ErrorActivity.this,"Connection failure.",Toast.LENGTH_SHORT).show();
        }
    };
    TextWatcher mTextWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checked after every change, so the match fires as soon as the whole text equals the
            // password, with no submit step.
            if(Util.checkPassword(ErrorActivity.this,s.toString())) {
                Util.hideInput(ErrorActivity.this);
                if(isPreview) {
                    new AlertDialog.Builder(ErrorActivity.this)
                            .setTitle("预览").setMessage("您输入了启动密码，实际使用中将会进入相册界面，此预览不再进行下一步.")
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }else {
                    //进入相册界面
                    Util.startAlbums(ErrorActivity.this);
                    finish();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        getWindow().setNavigationBarColor(getColor(R.color.colorMainBg));
        isPreview=getIntent().getBooleanExtra("preview",false);
        et=findViewById(R.id.err_et);
        et.addTextChangedListener(mTextWatcher);
    }

    public void report(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The delay runs on a worker thread so the UI is not held up; the handler then
                    // shows the toast on the main thread.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(0);
            }
        }).start();
    }
}
