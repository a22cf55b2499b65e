/*
 * Stand-in for the Cauly ad SDK's banner view, which is an ad service and is not rebuilt here.
 * Once attached to a window it shows a plain solid banner and tells its listener that an ad loaded.
 */
package com.cauly.android.ad;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener listener;

	public AdView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * density));
		setMinimumHeight((int) (48 * density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (listener == null) return;
				setBackgroundColor(Color.rgb(0xEA, 0x58, 0x0C));
				listener.onReceiveAd();
			}
		});
	}
}
