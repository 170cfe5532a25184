/*
 * Sets the startup password. onBtnSave encodes the entered text with Util.encodePassword and
 * stores it through Util.setLocalPassword. On success it shows a dialog whose confirm button
 * returns RESULT_OK and closes the screen.
 */
package com.fentelix.safebox;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class PwdSetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_set);
        ActivityManager.getInstance().addActivity(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("启动密码设置");
        }
    }

    public void onBtnSave(View view) {
        TextView et_pwd = findViewById(R.id.et_pwd);
        String pwd = et_pwd.getText().toString();
        // Only an empty field is rejected; the untrimmed text is saved in its encoded form.
        if (pwd.equals("")) {
            et_pwd.requestFocus();
            et_pwd.setError("请填写启动密码");
            return;
        }
        // The keyboard is hidden before either outcome is shown, so it does not cover the dialog
        // or toast.
        Util.hideInput(this);
        if(Util.setLocalPassword(this, Util.encodePassword(this, pwd))) {
            // The dialog cannot be cancelled, so the only way out of it is the button that sets
            // RESULT_OK.
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .setTitle("成功")
                    .setMessage("您已成功设置了启动密码")
                    .show();
        } else {
            // A failed store leaves the screen open with its text intact, so the user can retry;
            // no result is set.
            Toast.makeText(this, "设置失败，请重试", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation closes without setResult, so the caller gets the default cancelled result.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
