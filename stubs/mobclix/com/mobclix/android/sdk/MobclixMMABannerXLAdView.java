// Stand-in for the ad SDK: the 320x50 dp ad.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context) {
		super(context, 320, 50);
	}
}
