/*
 * Shows the about screen: onCreate registers the activity with ActivityManager and shows the
 * version name and code, while onPrivacy and onAgreement open UseAgreementActivity with quest set
 * to 1 and a different type extra each.
 */
package com.fentelix.safebox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ActivityManager.getInstance().addActivity(this);
		TextView tv_ver= findViewById(R.id.about_tv_ver);
		// With version "1.2" and code 5 this reads "Ver 1.2 (code 5)".
		String ver=String.format(Locale.CHINA,"Ver %s (code %d)",Util.getVersion(this),Util.getVersionCode(this));
		tv_ver.setText(ver);
	}

	public void onPrivacy(View view) {
		Intent intent = new Intent(this, UseAgreementActivity.class);
		intent.putExtra("quest",1);
		intent.putExtra("type","yszc");
		startActivity(intent);
	}

	public void onAgreement(View view) {
		Intent intent = new Intent(this, UseAgreementActivity.class);
		intent.putExtra("quest",1);
		intent.putExtra("type","syxy");
		startActivity(intent);
	}
}
