// Stand-in for the ad SDK: its shared state. It fetches nothing: there is no ad server.
package com.mobclix.android.sdk;

import android.os.Handler;

public class Mobclix {
	static class BitmapHandler extends Handler {
	}

	static class FetchImageThread implements Runnable {
		FetchImageThread(String url, BitmapHandler handler) {
		}

		@Override
		public void run() {
		}
	}

	private static final Mobclix instance = new Mobclix();

	static Mobclix getInstance() {
		return instance;
	}

	boolean hasBeenIntervalSinceLastAutoplay(String size) {
		Long last = MobclixAdView.lastAutoplayTime.get(size);
		return last == null || System.currentTimeMillis() - last >= 60000;
	}
}
