package com.obnodex.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

/**
 * Defines a linear layout that can host a mobile advertisement. The specific type of advertisement created is based on the
 * size of the layout.
 */
public class AdLayout extends LinearLayout  {
	////////////////////////////////////////////////////////////////////////////////////////////////
	// FIELDS

	/** The ad view inside the layout. */
	private MobclixAdView adView;
	/** The active refresh interval. */
	private int refreshInterval;
	/** The started state. */
	private boolean started;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC

	/**
	 * Create a new layout for hosting an advertisement.
	 *
	 * @param context
	 * The application context.
	 * @param refreshInterval
	 * The refresh interval between ad fetches. This value is irrelevant if started is false.
	 * @param started
	 * The states of the advertisement. If true, the advertisement will begin loading when it is sized. If false, the advertisement will
	 * not fetch.
	 */
	public AdLayout(Context context, int refreshInterval, boolean started) {
		super(context);

		// Save the ad properties.
		this.refreshInterval = refreshInterval;
		this.started = started;
		
		// Setup the linear layout.
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size the ad layout to the largest common ad that fits in the available space.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Only dimensions that are not EXACTLY are resized, and they become EXACTLY. An
		// UNSPECIFIED dimension counts as large enough.
		if(widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			// If either bounded dimension is below 300x250, a 320x50 banner is tried. If it does
			// not fit either, the specs pass through unchanged.
			if(((width < GetPixel(300) && widthMode != MeasureSpec.UNSPECIFIED) || (height < GetPixel(250) && heightMode != MeasureSpec.UNSPECIFIED))) {
				// For example, at density 1.5 with AT_MOST 480px by 100px, the width passes the
				// 320dp check (480px) and the height is below 250dp (375px). The result is exactly
				// 480px by 75px.
				if(((width >= GetPixel(320) || widthMode == MeasureSpec.UNSPECIFIED) && (height >= GetPixel(50) || heightMode == MeasureSpec.UNSPECIFIED))) {
					Log.i("Obnodex Ad Layout", "Adjusting ad layout size to fit a 320dp by 50dp ad.");
					if(widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
						Log.i("Obnodex Ad Layout", "Setting ad layout width to 320dp. Available width is " + GetDP(width) + "dp.");
						width = GetPixel(320);
						widthMode = MeasureSpec.EXACTLY;
					}
					if(heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
						Log.i("Obnodex Ad Layout", "Setting ad layout height to 50dp. Available height is " + GetDP(height) + "dp.");
						height = GetPixel(50);
						heightMode = MeasureSpec.EXACTLY;
					}
				}
			}
			else {
				Log.i("Obnodex Ad Layout", "Adjusting ad layout size to fit a 300dp by 250dp ad.");
				if(widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
					Log.i("Obnodex Ad Layout", "Setting ad layout width to 300dp. Available width is " + GetDP(width) + "dp.");
					width = GetPixel(300);
					widthMode = MeasureSpec.EXACTLY;
				}
				if(heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
					Log.i("Obnodex Ad Layout", "Setting ad layout height to 250dp. Available height is " + GetDP(height) + "dp.");
					height = GetPixel(250);
					heightMode = MeasureSpec.EXACTLY;
				}
			}
		}

		Log.i("Obnodex Ad Layout", "Ad Layout measured size is " + GetDP(width) + "dp by " + GetDP(height) + "dp.");
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);

    	// Check if this is the initial size change with a delay. Other size changes are ignored. Only after the ad view layout has been adjusted to
    	// fill the parent layout should an advertisement be created and attached.
    	if(oldw == 0 && oldh == 0) {
    		// The Handler binds to the calling thread's looper. The 250 ms delay lets the layout
    		// settle before the real size is read.
    		new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Cache the size.
					int width = AdLayout.this.getWidth();
					int height = AdLayout.this.getHeight();

					// Create the ad based on the size of the view, if the layout is large enough for an ad.
					if((width >= GetPixel(300) && height >= GetPixel(250)) || (width >= GetPixel(320) && height >= GetPixel(50))) {
						// The cookie sync manager must exist before any ad page finishes, since the
						// web view client syncs cookies then.
						CookieSyncManager.createInstance(getContext());

						// Shares the lock with Start, so a Start racing with creation either
						// updates this view or sets the flag read here.
						synchronized(AdLayout.this) {
							// Determine the ad view type.
							if(width >= GetPixel(300) && height >= GetPixel(250)) {
								Log.i("Obnodex Ad Layout", "Creating a 300dp by 250dp sized ad based on available space of " + GetDP(width) + "dp by " + GetDP(height) + "dp.");
								adView = new MobclixIABRectangleMAdView(getContext());
								AdLayout.this.addView(adView);
							}
							else if(width >= GetPixel(320) && height >= GetPixel(50)) {
								Log.i("Obnodex Ad Layout", "Creating 320dp by 50dp sized ad based on available space of " + GetDP(width) + "dp by " + GetDP(height) + "dp.");
								adView = new MobclixMMABannerXLAdView(getContext());
								AdLayout.this.addView(adView);
							}

							// Set the refresh interval if started, otherwise cancel the automatic fetch.
							if(started) {
								adView.setRefreshTime(refreshInterval);
							}
							else {
								adView.cancelAd();
							}

							// Listen to interesting advertisement events.
							adView.addMobclixAdViewListener(new MobclixAdViewListener() {
								@Override
								public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode) {
									return false;
								}

								@Override
								public void onCustomAdTouchThrough(MobclixAdView adView, String string) {
								}

								@Override
								public void onSuccessfulLoad(MobclixAdView adView) {
								}

								@Override
								public void onFailedLoad(MobclixAdView adView, int errorCode) {
								}

								@Override
								public void onAdClick(MobclixAdView adView) {
								}

								@Override
								public String keywords() {
									return Keywords.KEYWORDS;
								}

								@Override
								public String query() {
									return null;
								}
							});
						}
					}
				}
			}, 250);
    	}
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PUBLIC METHODS

	/**
	 * Sets the state to started, enabling automatic ad fetching.
	 */
	public void Start() {
		// Before the ad view exists, only the flag changes, and the interval is applied when the
		// view is created.
		synchronized(AdLayout.this) {
			// Update the existing ad view.
			if(adView != null) {
				adView.setRefreshTime(refreshInterval);
			}
			
			// Set the started state.
			started = true;
		}
	}

	/**
	 * Returns true if the AdView is currently in the started state.
	 * 
	 * @return
	 * True indicates the AdView is currently in the started state.
	 */
	public boolean IsStarted() {
		synchronized(AdLayout.this) {
			return started;
		}
	}

	/**
	 * Pauses all requests for new ads.
	 */
	public void Pause() {
		// Pause, Resume and Cancel do nothing until the delayed creation has run.
		if(adView != null) {
			adView.pause();
		}
	}

	/**
	 * Resume all requests for new ads.
	 */
	public void Resume() {
		if(adView != null) {
			adView.resume();
		}
	}

	/**
	 * Cancels the current ad and any requests for new ads.
	 */
	public void Cancel() {
		if(adView != null) {
			adView.cancelAd();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// PROTECTED

	/**
	 * Converts device independent pixels to pixels based on the current screen density.
	 * 
	 * @param dp
	 * A value in device independent pixels.
	 * 
	 * @return
	 * The value expressed in pixels.
	 */
	protected int GetPixel(int dp) {
		// Adding 0.5 rounds to the nearest pixel. At density 1.5, 50dp becomes 75.5, truncated to
		// 75px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Converts pixels to device independent pixels based on the current screen density.
	 * 
	 * @param pixel
	 * A value in pixels.
	 * 
	 * @return
	 * The value expressed in device independent pixels.
	 */
	protected int GetDP(int pixel) {
		// At density 1.5, 75px becomes 50.5, truncated to 50dp.
		return (int) (pixel / getResources().getDisplayMetrics().density + 0.5f);
	}
}
