/*
 * Drives the app from the command line rather than asserting anything: a Robolectric test boots
 * Main, feeds it a list of page URLs one at a time, and prints every exchange. PrintingWebView is
 * installed through @Config, so each loadUrl is echoed as it happens. After each URL, run()
 * reports the toasts and dialogs that appeared since the previous URL by comparing against the
 * values kept in toasts and lastDialog. URLs are handled strictly in order, with the main looper
 * advanced two seconds before and after each one.
 */
package co.kr.lanrivel.toeic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its host here, and plays the page's part: as index.html does
 * when loaded, it calls performTransition, then hands each native:// URL given in -Durls (separated
 * by spaces) to the page's WebViewClient. It prints what the app loads into the page, its toasts
 * and its dialog messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.PrintingWebView.class)
public class Start {

	@Implements(WebView.class)
	public static class PrintingWebView extends ShadowWebView {
		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			// super runs first, so the shadow still records the URL as the last one loaded before
			// it is printed.
			super.loadUrl(url, headers);
			System.out.println("page <- " + url);
		}
	}

	/**
	 * The dialog seen after the previous URL; a dialog is printed only when the latest one differs
	 * from it, so a dialog that stays open is not printed twice.
	 */
	private Dialog lastDialog = null;
	/**
	 * The toast count at the previous check; ShadowToast's count only grows, so a larger count
	 * means new toasts, though only the latest text is printed.
	 */
	private int toasts = 0;

	@Test
	public void start() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The performTransition URL always goes first; with no -Durls the trailing space is
		// dropped by trim, leaving that one URL.
		String urls = "native://performTransition?json=[{\"ad\":\"1\"}] " + System.getProperty("urls", "");
		for (String url : urls.trim().split("\\s+")) {
			run(main, url);
		}
	}

	private void run(Main main, String url) {
		// Two seconds of looper time let posts delayed by setup or by the previous URL run before
		// the WebView is looked up.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		WebView page = (WebView) ((ViewGroup) main.findViewById(R.id.webpper)).getChildAt(0);
		System.out.println("page -> " + url);
		// Calls the client as a link in the page would; its boolean result is ignored.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		if (toasts < ShadowToast.shownToastCount()) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only an AlertDialog has a message the shadow can return; other dialogs are still
		// remembered below, so they are not considered again.
		if (dialog != lastDialog && dialog instanceof AlertDialog) {
			System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		}
		lastDialog = dialog;
	}
}
