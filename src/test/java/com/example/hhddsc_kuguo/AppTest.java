/*
 * Robolectric tests that drive the app's activities and UpdateService against a local HTTP server.
 * Each test starts a server whose reply body and status come from the body and status fields, and
 * points temp_MainActivity's static homeurl at it. The check and download helpers set the reply,
 * then poll with short sleeps, because the HTTP work runs on real background threads while the
 * main looper is paused.
 */
package com.example.hhddsc_kuguo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import com.example.hhddsc_kuguo.service.UpdateService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private HttpServer server;
	private String home, body = "";
	private int status = 200;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; the handler reads body and status on every
		// request, so tests can change them between calls.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		home = "http://127.0.0.1:" + server.getAddress().getPort();
		// homeurl is static, so setting it with a null target affects every activity created
		// afterwards in this test.
		Field homeurl = temp_MainActivity.class.getDeclaredField("homeurl");
		homeurl.setAccessible(true);
		homeurl.set(null, home);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void welcome() {
		Activity welcome = Robolectric.setupActivity(WelocmeActivity.class);
		String text = ((TextView) welcome.findViewById(R.id.welcom_version)).getText().toString();
		assertEquals("V 1.0.0", text);
		// Advancing the paused main looper by 3 seconds runs the delayed step that opens the store
		// page and finishes the welcome screen.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println(text + " -> " + next.getComponent().getShortClassName());
		assertEquals(temp_MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void storePage() {
		Activity store = Robolectric.setupActivity(temp_MainActivity.class);
		WebView web = store.findViewById(R.id.wb_view);
		assertEquals(home, shadowOf(web).getLastLoadedUrl());
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, home);
		assertFalse(wait.isShowing());
		// A load of another URL shows the wait dialog again and it stays after 10 seconds; only a
		// start on the home URL lets it close once that time passes.
		client.onPageStarted(web, home + "/other", null);
		assertTrue(wait.isShowing());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(wait.isShowing());
		client.onPageStarted(web, home, null);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(wait.isShowing());
	}

	@Test
	public void backKey() {
		Activity store = Robolectric.setupActivity(temp_MainActivity.class);
		ShadowWebView web = shadowOf((WebView) store.findViewById(R.id.wb_view));
		web.setCanGoBack(true);
		assertTrue(store.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		store.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(store.isFinishing());
	}

	// serves the update check's reply; returns the update dialog shown, or null
	private AlertDialog check(String ver, String link, String type) throws Exception {
		body = "{'AndroidVer':{'Ver':'" + ver + "','LinkUrl':'" + link + "','UpdateType':'" + type + "'}}";
		Robolectric.setupActivity(temp_MainActivity.class);
		// Waits up to 200 × 20 ms, about 4 seconds, for the background request to post its result
		// to the main looper, then runs it.
		for (int i = 0; i < 200 && shadowOf(getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so if the latest one is the wait dialog, no
		// update dialog was shown.
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	@Test
	public void updateCheck() throws Exception {
		// A higher version shows the dialog with both buttons; UpdateType 1 hides the negative
		// button and blocks cancelling, while equal, lower or unparsable versions, an empty link
		// or a 404 show none.
		AlertDialog dialog = check("1.0.1", "/a.apk", "0");
		assertEquals("发现新版本", shadowOf(dialog).getTitle());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		dialog = check("1.1.0", "/a.apk", "1");
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(dialog).isCancelable());
		assertNotNull(check("2.0.0", "/a.apk", "0"));
		assertNull(check("1.0.0", "/a.apk", "0"));
		assertNull(check("0.9.9", "/a.apk", "0"));
		assertNull(check("null", "/a.apk", "0"));
		assertNull(check("1.0.1", "", "0"));
		status = 404;
		assertNull(check("1.0.1", "/a.apk", "0"));
	}

	@Test
	public void updateDownload() throws Exception {
		// Tapping the positive button starts UpdateService with the app name and the link resolved
		// against the home URL.
		check("1.0.1", "/a.apk", "0").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		assertEquals("hhddsc_kuguo", start.getStringExtra("Key_App_Name"));
		assertEquals(home + "/a.apk", start.getStringExtra("Key_Down_Url"));
		body = "apk bytes";
		Intent install = download(start);
		File apk = new File(app.getExternalCacheDir(), "hhddsc_kuguo.apk");
		assertEquals(body, new String(Files.readAllBytes(apk.toPath())));
		assertEquals(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).toUri(0), install.toUri(0));
		// With a 404 the service writes nothing and starts no installer.
		status = 404;
		assertNull(download(start));
	}

	// runs UpdateService until it stops itself; returns the activity it started, or null
	private Intent download(Intent start) throws Exception {
		Service service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		// onHandleIntent runs on its own worker thread, so this polls for about 4 seconds until
		// the service stops itself.
		for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(20);
		}
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
