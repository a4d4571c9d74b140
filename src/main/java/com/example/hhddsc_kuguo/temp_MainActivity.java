/*
 * Hosts a full-screen WebView on the home store URL and covers page loads with a wait dialog,
 * while also asking the server's app-menu endpoint for the latest Android version. The response is
 * parsed in the callback, and if the installed version is older, upDateApp stores the download
 * path and posts message 123 to the handler. The handler closes the wait dialog if it is up and
 * opens the update prompt. The WebViewClient callbacks, the delayed timeout and the handler all
 * share is_showdialog to track whether the wait dialog is showing. Confirming the prompt starts
 * UpdateService with the app name and the full download URL.
 */
package com.example.hhddsc_kuguo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.example.hhddsc_kuguo.service.UpdateService;
import com.example.hhddsc_kuguo.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class temp_MainActivity extends BaseActivity {

	private WebView wb_view;
	private final static String APP_CACHE_DIRNAME = "/webcache";
	private static String hhddsc_url = "http://www.store-a.example";
	private static String kuguo_91__url = "http://www.store-b.example";
	private static String miyao__url = "http://www.store-c.example";
	private static String laiyifen_url = "http://www.store-d.example";
	private static String homeurl = kuguo_91__url;
	private static String menuurl = "/common/appmenu";
	private String UpdateType, updateUrl, version, client_updateUrl;
	/**
	 * Starts true because onCreate shows the wait dialog before the first page begins loading.
	 */
	private boolean is_showdialog = true;

	/**
	 * Bound to the thread that builds the activity, so dialog work in handleMessage runs there
	 * whichever thread calls upDateApp.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 123:
				// Only a non-empty path from the server leads to the prompt, and that relative
				// path is joined to homeurl.
				if (!TextUtils.isEmpty(client_updateUrl)) {
					if (is_showdialog) {
						closeWaitDialog();
					}
					Log.e("ASD", "==" + is_showdialog);
					temp_MainActivity.this.dialog(homeurl + client_updateUrl);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ss_temp);
		showWaitDialog("请稍等");
		initView();
		initWebView();
		
		
		wb_view.setWebViewClient(new WebViewClient() {
		

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Clearing the flag before closing tells the next onPageStarted that it must
				// reopen the dialog.
				is_showdialog = false;
				closeWaitDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Prevents stacking a second wait dialog when a new load or redirect starts while
				// one is already shown.
				if (!is_showdialog) {
					showWaitDialog("请稍等");
				}
				is_showdialog = true;
				final String temp_url = url;
				// Fallback timeout: after 10000 ms the dialog is closed if the URL that started
				// this load is still current and the dialog is still flagged as showing. This way
				// a load that never reports finished does not leave the screen blocked.
				delayedExecute(10000, new Runnable() {
					@Override
					public void run() {
						if ((temp_url.equals(wb_view.getUrl()))
								&& is_showdialog) {
							closeWaitDialog();
						}
					}
				});
			}

		});

		// 请求，判断是否需要更新程序，第一次会显示的对话框
		RequestXHttp.getLoginStatus(homeurl + menuurl, new mCallBack<String>() {

			// 返回升级的链接地址，用户发送消息
			@Override
			public void onSuccess(String t) {
				try {
					Log.e("ASD", "====" + t);
					JSONObject verobj = new JSONObject(t)
							.getJSONObject("AndroidVer");
					updateUrl = verobj.getString("LinkUrl");
					version = verobj.getString("Ver");
					UpdateType = verobj.getString("UpdateType");
					// When the server sends the literal text "null" as the version, no comparison
					// is made.
					if (!version.equals("null")) {
						String[] strarray = version.split("\\.");
						// Both versions are split on dots and compared numerically part by part:
						// major, then minor, then the third part. For example, installed 1.2.3
						// against server 1.2.10 has equal majors and minors, and 3 < 10, so
						// upDateApp runs.
						int server_version = Integer.parseInt(strarray[2]);

						// 服务器最新版本

						String[] strarray2 = AppUtils
								.getVersionName(getApplicationContext())
								.split("\\.");
						int client_version = Integer.parseInt(strarray2[2]);
						// 得到客户端的版本
						if (Integer.parseInt(strarray2[0]) < Integer
								.parseInt(strarray[0])) {
							upDateApp();
						} else if (Integer.parseInt(strarray2[0]) == Integer
								.parseInt(strarray[0])) {
							if (Integer.parseInt(strarray2[1]) < Integer
									.parseInt(strarray[1])) {
								upDateApp();
							} else if (Integer.parseInt(strarray2[1]) == Integer
									.parseInt(strarray[1])) {
								if (client_version < (server_version)) {
									upDateApp();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(int code, String message) {

			}
		});

	}

	//监听回退键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history, and only when there is no earlier page does the
		// default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wb_view.canGoBack()) {
			wb_view.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void upDateApp() {
		Message msg = new Message();
		msg.what = 123;
		// handleMessage checks client_updateUrl, so the prompt appears only after this copy has
		// been made.
		client_updateUrl = updateUrl;
		handler.sendMessage(msg);

	}

	private void initView() {
		wb_view = findViewById(R.id.wb_view);
		wb_view.loadUrl(homeurl);
	}

	private void initWebView() {
		wb_view.getSettings().setJavaScriptEnabled(true);
		wb_view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Pages are always fetched from the network. DOM storage, the database and the app cache
		// are kept under the app's files dir plus "/webcache".
		wb_view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wb_view.getSettings().setDomStorageEnabled(true);
		wb_view.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath()
				+ APP_CACHE_DIRNAME;
		wb_view.getSettings().setDatabasePath(cacheDirPath);
		wb_view.getSettings().setAppCachePath(cacheDirPath);
		wb_view.getSettings().setAppCacheEnabled(true);

	}

	private void dialog(final String updateUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Log.e("QQQ", "==" + updateUrl);
		builder.setMessage("搜索到有新版本，如不更新会导致某些功能异常!");
		builder.setTitle("发现新版本");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(temp_MainActivity.this,
						UpdateService.class);
				intent.putExtra("Key_App_Name",
						AppUtils.getAppName(getApplicationContext()));
				intent.putExtra("Key_Down_Url", updateUrl);
				startService(intent);
			}
		});
		// UpdateType "0" adds a cancel button that only dismisses the prompt. Any other value
		// leaves only confirm, and because the dialog is not cancelable, the user cannot close it
		// without starting the download.
		if (UpdateType.equals("0")) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}

		builder.setCancelable(false);
		builder.create().show();
	}

}
