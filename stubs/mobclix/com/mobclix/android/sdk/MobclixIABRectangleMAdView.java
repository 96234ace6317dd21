// Stand-in for the ad SDK: the 300x250 dp ad.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixIABRectangleMAdView extends MobclixAdView {
	public MobclixIABRectangleMAdView(Context context) {
		super(context, 300, 250);
	}
}
