/*
 * Stand-in for the Android Market's in-app billing service (the store), which is not rebuilt here.
 * It answers every purchase unpaid. Only a test's own call to answerPaid makes it answer paid, and
 * setReachable takes it out of reach.
 */
package com.android.vending.billing;

import android.content.Context;

public class MarketBillingService {
	public static final String RESULT_USER_CANCELED = "RESULT_USER_CANCELED";

	private static boolean reachable = true;
	private static boolean paid = false;

	public static void setReachable(boolean value) {
		reachable = value;
	}

	public static void answerPaid(boolean value) {
		paid = value;
	}

	/** The store bound for this context, or null when it can't be reached. */
	public static MarketBillingService bind(Context context) {
		return reachable ? new MarketBillingService() : null;
	}

	/** Null when the product is paid, else the store's reason. */
	public String purchase(String productId, String developerPayload) {
		return paid ? null : RESULT_USER_CANCELED;
	}

	public void unbind() {
	}
}
