/*
 * Keeps the ids of bought products as a JSON list in private preferences, and reaches the store
 * only when a purchase is requested. setContext must come before any other call, since both the
 * preferences and the store binding use the context. loadPurchasedList replaces the in-memory list
 * with the stored one. requestPurchase binds lazily, records a paid product once, and reports the
 * outcome through the caller's Handler.
 */
package co.kr.lanrivel.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.android.vending.billing.MarketBillingService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the store for purchases and keeps the ids of the bought products across starts.
 */
public class BillingService {
	private static final String PREFS_NAME = "billing";
	private static final String KEY_PURCHASED = "purchased";

	private Context mContext;
	private MarketBillingService mStore = null;
	private List<String> mPurchasedList = new ArrayList<String>();

	public void setContext(Context context) {
		mContext = context;
	}

	public void loadPurchasedList() {
		// With nothing stored, the list keeps its current contents, which is empty on a new
		// instance.
		String json = prefs().getString(KEY_PURCHASED, null);
		if (json != null) {
			mPurchasedList = new Gson().fromJson(json, new TypeToken<List<String>>() {}.getType());
		}
	}

	public String purchasedList2JSON() {
		return new Gson().toJson(mPurchasedList);
	}

	/**
	 * False when the store can't be reached. Otherwise the handler gets a message whose obj is null
	 * when the product is paid, or the store's reason when it is not.
	 */
	public boolean requestPurchase(String productId, String developerPayload, Handler handler) {
		if (mStore == null) {
			mStore = MarketBillingService.bind(mContext);
		}
		if (mStore == null) {
			return false;
		}
		String reason = mStore.purchase(productId, developerPayload);
		// A null reason means paid; the contains check keeps ids unique, so buying one product
		// twice stores it once.
		if (reason == null && !mPurchasedList.contains(productId)) {
			mPurchasedList.add(productId);
			// commit writes synchronously, so the list is saved before the handler is messaged.
			prefs().edit().putString(KEY_PURCHASED, purchasedList2JSON()).commit();
		}
		handler.sendMessage(handler.obtainMessage(0, reason));
		return true;
	}

	public void unbind() {
		if (mStore != null) {
			mStore.unbind();
			// Cleared so the next requestPurchase binds again.
			mStore = null;
		}
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
