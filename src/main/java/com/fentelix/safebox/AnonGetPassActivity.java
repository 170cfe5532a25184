/*
 * Resets the start password for an anonymous account identified by a serial number. onSave checks
 * both fields, then on a worker thread posts an anonUserLogin request with the number, password,
 * device id and version code. On success it stores the returned keys, password, login mode 2 and
 * profile fields through Util, sets RESULT_OK with keys and email extras, and signals mHandler to
 * show a success dialog that finishes the activity; otherwise the server message appears in an
 * error dialog. The worker writes message before each signal and the handler reads it.
 */
package com.fentelix.safebox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AnonGetPassActivity extends AppCompatActivity {
	EditText et_no;
	EditText et_pwd;
	/**
	 * Text for the next dialog, set by the worker thread just before it sends 256 or 258.
	 */
	String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anon_get_pass);
		et_no=findViewById(R.id.anon_get_et_no);
		et_pwd=findViewById(R.id.anon_get_et_pwd);

		ActivityManager.getInstance().addActivity(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle("重设启动密码");
		}

	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public void onSave(View view) {
		final String no=et_no.getText().toString();
		if(no.equals("")) {
			et_no.requestFocus();
			et_no.setError("请填写序列号");
			return;
		}
		final String openPwd=et_pwd.getText().toString();
		if(openPwd.equals("")) {
			et_pwd.requestFocus();
			et_pwd.setError("请填写启动密码");
			return;
		}
		// "abcd" is refused here while "abcde" passes.
		if(openPwd.length()<5) {
			et_pwd.requestFocus();
			et_pwd.setError("密码长度不能小于5个字符");
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> pairs=new ArrayList<>();
				pairs.add(new NameValuePair("mode","anonUserLogin"));
				pairs.add(new NameValuePair("no",no));
				pairs.add(new NameValuePair("password",openPwd));
				pairs.add(new NameValuePair("device",Util.getDeviceId(AnonGetPassActivity.this)));
				pairs.add(new NameValuePair("ver",""+Util.getVersionCode(AnonGetPassActivity.this)));
				String result=Util.http_post(Util.URL_USER,pairs);
				ResultData rd=new ResultData(result);
				if(rd.code==ResultData.RESULT_CODE_OK){
					String keys=rd.getData("keys");
					String password=rd.getData("password");
					Util.setKeys(AnonGetPassActivity.this,keys);
					// The serial number is stored in the user email setting and returned as the
					// email extra.
					Util.setUserEmail(AnonGetPassActivity.this,no);
					Util.setLocalPassword(AnonGetPassActivity.this,password);
					Util.setUserLoginMode(AnonGetPassActivity.this,2);
					Util.setUserUnionId(AnonGetPassActivity.this,rd.getData("unionid"));
					Util.setUserNickname(AnonGetPassActivity.this,rd.getData("nickname"));
					Util.setUserAvatar(AnonGetPassActivity.this,rd.getData("avatar"));
					// The launching intent is reused as the result data, so its original extras go
					// back along with keys and email.
					Intent i=getIntent();
					i.putExtra("keys",keys);
					i.putExtra("email",no);
					// The result is set before the dialog appears and reaches the caller once the
					// dialog's OK button calls finish.
					setResult(RESULT_OK,i);
					message="设置成功，您可以使用新密码登录了。";
					mHandler.sendEmptyMessage(256);
				}
				else {
					message=rd.msg;
					mHandler.sendEmptyMessage(258);
				}
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 256:
					// Not cancelable, so the OK button is the only way to dismiss the dialog and
					// close the screen.
					new AlertDialog.Builder(AnonGetPassActivity.this).setTitle("成功").setMessage(message)
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
					break;
				case 258:
					// The activity stays open after an error so the fields can be corrected and
					// saved again.
					new AlertDialog.Builder(AnonGetPassActivity.this).setTitle("错误").setMessage(message)
							.setPositiveButton(R.string.ok, null).show();
					break;
			}
		}
	};
}
