/*
 * Checks Main's network commands against a local HTTP server started for each test: httpRequest,
 * the download command with its one-at-a-time rule and cancel button, listing and deleting saved
 * files, and DownloadNotification used directly. The server listens on a port chosen when it
 * starts. Its /slow/ paths write their body and then hold the connection open until release is
 * counted down, giving tests a download still in progress to observe or cancel. Because replies
 * arrive from worker threads, tests use await and waitFor rather than a single idle, and RealSleep
 * turns SystemClock.sleep into a real pause so background loops run at device pace.
 */
package co.kr.lanrivel.toeic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = NetTest.RealSleep.class)
public class NetTest extends AppTest {

	/** On a device SystemClock.sleep holds the download's monitor thread; Robolectric's clock would only move on. */
	@Implements(SystemClock.class)
	public static class RealSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				// The interrupt flag is restored instead of the exception being rethrown, so the
				// sleeping thread can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	HttpServer server;
	String base;
	/**
	 * Counted down by a test to finish its /slow/ requests, and again in stop() so no held request
	 * outlives the test.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	/** Serves /text, /files/NAME, /named (as b.mp3), /escape (as ../evil.mp3) and /slow/NAME (held until released); anything else is 404. */
	@Before
	public void serve() throws IOException {
		// Port 0 lets the system choose a free port; base records the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool, so a held /slow/ request does not block the test's other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Headers must be added before sendResponseHeaders, which sends them.
			if (path.equals("/named")) exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"b.mp3\"");
			if (path.equals("/escape")) exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../evil.mp3\"");
			boolean known = path.equals("/text") || path.startsWith("/files/") || path.equals("/named") || path.equals("/escape") || path.startsWith("/slow/");
			// A length of 0 means a chunked body of any length, so the bytes can be written
			// afterwards.
			exchange.sendResponseHeaders(known ? 200 : 404, 0);
			OutputStream body = exchange.getResponseBody();
			// /text answers {"a":1}; every other path, a 404 included, answers the four bytes
			// data, which is why b.mp3 later has length 4.
			body.write(path.equals("/text") ? "{\"a\":1}".getBytes() : "data".getBytes());
			if (path.startsWith("/slow/")) hold(exchange);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	void hold(HttpExchange exchange) throws IOException {
		// Flushing first lets the client receive the body before the connection is held.
		exchange.getResponseBody().flush();
		try {
			release.await();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	@After
	public void stop() {
		release.countDown();
		// A delay of 0 closes the server without waiting for open exchanges.
		server.stop(0);
	}

	void offline() {
		// With no active network, Main treats the device as offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void httpRequestAnswersTextWithSpinner() throws InterruptedException {
		start();
		View spinner = main.findViewById(R.id.progcircle2);
		send("native://httpRequest?callback=got&json={\"url\":\"" + base + "/slow/t\",\"progress\":\"o\"}");
		// With progress set, the spinner shows while the held /slow/ request is still open.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		release.countDown();
		// The body comes back as a JSON string literal.
		assertEquals("javascript:got(\"data\");", await("javascript:got("));
		waitFor(() -> spinner.getVisibility() == View.GONE);
		assertEquals(View.GONE, spinner.getVisibility());

		send("native://httpRequest?callback=json&json={\"url\":\"" + base + "/text\"}");
		// {"a":1} is answered as a string, so its quotes are escaped once in the reply and once
		// more in this Java literal.
		assertEquals("javascript:json(\"{\\\"a\\\":1}\");", await("javascript:json("));
		send("native://httpRequest?callback=bad&json={\"url\":\"" + base + "/missing\"}");
		// A 404 calls back with no argument.
		assertEquals("javascript:bad();", await("javascript:bad("));
		offline();
		// Offline, the callback is sent at once, so send sees it without await.
		assertEquals("javascript:off();", send("native://httpRequest?callback=off&json={\"url\":\"" + base + "/text\"}"));
	}

	String download(String callback, String... urls) throws InterruptedException {
		// The URLs go to Main as a JSON array.
		send("native://download?callback=" + callback + "&json=" + new Gson().toJson(urls));
		return await("javascript:" + callback + "(");
	}

	@Test
	public void downloadSavesFilesUnderTheirNames() throws InterruptedException {
		start();
		// A file takes the last part of its URL as its name, or the Content-Disposition filename
		// where the server sends one, as /named does.
		assertEquals("javascript:saved([\"a.mp3\",\"b.mp3\"])", download("saved", base + "/files/a.mp3", base + "/named"));
		assertTrue(new File(main.savePath, "a.mp3").exists());
		assertEquals(4, new File(main.savePath, "b.mp3").length());
		// An empty list is answered with no argument.
		assertEquals("javascript:none()", download("none"));
		offline();
		assertEquals("javascript:off({err:'Internet connection Failure'});", download("off", base + "/files/c.mp3"));
	}

	@Test
	public void failingDownloadDeletesItsFilesAndAnswersTheError() throws InterruptedException {
		start();
		// Each case pairs a good first URL with a failing second one; the whole download fails,
		// and the file already saved from the first URL must be deleted.
		String[][] cases = {
			{base + "/missing", "HttpURLConnection has problem:404"},
			{base + "/files/noname", "content-disposition: fileName not found (" + base + "/files/noname)"},
			{base + "/escape", "content-disposition: invalid fileName (" + base + "/escape)"}};
		for (int i = 0; i < cases.length; i++) {
			assertEquals("javascript:failed" + i + "({err:'" + cases[i][1] + "'});", download("failed" + i, base + "/files/a.mp3", cases[i][0]));
			assertFalse(new File(main.savePath, "a.mp3").exists());
			// The same error text is also shown in an alert dialog.
			assertEquals(cases[i][1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		// The ../ name creates nothing outside savePath.
		assertFalse(new File(main.savePath, "../evil.mp3").exists());
	}

	@Test
	public void bigDownloadCancelsAndOnlyOneRunsAtATime() throws InterruptedException {
		start();
		// The big download stays running on the held /slow/ path; any second download is refused
		// with a cancel error and a toast.
		send("native://download?callback=first&bigfile=1&json=[\"" + base + "/slow/big.mp3\"]");
		assertEquals("javascript:second({err:'cancel'});", download("second", base + "/files/a.mp3"));
		assertEquals("You can download only one at a time!", ShadowToast.getTextOfLatestToast());

		// The big download's dialog has a cancel button; clicking it ends the running download,
		// which answers cancel to its own callback.
		View cancel = ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		assertEquals("javascript:first({err:'cancel'});", await("javascript:first("));
	}

	@Test
	public void downloadedFilesAreListedAndDeletedInsideSavePathOnly() throws IOException {
		start();
		// An empty savePath answers an empty JSON array.
		assertEquals("javascript:list([]);", send("native://downloadedFileList?callback=list"));
		new FileOutputStream(new File(main.savePath, "a.mp3")).close();
		new FileOutputStream(new File(main.savePath, "b.mp3")).close();
		// A file next to savePath, reached through ../, must be neither listed nor deleted.
		File outside = new File(main.savePath, "../keep.txt");
		new FileOutputStream(outside).close();
		String list = send("native://downloadedFileList?callback=list");
		List<String> names = Arrays.asList(new Gson().fromJson(list.substring("javascript:list(".length(), list.length() - 2), String[].class));
		// Compared as sets so the order of the names does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("a.mp3", "b.mp3")), new HashSet<String>(names));

		// The call still reports success while only the name inside savePath is deleted.
		assertEquals("javascript:deleted();", send("native://deleteFileList?callback=deleted&json=[\"a.mp3\",\"../keep.txt\"]"));
		assertFalse(new File(main.savePath, "a.mp3").exists());
		assertTrue(new File(main.savePath, "b.mp3").exists());
		assertTrue(outside.exists());
	}

	String label(Notification notification, int id) {
		// Inflates the notification's RemoteViews into a new parent to read a label's text.
		View view = notification.contentView.apply(main, new FrameLayout(main));
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** A finished notification is no longer ongoing and is cancelled when touched. */
	void assertFinished(Notification notification) {
		assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
	}

	@Test
	public void notificationDownloadReportsProgressResultAndCancels() throws InterruptedException {
		start();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Object> answers = new java.util.ArrayList<Object>();
		// DownloadNotification reports through Runnable2, the names on success or an err map on
		// failure; both go into answers in arrival order.
		Runnable2 callback = new Runnable2() {
			public void run(String... names) { answers.add(Arrays.asList(names)); }
			public void run(HashMap<String, String> err) { answers.add(err); }
		};
		HashMap<String, String> options = new HashMap<String, String>();
		options.put("savePath", main.savePath);

		// the first run makes the default save path where its parent is missing too, as on a fresh device
		new File(main.savePath).delete();
		new File(main.savePath).getParentFile().delete();
		// Empty options here, so the default save path is used.
		new DownloadNotification(main, 7, 100, new String[] {base + "/files/a.mp3", base + "/named"}, new HashMap<String, String>(), callback);
		// Checked right after construction, while the download is still running and the
		// notification is ongoing.
		assertTrue((shadowOf(nm).getNotification(7).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		waitFor(() -> !answers.isEmpty());
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), answers.get(0));
		assertEquals("completed", label(shadowOf(nm).getNotification(7), R.id.progressLabelN));
		assertEquals("2/2", label(shadowOf(nm).getNotification(7), R.id.progressLabelS));
		assertFinished(shadowOf(nm).getNotification(7));

		new DownloadNotification(main, 8, 100, new String[] {base + "/missing"}, options, callback);
		waitFor(() -> answers.size() > 1);
		assertEquals("HttpURLConnection has problem:404", ((HashMap<?, ?>) answers.get(1)).get("err"));
		// A failed download shows Error as its label and still ends as finished.
		assertEquals("Error", label(shadowOf(nm).getNotification(8), R.id.progressLabelN));
		assertFinished(shadowOf(nm).getNotification(8));

		File slow = new File(main.savePath, "slow.mp3");
		DownloadNotification running = new DownloadNotification(main, 9, 100, new String[] {base + "/slow/slow.mp3"}, options, callback);
		// Waits until bytes are on disk and the label reads 1/1, so cancel hits a download in
		// progress.
		waitFor(() -> slow.length() > 0 && "1/1".equals(label(shadowOf(nm).getNotification(9), R.id.progressLabelS)));
		running.cancel();
		waitFor(() -> !slow.exists());
		assertFalse(slow.exists());
		assertNull(shadowOf(nm).getNotification(9));
		// Cancelling deletes the partial file, removes notification 9 and calls neither callback,
		// so answers stays at two.
		assertEquals(2, answers.size());
	}
}
