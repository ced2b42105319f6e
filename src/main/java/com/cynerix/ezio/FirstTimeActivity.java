/*
 * Shows the first-run start screen with the installed version name and offers two paths. The pair
 * button opens the first pairing page without keeping it in history, and the guide button opens
 * the swipeable guide.
 */
package com.cynerix.ezio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * This activity is used only when the app start at the first time,
 * which means the SharePreference with key called "isFirstTime" is not present.
 */
public class FirstTimeActivity extends Activity {

	private TextView versionTextView;

    private void setUpTextViews() {
		versionTextView = findViewById(R.id.versionTextView);
		PackageManager pm = this.getPackageManager();
		String packageName = this.getPackageName();
		// This text is shown when the package lookup fails, so the label never stays blank.
		String myVersionName = "not available";
		try {
		    myVersionName = pm.getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		if (versionTextView != null) {
			versionTextView.setText("Version:"+myVersionName);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_start);
		setUpTextViews();
	}
	
	public void onPairButton(View v) {
		
		Intent intent = new Intent(FirstTimeActivity.this, FirstTimePage1Activity.class);
		// NO_HISTORY drops the pairing page from the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	public void onGuideButton(View v) {
		Intent intent = new Intent(FirstTimeActivity.this, GuideActivity.class);
		startActivity(intent);
	}
}
