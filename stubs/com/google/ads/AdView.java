/*
 * Stand-in for the AdMob SDK's banner view, which is an ad service and is not rebuilt here.
 * On loadAd it shows a plain solid banner and tells its listener that an ad loaded.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = activity.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (size.width * density));
		setMinimumHeight((int) (size.height * density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			public void run() {
				if (listener == null) return;
				setBackgroundColor(Color.rgb(0x16, 0xA3, 0x4A));
				listener.onReceiveAd(AdView.this);
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
