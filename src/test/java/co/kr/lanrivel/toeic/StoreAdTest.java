package co.kr.lanrivel.toeic;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.android.vending.billing.MarketBillingService;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StoreAdTest extends AppTest {

	@After
	public void resetStore() {
		MarketBillingService.setReachable(true);
		MarketBillingService.answerPaid(false);
	}

	@Test
	public void paidPurchaseIsListedAcrossStarts() {
		start();
		assertEquals("javascript:list([]);", send("native://myPurchasedList?callback=list"));
		MarketBillingService.answerPaid(true);
		assertEquals("javascript:bought();", send("native://purchase?callback=bought&json=[\"p1\"]"));
		assertEquals("javascript:list([\"p1\"]);", send("native://myPurchasedList?callback=list"));

		start();
		String ex = send("native://myPurchasedListEx?callback=ex&json=[\"p1\",\"p2\"]");
		List<?> products = new Gson().fromJson(ex.substring("javascript:ex(".length(), ex.length() - 2), List.class);
		Map<String, String> p1 = new HashMap<String, String>();
		p1.put("pno", "p1");
		p1.put("purchased", "o");
		assertEquals(Arrays.asList(p1, java.util.Collections.singletonMap("pno", "p2")), products);
	}

	@Test
	public void unpaidOrUnreachablePurchaseAnswersTheReason() {
		start();
		assertEquals("javascript:bought('" + MarketBillingService.RESULT_USER_CANCELED + "');", send("native://purchase?callback=bought&json=[\"p1\"]"));
		assertEquals("javascript:list([]);", send("native://myPurchasedList?callback=list"));
		MarketBillingService.setReachable(false);
		start();
		assertEquals("javascript:bought('현재 단말기로 구매불가');", send("native://purchase?callback=bought&json=[\"p1\"]"));
	}

	void transition() {
		send("native://performTransition?json=[{\"ad\":\"1\"}]");
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void adCommandsShowAndHideTheBanner() {
		start();
		transition();
		AdMain ads = main.adMain;
		assertEquals("ADAM", ads.activeAD.name);
		assertTrue(((net.daum.adam.publisher.AdView) ads.activeAD.view).hasAd());
		assertTrue(ads.activeAD.view.getBackground() instanceof ColorDrawable);
		String[] commands = {"pauseAD", "resumeAD", "stopAD", "startAD", "initAD"};
		int[] shown = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
		for (int i = 0; i < commands.length; i++) {
			assertEquals("javascript:" + commands[i] + "();", send("native://" + commands[i] + "?callback=" + commands[i]));
			assertEquals(commands[i], shown[i], ads.getVisibility());
		}
		assertEquals(View.VISIBLE, ads.activeAD.wrapper.getVisibility());
	}

	@Test
	public void nextAgentShowsAfterFailuresPastRetry() {
		// a lowercase name in the policy names the same agent
		RuntimeEnvironment.getApplication().getSharedPreferences("ADALL", 0).edit()
			.putString("PREF_AD_LAST_DATE", new java.text.SimpleDateFormat("yyyyMM").format(new java.util.Date()) + "01")
			.putString("PREF_AD_POLICY_JSON", "[{\"policy\":\"FAIL\",\"name\":\"ADAM\",\"retry\":\"2\"},{\"policy\":\"FAIL\",\"name\":\"cauly\",\"retry\":\"2\"}]")
			.commit();
		start();
		transition();
		AdMain ads = main.adMain;
		assertEquals("ADAM", ads.activeAD.name);
		ads.getAdInfo("ADAM").OnAdFailed(null, "no ad");
		assertEquals("ADAM", ads.activeAD.name);
		ads.getAdInfo("ADAM").OnAdFailed(null, "no ad");
		assertEquals("CAULY", ads.activeAD.name);
		assertEquals(View.VISIBLE, ads.activeAD.wrapper.getVisibility());
	}

	@Test
	public void emptyPolicyAnswerKeepsTheDefaultForTheMonth() {
		start();
		main.getSharedPreferences("ADALL", 0).edit().remove("PREF_AD_LAST_DATE").commit();
		new AdMain(main) {
			@Override
			public String getStringFromUrl(String url) {
				return "[]";
			}
		};
		assertEquals("ADAM", new AdMain(main).info[0].name);
	}
}
