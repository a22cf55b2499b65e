/* Stand-in for the Cauly ad SDK's request settings; the ad service that reads them is not rebuilt. */
package com.cauly.android.ad;

public class AdInfo {

	public void initData(String appCode, String adType, String gender, String age, String gps,
			String effect, String allowCall, int reloadInterval, boolean dynamicReload) {
	}
}
