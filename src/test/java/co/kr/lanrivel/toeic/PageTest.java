package co.kr.lanrivel.toeic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PageTest extends AppTest {

	@Test
	public void startLoadsIndexAndShowsPageAfterTransition() {
		start();
		assertEquals("file:///android_asset/html/index.html", loaded());
		String agent = page().getSettings().getUserAgentString();
		for (String key : new String[] {"sdk=", "app_ver=1.0", "network=", "model=", "uuid=", "hybrid=1", "ad=1", "w=", "h=", "upload_path="}) {
			assertTrue(key, agent.contains(key));
		}
		assertEquals(0f, page().getAlpha(), 0);

		send("native://performTransition?callback=shown&json=[{\"ad\":\"1\"}]");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("javascript:shown();", loaded());
		assertEquals(1f, page().getAlpha(), 0);
		assertEquals(View.VISIBLE, page().getVisibility());
		LinearLayout layout = main.findViewById(R.id.main);
		assertTrue(layout.indexOfChild(main.adMain) >= 0);
		assertEquals(View.VISIBLE, main.adMain.getVisibility());
	}

	@Test
	public void startLoadsThePageIndexHtmlNames() {
		start(new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("indexHtml", "lesson2.html"));
		assertEquals("file:///android_asset/html/lesson2.html", loaded());
	}

	@Test
	public void pagesLoadFromAssets() {
		start();
		assertEquals("file:///android_asset/html/p.html", send("native://loadUrl?json=[\"p.html\"]"));
		assertEquals("file:///android_asset/html/q.html", send("native://location_href?json=[\"q.html\"]"));
		assertFalse(page().getWebViewClient().shouldOverrideUrlLoading(page(), "file:///android_asset/html/r.html"));
		idle();
		assertEquals("file:///android_asset/html/r.html", loaded());
	}

	@Test
	public void outsideLinksStartIntents() {
		start();
		String[][] links = {
			{"http://example.com/a", Intent.ACTION_VIEW}, {"https://example.com/b", Intent.ACTION_VIEW}, {"mailto:a@example.com", Intent.ACTION_SENDTO},
			{"market://details?id=x", Intent.ACTION_VIEW}, {"tel://0101234", Intent.ACTION_DIAL}, {"sms:0101234", Intent.ACTION_VIEW}};
		for (String[] link : links) {
			send(link[0]);
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[0], started.getDataString());
		}
	}

	@Test
	public void unknownCommandAlertsThePage() {
		start();
		assertEquals("javascript:alert('native unknown command called: nosuch');", send("native://nosuch?"));
	}

	@Test
	public void dialogsAnswerThePage() {
		start();
		send("native://alert?callback=done&json={\"msg\":\"hello\"}");
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("javascript:done();", loaded());

		send("native://confirm?callback=yes&json={\"msg\":\"sure?\"}");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("javascript:yes(0);", loaded());
		send("native://popupBottom?callback=no&json={\"msg\":\"sure?\"}");
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("javascript:no(1);", loaded());

		send("native://toast?json={\"msg\":\"short\"}");
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ShadowToast.getLatestToast().getDuration());
		send("native://toast?callback=t&json={\"msg\":\"long\",\"len\":\"long\"}");
		assertEquals(1, ShadowToast.getLatestToast().getDuration());
		assertEquals("javascript:t();", loaded());
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void dateWheelAnswersChosenDateOrToday() {
		start();
		send("native://popupWheel?callback=picked&json={\"date\":\"2024 02 29\"}");
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(29, dialog.getDatePicker().getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("javascript:picked('2024 02 29');", loaded());

		String today = new SimpleDateFormat("yyyy MM dd").format(new Date());
		for (String url : new String[] {"native://popupWheel?callback=today", "native://popupWheel?callback=today&json={\"date\":\"\"}"}) {
			send(url);
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals("javascript:today('" + today + "');", loaded());
		}
	}

	@Test
	public void ratingAnswersTwiceTheStarsOnOkOnly() {
		start();
		send("native://rating?callback=rated&rating=4");
		RatingBarDialog dialog = (RatingBarDialog) ShadowDialog.getLatestDialog();
		assertEquals("Good", ((TextView) dialog.findViewById(R.id.ratingtext)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		idle();
		assertEquals("javascript:rated(8);", loaded());

		send("native://rating?callback=again");
		dialog = (RatingBarDialog) ShadowDialog.getLatestDialog();
		assertEquals("Normal", ((TextView) dialog.findViewById(R.id.ratingtext)).getText().toString());
		((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(0);
		assertEquals("Worst!", ((TextView) dialog.findViewById(R.id.ratingtext)).getText().toString());
		dialog.findViewById(R.id.cancel).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertEquals("javascript:rated(8);", loaded());
	}

	@Test
	public void storageKeepsValuesAndAnswersEmptyForMissingKey() {
		start();
		send("native://set?json=[{\"name\":\"kim\",\"level\":\"3\"}]");
		assertEquals("javascript:got('kim');", send("native://get?callback=got&json=[\"name\"]"));
		assertEquals("javascript:got('');", send("native://get?callback=got&json=[\"none\"]"));
	}

	@Test
	public void deviceInfoAnswersJson() {
		start();
		String url = send("native://deviceInfo?callback=info");
		assertTrue(url, url.startsWith("javascript:info('{") && url.endsWith("}');"));
		Map<?, ?> info = new Gson().fromJson(url.substring("javascript:info('".length(), url.length() - 3), Map.class);
		for (String key : new String[] {"id", "brand", "model", "w", "h", "network", "rooting", "mem_total"}) {
			assertTrue(key, info.containsKey(key));
		}
		assertEquals(8, info.get("id").toString().length());
		assertEquals("1.0", info.get("app_ver"));
	}

	@Test
	public void sendEmailOpensChooserWithFields() {
		start();
		assertEquals("javascript:sent();", send("native://sendEmail?callback=sent&json={\"to\":\"a@example.com\",\"subject\":\"Hi\",\"body\":\"Text\",\"toast\":\"Sending\"}"));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Choose Email Client", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("a@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Sending", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp")
	public void setModeSetsFullScreenAdAndWrapperHeight() {
		start();
		send("native://performTransition?json=[{\"ad\":\"1\"}]");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		View wrapper = main.findViewById(R.id.wrapper);
		float density = main.getResources().getDisplayMetrics().density;

		assertEquals("javascript:mode();", send("native://setMode?callback=mode&statusbar=0&ad=0"));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.INVISIBLE, main.adMain.getVisibility());
		assertEquals((int) (800 * density), wrapper.getLayoutParams().height);

		send("native://setMode?statusbar=1&ad=1");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.VISIBLE, main.adMain.getVisibility());
		assertEquals((int) ((800 - 25 - 48) * density), wrapper.getLayoutParams().height);

		send("native://setMode?height=300");
		assertEquals((int) (455 * density), wrapper.getLayoutParams().height);
	}

	@Test
	public void pageEventsReachThePage() {
		start();
		send("native://performTransition?json=[{\"ad\":\"0\"}]");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(0, new Notification());

		controller.pause();
		assertEquals("file:///android_asset/html/index.html", loaded());
		controller.resume();
		assertEquals("javascript:prepareToSleep();", loaded());
		assertEquals(0, shadowOf(nm).size());

		main.onBackPressed();
		assertEquals("javascript:onBackPressed();", loaded());
		main.onPrepareOptionsMenu(null);
		assertEquals("javascript:gotoSetting();", loaded());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals("javascript:screenOff();", loaded());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertEquals("javascript:screenOn();", loaded());
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("javascript:connectivityChange('" + DeviceInfo.getNetworkInfo(main) + "');", loaded());
		assertEquals("javascript:collected();", send("native://gc?callback=collected"));

		ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
		other.topActivity = new ComponentName("com.other", "com.other.Home");
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other));
		controller.pause();
		assertEquals("javascript:timeToSleep();", loaded());
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals("javascript:timeToSleep();", loaded());

		send("native://finish?");
		assertTrue(main.isFinishing());
	}

	@Test
	public void connectivityChangeReportsOfflineOrAirplane() {
		start();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("javascript:connectivityChange('offline');", loaded());
		Settings.System.putInt(main.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("javascript:connectivityChange('airplane');", loaded());
	}
}
