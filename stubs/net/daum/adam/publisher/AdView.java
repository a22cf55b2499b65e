/*
 * Stand-in for the ADAM ad SDK's banner view, which is an ad service and is not rebuilt here.
 * Once attached to a window it shows a plain solid banner and tells its listener that an ad loaded.
 */
package net.daum.adam.publisher;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public interface OnAdFailedListener {
		void OnAdFailed(net.daum.adam.publisher.impl.AdError error, String message);
	}

	private OnAdLoadedListener loadedListener;
	private boolean hasAd = false;

	public AdView(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * density));
		setMinimumHeight((int) (50 * density));
	}

	public void setClientId(String clientId) {
	}

	public void setRequestInterval(int seconds) {
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		loadedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
	}

	public boolean hasAd() {
		return hasAd;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (loadedListener == null) return;
				hasAd = true;
				setBackgroundColor(Color.rgb(0x25, 0x63, 0xEB));
				loadedListener.OnAdLoaded();
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		loadedListener = null;
		hasAd = false;
	}
}
