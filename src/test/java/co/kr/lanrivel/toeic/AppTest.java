/*
 * Gives subclasses one Main per test, kept in controller and main, with the helpers they use to
 * talk to it. start() must be called before page(), send(), loaded() or await(), since those all
 * read main. Main answers the page by loading URLs, so loaded() is the test's view of every reply.
 * Work on other threads is reached by polling: waitFor sleeps and drains the main looper until a
 * condition holds or time runs out.
 */
package co.kr.lanrivel.toeic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches Main and plays its page's part: native:// URLs go to the page's WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	ActivityController<Main> controller;
	Main main;

	/** Starts Main with this month's ad policy cached, so that no policy server is asked. */
	Main start() {
		return start(null);
	}

	/** Starts Main with intent, as start() does. */
	Main start(Intent intent) {
		SharedPreferences ads = RuntimeEnvironment.getApplication().getSharedPreferences("ADALL", 0);
		// Written only when absent, so a test that seeds its own value keeps it.
		if (!ads.contains("PREF_AD_LAST_DATE")) {
			ads.edit().putString("PREF_AD_LAST_DATE", new SimpleDateFormat("yyyyMMdd").format(new Date())).commit();
		}
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
		// Drains tasks posted during setup so the page exists before the first send.
		idle();
		return main;
	}

	WebView page() {
		return (WebView) ((ViewGroup) main.findViewById(R.id.webpper)).getChildAt(0);
	}

	/** Hands url to the page's WebViewClient, lets the app run, and returns what it loaded last. */
	String send(String url) {
		WebView page = page();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		idle();
		return loaded();
	}

	String loaded() {
		return shadowOf(page()).getLastLoadedUrl();
	}

	void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Lets worker threads run, for up to 10 s, until done. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit; on timeout it returns silently, so callers
		// assert afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Idling after each sleep lets results that worker threads posted to the main thread
			// run.
			idle();
		}
	}

	/** Lets worker threads run until the page gets a URL that starts with prefix, and returns it. */
	String await(String prefix) throws InterruptedException {
		waitFor(() -> loaded().startsWith(prefix));
		return loaded();
	}
}
