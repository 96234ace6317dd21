// Stand-in for the ad SDK, which no registry serves: an ad view that fetches nothing and shows a
// plain placeholder the size of its ad, green while it refreshes, grey once cancelled or paused.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class MobclixAdView extends FrameLayout {
	static HashMap<String, Long> lastAutoplayTime = new HashMap<String, Long>();
	ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();
	private final int width;
	private final int height;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int refreshTime;
	private boolean cancelled;
	private final Runnable request = new Runnable() {
		@Override
		public void run() {
			// An ad request carries the listeners' keywords and query; the placeholder is the ad.
			for (MobclixAdViewListener listener : listeners) {
				Log.d("Mobclix stand-in", "Ad request with keywords: " + listener.keywords() + ", query: " + listener.query());
			}
			for (MobclixAdViewListener listener : listeners) {
				listener.onSuccessfulLoad(MobclixAdView.this);
			}
			handler.postDelayed(this, refreshTime);
		}
	};

	MobclixAdView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		addView(new MobclixWebView(context));
		TextView placeholder = new TextView(context);
		placeholder.setText("Ad");
		placeholder.setTextColor(Color.WHITE);
		placeholder.setGravity(Gravity.CENTER);
		addView(placeholder);
		Refresh(true);
	}

	String getSize() {
		return width + "x" + height;
	}

	boolean allowAutoplay() {
		return false;
	}

	private void Refresh(boolean on) {
		handler.removeCallbacks(request);
		if (on) {
			handler.post(request);
		}
		setBackgroundColor(on ? Color.rgb(0, 110, 50) : Color.DKGRAY);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width * density + 0.5f), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(height * density + 0.5f), MeasureSpec.EXACTLY));
	}

	public void setRefreshTime(int refreshTime) {
		this.refreshTime = refreshTime;
		cancelled = false;
		Refresh(true);
	}

	public void cancelAd() {
		cancelled = true;
		Refresh(false);
	}

	public void pause() {
		Refresh(false);
	}

	public void resume() {
		Refresh(!cancelled);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}
}
