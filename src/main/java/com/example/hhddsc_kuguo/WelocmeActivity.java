/*
 * Splash screen that shows the installed version name prefixed with "V ", then after a fixed delay
 * opens temp_MainActivity and finishes itself so Back does not return here.
 */
package com.example.hhddsc_kuguo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.example.hhddsc_kuguo.utils.AppUtils;

public class WelocmeActivity extends Activity {

	private TextView welcom_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		initView();
		setNextPager();
	}

	private void initView() {
		welcom_version = findViewById(R.id.welcom_version);
		welcom_version.setText("V "
				+ AppUtils.getVersionName(getApplicationContext()));
	}

	private void setNextPager() {
		// The Handler is created in onCreate on the main thread, so the Runnable runs there after
		// 3000 ms and can start the next activity directly.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(WelocmeActivity.this,
						temp_MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 3000);
	}
}
