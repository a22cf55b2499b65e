package co.kr.lanrivel.toeic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

public class MediaTest extends AppTest {

	/** The gallery's content provider: every uri stands for the image at its query parameter "path". */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row with a _data column, so a lookup of the uri's file path finds the path
			// parameter.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {uri.getQueryParameter("path")});
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	void idleFor(long ms) {
		// Advances the main looper's clock by ms, which is what carries ShadowMediaPlayer through
		// its playback.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	File file(String name) throws IOException {
		File file = new File(main.savePath, name);
		// An empty file is enough, since the shadow player's length comes from the MediaInfo
		// provider.
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	public void audioPlaysFilesInTurnAndPauses() throws IOException {
		// Every source lasts 1000 ms and prepares with no delay, so 1500 ms of idling runs past
		// the end of the first file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		start();
		file("a.mp3");
		file("b.mp3");
		send("native://play?callback=ended&json=[\"a.mp3\",\"b.mp3\"]");
		idleFor(1500);
		// Partway through the list, the page has had no callback yet, so the start page is still
		// the last URL loaded.
		assertEquals("file:///android_asset/html/index.html", loaded());
		String paused = send("native://pause?callback=paused");
		// The JSON lies between javascript:paused( and the closing ); that is cut off by length -
		// 2.
		Map<?, ?> state = new Gson().fromJson(paused.substring("javascript:paused(".length(), paused.length() - 2), Map.class);
		// a.mp3 has ended and b.mp3 is paused at its start.
		assertEquals("b.mp3", state.get("s_fname"));
		assertEquals("0.0", state.get("s_pause_pos"));

		send("native://play?callback=done&s_fname=a.mp3");
		idleFor(1500);
		// Playing a single file by s_fname calls back once it ends.
		assertEquals("javascript:done();", loaded());

		send("native://play?callback=missing&json=[\"x.mp3\"]");
		// A missing file is answered at once with a quoted message that names it.
		assertTrue(loaded(), loaded().startsWith("javascript:missing('") && loaded().contains("x.mp3"));

		send("native://play?s_fname=a.mp3&s_pos=0&s_pos2=1&seek_bar=1");
		View seekBar = main.findViewById(R.id.seekbar_wrapper);
		assertEquals(View.VISIBLE, seekBar.getVisibility());
		assertEquals("00:02", ((TextView) main.findViewById(R.id.seekbar_length)).getText().toString());
		// With seek_bar=1 the seek bar is shown; its close button hides it and stops playback.
		main.findViewById(R.id.seekbar_close).performClick();
		assertEquals(View.INVISIBLE, seekBar.getVisibility());
		assertFalse(main.isPlaying.get());
		send("native://play?s_fname=a.mp3&s_pos=0&s_pos2=1&seek_bar=1");
		// Pausing and resuming the activity with seek-bar playback running, time passing in
		// between, has no assertion: it only has to run without an exception.
		controller.pause();
		idleFor(1500);
		controller.resume();

		send("native://play?s_fname=a.mp3");
		assertTrue(main.isPlaying.get());
		// Navigating the page to another html file stops playback.
		page().getWebViewClient().shouldOverrideUrlLoading(page(), "file:///android_asset/html/p.html");
		assertFalse(main.isPlaying.get());
	}

	@Test
	public void locationAnswersLastFixThenUpdatesUntilStopped() {
		start();
		LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// with no fix yet nothing is reported
		assertEquals("file:///android_asset/html/index.html", send("native://startGPS?callback=where&json={\"interval\":\"1000\"}"));
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(37.5, 127.0));
		// With a last known fix, startGPS answers it at once.
		send("native://startGPS?callback=where&json={\"interval\":\"1000\"}");
		assertEquals("37.5", position().get("lat"));
		assertEquals("127.0", position().get("lon"));
		assertTrue(position().keySet().containsAll(java.util.Arrays.asList("alti", "accu", "bear", "speed", "time")));

		shadowOf(manager).simulateLocation(fix(35.1, 129.0));
		// The idle lets the simulated update reach the page.
		idle();
		assertEquals("35.1", position().get("lat"));
		send("native://stopGPS?");
		shadowOf(manager).simulateLocation(fix(33.5, 126.5));
		idle();
		// After stopGPS a new fix is not reported; the page still holds the previous latitude.
		assertEquals("35.1", position().get("lat"));

		send("native://startGPS?callback=where&json={\"interval\":\"0\"}");
		// An interval of 0 answers the last known fix, here the one simulated after stopGPS, and
		// registers no update listener.
		assertEquals("33.5", position().get("lat"));
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Fixes carry the current time, so the answer's time field has a value.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	Map<?, ?> position() {
		String url = loaded();
		assertTrue(url, url.startsWith("javascript:where({"));
		// Cuts off javascript:where( and the trailing ); before parsing.
		return new Gson().fromJson(url.substring("javascript:where(".length(), url.length() - 2), Map.class);
	}

	File image(int width, int height) throws IOException {
		File file = new File(main.savePath, "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// The file holds a real PNG of the given size; the quality of 100 has no effect for PNG.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	String answered(String prefix) {
		String url = loaded();
		assertTrue(url, url.startsWith(prefix + "('") && url.endsWith("');"));
		// Skips the prefix and the opening (' and drops the closing '); so for prefix
		// javascript:picked and the reply javascript:picked('/x'); it returns /x.
		return url.substring(prefix.length() + 2, url.length() - 3);
	}

	@Test
	public void pickedImageAnswersItsPathOrACopy() throws IOException {
		start();
		Robolectric.setupContentProvider(Gallery.class, "media");
		String path = image(4, 4).getAbsolutePath();
		Intent result = new Intent().setData(Uri.parse("content://media/images/1?path=" + path));

		send("native://pickImage?callback=picked");
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
		// Without crop, the answer is the picked file's own path.
		assertEquals(path, answered("javascript:picked"));

		send("native://pickImage?callback=copied&json={\"crop\":\"1\"}");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		File copy = new File(answered("javascript:copied"));
		assertEquals(main.getFilesDir(), copy.getParentFile());
		assertTrue(copy.getName().endsWith(".png"));
		// With crop set, the image is copied into the app's files directory under a .png name, and
		// the copy has the same length in bytes.
		assertEquals(new File(path).length(), copy.length());

		send("native://pickImage?callback=picked&json={\"crop\":\"\"}");
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		// An empty crop value is treated like no crop.
		assertEquals(path, answered("javascript:picked"));
	}

	@Test
	public void nativeCropPicksThenCropsToJpg() throws IOException {
		start();
		send("native://pickNativeCropImage?callback=cropped");
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/2")));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The picked URI is not resolved here; it is passed on as the data of the crop request.
		assertEquals("content://media/images/2", crop.getDataString());

		// The crop activity returns its result as a Bitmap in the data extra.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, cropped);
		File jpg = new File(answered("javascript:cropped"));
		assertTrue(jpg.getName().endsWith(".jpg"));
		// Decoding the saved JPEG shows that the returned bitmap itself was written, 40 pixels
		// wide.
		assertEquals(40, BitmapFactory.decodeFile(jpg.getPath()).getWidth());
	}

	@Test
	public void cropImageCutsFractionsOrAlertsOnBadSource() throws IOException {
		start();
		String src = image(40, 20).getAbsolutePath();
		// x, y, w and h are fractions of the source: from 40 by 20, x 0.25 and w 0.5 give columns
		// 10 to 30, y 0.5 and h 0.5 give rows 10 to 20, so the result is 20 by 10.
		send("native://cropImage?callback=cut&json={\"src\":\"file://" + src + "\",\"x\":\"0.25\",\"y\":\"0.5\",\"w\":\"0.5\",\"h\":\"0.5\"}");
		Bitmap cut = BitmapFactory.decodeFile(answered("javascript:cut"));
		assertEquals(20, cut.getWidth());
		assertEquals(10, cut.getHeight());

		send("native://cropImage?callback=cut&json={\"x\":\"0\",\"y\":\"0\",\"w\":\"1\",\"h\":\"1\"}");
		// With no src the crop fails and the page is sent an alert.
		assertTrue(loaded(), loaded().startsWith("javascript:alert('Native crop Error!"));
	}
}
