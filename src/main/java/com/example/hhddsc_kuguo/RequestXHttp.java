/*
 * Fetches a URL's body off the main thread and reports it through an mCallBack: success with the
 * body for status 200, otherwise error with the status and its message.
 */
package com.example.hhddsc_kuguo;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RequestXHttp {

	// GET in the background; the answer is handed back on the main thread
	public static void getLoginStatus(final String url,
			final mCallBack<String> callBack) {
		new AsyncTask<Void, Void, String>() {
			// Set in the background and read in onPostExecute; -1 marks an I/O failure, which
			// reaches onError with the exception text.
			private int code = -1;

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					code = conn.getResponseCode();
					if (code != 200) {
						return conn.getResponseMessage();
					}
					Scanner body = new Scanner(conn.getInputStream(), "UTF-8")
							.useDelimiter("\\A");
					return body.hasNext() ? body.next() : "";
				} catch (IOException e) {
					code = -1;
					return e.toString();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (code == 200) {
					callBack.onSuccess(result);
				} else {
					callBack.onError(code, result);
				}
			}
		}.execute();
	}
}
