/* Stand-in for the Cauly ad SDK's listener, which an ad service calls. */
package com.cauly.android.ad;

public interface AdListener {
	void onReceiveAd();

	void onFailedToReceiveAd(boolean noAd);
}
