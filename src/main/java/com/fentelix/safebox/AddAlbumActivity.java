/*
 * Creates a new album or edits an existing one, chosen by the edit extra. checkModes copies the F1
 * feature entry from Util.mode_fun into has and price, which decide whether the hide switch may be
 * turned on and which label it shows. While the feature is locked, checking the switch undoes the
 * check and opens VipActivity; a pay-success result starts getUserMode, which posts to the server
 * on a worker thread, stores the reply in rsData and signals mHandler on the main thread to reload
 * the feature list and relabel the switch. onOk checks the name and saves through Util.editAlbum
 * or Util.addAlbum.
 */
package com.fentelix.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddAlbumActivity extends AppCompatActivity {
	EditText et;
	Switch hide;
	/**
	 * Taken from the mode extra and passed unchanged to Util.addAlbum; stays 0 when the extra is
	 * absent.
	 */
	int mode = 0;
	boolean edit;
	String aid;
	String name;
	/**
	 * Hidden status of the album being edited, 1 meaning checked; applied to the switch only when
	 * the feature is enabled.
	 */
	int status = 0;
	boolean has;
	/**
	 * Shown in the locked label until checkModes finds an F1 entry with its own price.
	 */
	String price = "99";
	/**
	 * Written by the worker thread in getUserMode and read by mHandler after message 257.
	 */
	ResultData rsData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_album);
		et = findViewById(R.id.dialog_add_name);
		hide = findViewById(R.id.album_add_switch_hide);
		// Must run before the label and listener below, since both read has and price.
		checkModes();
		if (has) {
			hide.setText(getString(R.string.album_hide));
		} else {
			hide.setText(String.format(getString(R.string.album_hide_vip), price));
		}
		hide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!has) {
						// Unchecking calls this listener again with isChecked false, so it does
						// not loop.
						hide.setChecked(false);
						toBuy();
					}
				}
			}
		});

		Intent intent = getIntent();
		mode = intent.getIntExtra("mode", 0);
		edit = intent.getBooleanExtra("edit", false);
		if (edit) {
			aid = intent.getStringExtra("aid");
			name = intent.getStringExtra("name");
			status = intent.getIntExtra("status", 0);
			if (has) {
				hide.setChecked(status == 1);
			}
			et.setText(name);
			et.selectAll();
		}

		ActivityManager.getInstance().addActivity(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(edit ? "相册设置" : "添加相册");
		}
		// Rejects input containing special characters
		InputFilter specialCharFilter = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// Any listed character in the inserted text rejects the whole insertion by
				// returning an empty string; null keeps the text as typed, so pasting "a/b"
				// inserts nothing.
				Pattern specialCharPattern = Pattern.compile("[`~!@#$%^&*()+=|{}':;,\\[\\].<>/?‘\"]");
				Matcher matcher = specialCharPattern.matcher(source.toString());
				if (matcher.find()) return "";
				else return null;
			}
		};
		et.setFilters(new InputFilter[]{specialCharFilter});
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showInputMethod();
				et.setFocusable(true);
				et.setFocusableInTouchMode(true);
				et.requestFocus();
			}
		}, 100);
	}
	public void checkModes() {
		// Stops at the first F1 entry; if none exists, has keeps its value and price stays at its
		// default.
		for (int i = 0; i < Util.mode_fun.length; i++) {
			if (Util.mode_fun[i].getID().equals("F1")) {
				has = Util.mode_fun[i].isEnable();
				price = "" + Util.mode_fun[i].getPrice();
				break;
			}
		}
	}

	public void toBuy() {
		Intent i = new Intent(this, VipActivity.class);
		i.putExtra("default", "XC-MF1");
		// onActivityResult ignores this request code and acts only on the result code.
		startActivityForResult(i, 162);
	}

	private void showInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard rather than forcing it open, so it shows only if it was
		// hidden.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void onOk(View view) {
		String s = et.getText().toString();
		// Only an empty name is rejected; a name of spaces is accepted.
		if (s.equals("")) {
			Toast.makeText(this, "相册名称无效", Toast.LENGTH_LONG).show();
		} else {
			int st = 0;
			// Status stays 0 unless the feature is enabled and the switch is on.
			if (has) {
				if (hide.isChecked()) st = 1;
			}
			if (edit) {
				if (Util.editAlbum(this, aid, s, st)) {
					setResult(Activity.RESULT_OK);
					finish();
				} else
					Toast.makeText(this, "重命名失败", Toast.LENGTH_LONG).show();
			} else {
				String aid = Util.addAlbum(this, s, mode, st);
				// Util.addAlbum reports failure as "0" and a duplicate name as "-1"; any other
				// value counts as success.
				if (aid.equals("0")) {
					Toast.makeText(this, "添加相册失败", Toast.LENGTH_LONG).show();
				} else if (aid.equals("-1")) {
					Toast.makeText(this, "添加失败，已存在同名相册", Toast.LENGTH_LONG).show();
				} else {
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// The request code is not checked, so any launched activity returning this code triggers a
		// refresh.
		if (resultCode == Util.REQUEST_CODE_PAY_SUCCESS) {
			Log.e("pay", "返回SUCCESS");
			getUserMode();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void getUserMode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String email = Util.getUserEmail(AddAlbumActivity.this);
				List<NameValuePair> pairs = new ArrayList<>();
				pairs.add(new NameValuePair("mode", "getUserMode"));
				pairs.add(new NameValuePair("email", email));
				String resultData = Util.http_post(Util.URL_USER, pairs);
				if (resultData != null) {
					rsData = new ResultData(resultData);
					mHandler.sendEmptyMessage(257);
				} else mHandler.sendEmptyMessage(258);
			}
		}).start();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 257:
					if (rsData.code == 1) {
						// A limit of -1 keeps trailing empty items, so "A,B," gives three entries;
						// Util.checkModes then rebuilds mode_fun before the local checkModes
						// rereads it.
						Util.mode_hasList = rsData.getData("has").split(",", -1);
						Util.checkModes();
						checkModes();
						// Only the label changes here; the user must turn the switch on again
						// after buying.
						if (has) {
							hide.setText(getString(R.string.album_hide));
						} else {
							hide.setText(String.format(getString(R.string.album_hide_vip), price));
						}
					} else
						new AlertDialog.Builder(AddAlbumActivity.this).setTitle(R.string.msg_error)
								.setMessage(rsData.msg)
								.setPositiveButton(R.string.ok, null).show();
					break;
				case 258:
					new AlertDialog.Builder(AddAlbumActivity.this).setTitle(R.string.msg_error)
							.setMessage("获取可用模块出错.")
							.setPositiveButton(R.string.ok, null).show();
					break;
			}
		}
	};
}
