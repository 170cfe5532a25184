/*
 * Asks for the password and returns RESULT_OK to the caller only when Util.checkPassword accepts
 * the typed text; otherwise it sets an error on the field. The recovery path opens a screen chosen
 * by login mode. When that screen returns success, PwdSetActivity is started to set a new
 * password, while this screen stays open underneath.
 */
package com.fentelix.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CheckDefaultActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_default);

        ActivityManager.getInstance().addActivity(this);
    }

    public void onCheckPwd(View view) {
        TextView et = findViewById(R.id.check_et_pwd);
        String editPassword = et.getText().toString();
        // An empty entry is rejected before the password check runs.
        if (editPassword.equals("")) {
            et.requestFocus();
            et.setError("请填写密码");
            return;
        }

        Util.hideInput(this);

        if (Util.checkPassword(this, editPassword)) {
            setResult(RESULT_OK);
            finish();
        } else {
            et.requestFocus();
            et.setError("密码错误，请重试");
        }
    }

    public void getPassword(View view) {
        // Login mode 2 is the value AnonLoginActivity stores after an anonymous login, so those
        // users get the anonymous recovery screen.
        if (Util.getUserLoginMode(this) == 2) { // 匿名用户
            Intent intent = new Intent(CheckDefaultActivity.this, AnonGetPassActivity.class);
            startActivityForResult(intent, Util.REQUEST_CODE_LOGIN);
        } else {
            Intent intent = new Intent(CheckDefaultActivity.this, GetPasswordActivity.class);
            intent.putExtra("title", "找回密码");
            startActivityForResult(intent, Util.REQUEST_CODE_LOGIN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful recovery leads on to setting a new password; this screen is not
        // finished, so the user returns here afterwards.
        if (resultCode == RESULT_OK && requestCode == Util.REQUEST_CODE_LOGIN) {
            Intent intent = new Intent(CheckDefaultActivity.this, PwdSetActivity.class);
            startActivity(intent);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
