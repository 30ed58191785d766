// Stand-in for the ad service's banner: an empty view; no ad server is reachable here, so each load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void resume() {
	}
}
