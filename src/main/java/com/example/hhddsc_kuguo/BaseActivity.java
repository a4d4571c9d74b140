/*
 * Gives activities one reused progress dialog for wait messages and a way to run work after a
 * delay.
 */
package com.example.hhddsc_kuguo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

public class BaseActivity extends Activity {

	private ProgressDialog waitDialog;

	public void showWaitDialog(String message) {
		// The dialog is created once and reused, so repeated calls only change its message.
		if (waitDialog == null) {
			waitDialog = new ProgressDialog(this);
		}
		waitDialog.setMessage(message);
		waitDialog.show();
	}

	public void closeWaitDialog() {
		if (waitDialog != null) {
			waitDialog.dismiss();
		}
	}

	public void delayedExecute(long delayMillis, Runnable runnable) {
		new Handler().postDelayed(runnable, delayMillis);
	}
}
