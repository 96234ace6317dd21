// Stand-in for the ad SDK: what an ad view tells its listeners and asks of them.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode);
	void onCustomAdTouchThrough(MobclixAdView adView, String string);
	void onSuccessfulLoad(MobclixAdView adView);
	void onFailedLoad(MobclixAdView adView, int errorCode);
	void onAdClick(MobclixAdView adView);
	String keywords();
	String query();
}
