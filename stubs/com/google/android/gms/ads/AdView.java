// Stand-in for the ad service's banner: an empty view; no ad server is reachable here, so each load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		InterstitialAd.fail(this);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void resume() {
	}
}
