/*
 * Handles one intent at a time on the IntentService worker thread, writing the HTTP body to the
 * app's external cache and handing that file to the package installer.
 */
package com.example.hhddsc_kuguo.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// downloads Key_Down_Url into <Key_App_Name>.apk, opens the installer on it, then stops
public class UpdateService extends IntentService {

	public UpdateService() {
		super("UpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The file name comes from the Key_App_Name extra, so a second download under the same
		// name overwrites the first.
		File apk = new File(getExternalCacheDir(),
				intent.getStringExtra("Key_App_Name") + ".apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(
					intent.getStringExtra("Key_Down_Url")).openConnection();
			// Any status other than 200 ends the call quietly: no file is written and no installer
			// starts; I/O errors are only logged.
			if (conn.getResponseCode() == 200) {
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(apk);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk),
						"application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
