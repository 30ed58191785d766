// Stand-in for the ad service's listener: no ad server is reachable here.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}
}
