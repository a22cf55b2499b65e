/*
 * Checks the alarm side of the app end to end: setNotify, cancelNotify and cancelAllNotify sent
 * from the page, re-arming after a boot or a restart, what AlarmService does when an alarm fires,
 * and how AlarmReceiver shows queued messages. Alarms are read back from the shadow AlarmManager
 * and matched against the TOEIC preferences, where each pending alarm is stored under its
 * fire_date string with its message as the value. All dates derive from a single now, taken when
 * the test instance is built, so future, later and past stay whole days apart within a test.
 */
package co.kr.lanrivel.toeic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

public class AlarmTest extends AppTest {
	/**
	 * 86,400,000 ms, held as a long so that offsets such as 2 * DAY are computed in long
	 * arithmetic.
	 */
	static final long DAY = 24 * 3600 * 1000L;

	final Application app = RuntimeEnvironment.getApplication();
	final long now = System.currentTimeMillis();
	/** later is at the same time of day as future, a day after it. */
	final String future = date(DAY), later = date(2 * DAY), past = date(-DAY);

	String date(long offset) {
		// Formatting to the second drops the milliseconds of now, so the trigger time armed()
		// expects is that of the parsed string, not exactly now + offset.
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(now + offset));
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("TOEIC", Context.MODE_PRIVATE);
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The fire_date of each armed alarm, checked against its trigger time. */
	Set<String> armed() {
		Set<String> dates = new HashSet<String>();
		for (ScheduledAlarm alarm : alarms()) {
			// Each alarm's PendingIntent carries the fire_date extra it was armed with, which ties
			// the alarm back to its preference key.
			String date = shadowOf(alarm.operation).getSavedIntent().getStringExtra("fire_date");
			// The trigger time must equal the parsed fire_date, so an alarm armed at any other
			// time fails here.
			assertEquals(AlarmService.StringToDate(date).getTime(), alarm.triggerAtTime);
			// A set, so two alarms with the same date count once; tests compare against sets of
			// the expected dates.
			dates.add(date);
		}
		return dates;
	}

	@Test
	public void setNotifyArmsFutureAlarmsAndCancelDisarmsThem() {
		start();
		String json = "[{\"fire_date\":\"" + future + "\",\"msg\":\"a\"},{\"fire_date\":\"" + past + "\",\"msg\":\"b\"},{\"fire_date\":\"" + later + "\",\"msg\":\"c\"}]";
		// The past entry is neither armed nor stored while the other two are, and the callback is
		// called with no arguments.
		assertEquals("javascript:armed();", send("native://setNotify?callback=armed&json=" + json));
		assertEquals(new HashSet<String>(Arrays.asList(future, later)), armed());
		assertEquals("a", prefs().getString(future, null));
		assertFalse(prefs().contains(past));

		// cancelNotify needs only fire_date; it disarms that alarm and removes its key, leaving
		// later in place.
		send("native://cancelNotify?json=[{\"fire_date\":\"" + future + "\"}]");
		assertEquals(new HashSet<String>(Arrays.asList(later)), armed());
		assertFalse(prefs().contains(future));

		// cancelAllNotify empties both the scheduled alarms and the whole TOEIC preferences.
		assertEquals("javascript:cleared();", send("native://cancelAllNotify?callback=cleared"));
		assertTrue(alarms().isEmpty());
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void startAfterRebootArmsStoredAlarmsAgain() {
		// Puts a last_boot_time into localStorage before Main starts, the condition under which
		// this test expects Main to arm the stored alarm again.
		app.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit().putLong("last_boot_time", 1).commit();
		prefs().edit().putString(future, "a").commit();
		start();
		assertEquals(new HashSet<String>(Arrays.asList(future)), armed());
	}

	/** Starts AlarmService as AlarmManager does, and returns the activity it started. */
	Intent fire(String date, String msg) {
		Intent fire = new Intent(app, AlarmService.class).putExtra("fire_date", date).putExtra("msg", msg);
		// create then startCommand runs the service once with the intent that AlarmManager would
		// deliver.
		Robolectric.buildService(AlarmService.class, fire).create().startCommand(0, 1);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void firedAlarmNotifiesAndForgetsItsKey() {
		// extraAlertList is static and survives between tests, so it is cleared to keep the list
		// comparison exact.
		AlarmReceiver.extraAlertList.clear();
		prefs().edit().putString(future, "wake up").putString(later, "b").commit();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// An intent carrying screenOn only updates AlarmService.screenOn and posts no
		// notification, even though it names a stored date.
		Intent screen = new Intent(app, AlarmService.class).putExtra("screenOn", false).putExtra("fire_date", future);
		Robolectric.buildService(AlarmService.class, screen).create().startCommand(0, 1);
		assertFalse(AlarmService.screenOn);
		assertEquals(0, shadowOf(nm).size());

		Intent alert = fire(future, "wake up");
		assertEquals(AlarmReceiver.class.getName(), alert.getComponent().getClassName());
		assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The fired message is queued in AlarmReceiver.extraAlertList for its dialog to show.
		assertEquals(Arrays.asList("wake up"), AlarmReceiver.extraAlertList);
		Notification notification = shadowOf(nm).getNotification(0);
		assertEquals(R.drawable.stat_sample, notification.icon);
		assertEquals("TOEIC", shadowOf(notification).getContentTitle().toString());
		assertEquals("wake up", shadowOf(notification).getContentText().toString());
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Only the fired key is removed; the other pending key stays.
		assertFalse(prefs().contains(future));
		assertTrue(prefs().contains(later));
	}

	@Test
	public void bootArmsStoredFutureAlarmsAgain() {
		prefs().edit().putString(future, "a").putString(later, "b").putString(past, "c").commit();
		Intent boot = new Intent(app, AlarmService.class).putExtra("boot", true);
		Robolectric.buildService(AlarmService.class, boot).create().startCommand(0, 1);
		assertEquals(new HashSet<String>(Arrays.asList(future, later)), armed());
		for (ScheduledAlarm alarm : alarms()) {
			// The boot extra that started the service must not be copied onto the intents of the
			// alarms it arms.
			assertFalse(shadowOf(alarm.operation).getSavedIntent().hasExtra("boot"));
		}
		// The past key is deleted from storage, not just left unarmed.
		assertEquals(new HashSet<String>(Arrays.asList(future, later)), prefs().getAll().keySet());
		start();
		// Alarms armed by the service rather than by the page are still cleared by
		// cancelAllNotify.
		send("native://cancelAllNotify?");
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void pageStorageLeavesTheAlarmsAlone() {
		start();
		String json = "[{\"fire_date\":\"" + future + "\",\"msg\":\"a\"},{\"fire_date\":\"" + later + "\",\"msg\":\"b\"}]";
		// Page storage written by set is kept apart from the alarm preferences, so clearing them
		// with cancelAllNotify leaves level readable through get.
		send("native://set?json=[{\"level\":\"800\"}]");
		send("native://setNotify?json=" + json);
		send("native://cancelAllNotify?");
		assertTrue(alarms().isEmpty());
		assertEquals("javascript:got('800');", send("native://get?callback=got&json=[\"level\"]"));

		send("native://setNotify?json=" + json);
		// A boot start after setNotify finds both keys in storage and arms them again.
		Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class).putExtra("boot", true)).create().startCommand(0, 1);
		assertEquals(new HashSet<String>(Arrays.asList(future, later)), armed());
	}

	@Test
	public void bootCompletedStartsAlarmServiceOnly() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast reaches BootReceiver through the main looper, hence the idle before the
		// started service is read.
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("boot", false));

		// Any other action starts no service.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void firedAlarmsShowInTurnAndFinishAfterLast() throws Exception {
		AlarmReceiver.extraAlertList.clear();
		// The first firing's intent starts the receiver; the second firing reaches the same
		// instance through newIntent.
		ActivityController<AlarmReceiver> shown = Robolectric.buildActivity(AlarmReceiver.class, fire(future, "first")).setup();
		AlarmReceiver receiver = shown.get();
		// singleTop: an alarm that fires while the dialog is up goes to the receiver shown
		ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, AlarmReceiver.class), 0);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
		shown.newIntent(fire(later, "second"));
		// Each positive click shows the next queued message, and the activity finishes only after
		// the last one, so isFinishing stays false inside the loop.
		for (String msg : new String[] {"first", "second"}) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(msg, shadowOf(dialog).getMessage());
			assertFalse(receiver.isFinishing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		assertTrue(receiver.isFinishing());
	}
}
