/*
 * Handles the start intents for a simple alarm scheduler. The extra on each intent picks the work.
 * "screenOn" updates a static flag. "fire_date" drops that alarm from the "TOEIC" preferences,
 * posts a notification that opens Main, and queues the message for AlarmReceiver. "boot"
 * re-registers every stored alarm that is still due with AlarmManager. The preferences map
 * "yyyy-MM-dd-HH-mm-ss" keys to alarm messages, and each command ends in stopSelf.
 */
package co.kr.lanrivel.toeic;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class AlarmService extends Service {

	final String packageName = this.getClass().getPackage().getName();

	static final String TAG = "TOEIC";

	boolean isRunning = true;
	/**
	 * Static, so every instance of the service sees the same value; in this class only a
	 * "screenOn" intent writes it.
	 */
	static boolean screenOn = true;
	NotificationManager mNM;

	Vibrator vibrator;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null lets the service only be started, never bound.
		return null;
	}

	/**
	 * Keeps the date and time as MMddHHmmss. "2015-03-07-09-05-30" gives 307090530, so alarms at
	 * the same time on different days of the year get their own value.
	 */
	public static int StringToAlertKey(String str) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		SimpleDateFormat formatter2 = new SimpleDateFormat("MMddHHmmss");
		Date date = formatter.parse(str, new ParsePosition(0));
		// The year is dropped, so the same moment in two different years gives the same key. The
		// largest possible value, 1231235959, is still below Integer.MAX_VALUE (2147483647), so
		// parseInt cannot overflow.
		return Integer.parseInt(formatter2.format(date));
	}

	public static Date StringToDate(String str) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		// Uses the ParsePosition form of parse, which returns null instead of throwing when the
		// text does not match the pattern.
		return formatter.parse(str, new ParsePosition(0));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Holds the pending alarms: each key is a fire date string and each value is the message
		// to show.
		SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		
		Context context = getApplicationContext();

		// These Log.i calls go to the nested Log class, whose empty body prints nothing.
		Log.i("1.screenOn:"+intent.hasExtra("screenOn"));
		Log.i("2.fire_date:"+intent.hasExtra("fire_date"));
		Log.i("3.boot:"+intent.hasExtra("boot"));

		
		// 화면 상태 갱신
		if (intent.hasExtra("screenOn")) {
			Log.i("screenOn~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			screenOn = intent.getBooleanExtra("screenOn", false);

		// 알람 발동
		} else if (intent.hasExtra("fire_date")) {

			// Removing the fired entry keeps a later boot from registering this alarm again.
			ed.remove(intent.getStringExtra("fire_date"));
			ed.commit();

			Intent mainIntent = new Intent(context, Main.class);
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
			NotificationManager NM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.stat_sample, intent.getStringExtra("msg"),
					System.currentTimeMillis());
			notification.setLatestEventInfo(context, getString(R.string.app_name), intent.getStringExtra("msg"),
					pi);
			// Notification id 0 is fixed, so each fired alarm replaces the previous notification.
			NM.notify(0, notification);

			// The message is queued for AlarmReceiver, which shows it over the lock screen.
			AlarmReceiver.extraAlertList.add(intent.getStringExtra("msg"));
			Intent alert = new Intent(context, AlarmReceiver.class);
			// NEW_TASK is needed because the activity is started from a service context rather
			// than an activity.
			alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(alert);

		// 기기부팅 완료 후 알람 재등록
		} else if (intent.hasExtra("boot")) {

			Log.i("boot~~~~~~~~~~~~~~~~~~~~~~~~~~~");

			// 기존 알람 세트가 있다면 불러오기
			Iterator iterator = prefs.getAll().entrySet().iterator();
			// 기존 Alarm 정보 지우기
			ed.clear();
			ed.commit();

			Log.i("boot1~~~~~~~~~~~~~~~~~~~~~~~~~~~");

			// 알람 매니저
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

			Log.i("boot2~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			while (iterator.hasNext()) {

				Log.i("boot3~~~~~~~~~~~~~~~~~~~~~~~~~~~");

				Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();
				Date fire_date = StringToDate(entry.getKey());

				// 아직 발동하지 않은 알람만 재등록
				if (!fire_date.before(new Date())) {
					int alertKey = StringToAlertKey(entry.getKey());
					Log.i(" restoreNotify:" + alertKey);

					Intent i = new Intent(context, AlarmService.class);

					i.putExtra("fire_date", entry.getKey());
					i.putExtra("msg", entry.getValue());

					// The alert key serves as the request code, so alarms with different keys get
					// separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of an
					// existing one with the same key.
					PendingIntent servicePending = PendingIntent.getService(context, alertKey, i,
							PendingIntent.FLAG_UPDATE_CURRENT);

					// RTC_WAKEUP wakes the device at the wall-clock time and sends the intent back
					// here through the "fire_date" branch.
					am.set(AlarmManager.RTC_WAKEUP, fire_date.getTime(), servicePending);
					ed.putString(entry.getKey(), entry.getValue());

					Log.i("boot4~~~~~~~~~~~~~~~~~~~~~~~~~~~");
				}
			}
			// Writes back only the alarms that were re-registered.
			ed.commit();
		}

		// The service stops after every command, so no state lives on between alarms except the
		// static screenOn.
		stopSelf();

		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}

	static class Log {
		public static void i(String msg) {
		}
	}
}
