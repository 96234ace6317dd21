/*
 * Robolectric tests for AdLayout. They check that the space the layout is measured in picks which
 * Mobclix ad view it creates, and that the started flag plus Start, Pause, Resume and Cancel
 * decide when ads load. They also check that the ad's WebViewClient routes some links to other
 * apps and serves a stub script. Time moves only when the main looper is idled, so every wait in
 * these tests is an explicit idle or idleFor.
 */
package com.obnodex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View.MeasureSpec;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdLayoutTest {
	/**
	 * Each test instance gets its own activity. AdLayout is built on it, and intents handed to
	 * other apps are read back from its shadow.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Counts successful ad loads reported to the listener that Counted adds. JUnit creates a new
	 * instance for each test, so the count starts at zero.
	 */
	private int loads;
	
	/** Sizes the layout in the space given (AT_MOST, in dp) and lets its ad be created. */
	private AdLayout Layout(boolean started, int width, int height) {
		AdLayout adLayout = new AdLayout(activity, 30000, started);
		float density = activity.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and turned into pixels with the display density, so 320 dp at
		// density 1.5 becomes 480 px. AT_MOST lets the layout choose its own size within them.
		adLayout.measure(MeasureSpec.makeMeasureSpec((int)(width * density), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec((int)(height * density), MeasureSpec.AT_MOST));
		adLayout.layout(0, 0, adLayout.getMeasuredWidth(), adLayout.getMeasuredHeight());
		// Idling 249 ms and then 1 ms pins the ad view's creation to exactly 250 ms after layout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(249));
		assertEquals(0, adLayout.getChildCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, adLayout.getChildCount());
		return adLayout;
	}
	
	/**
	 * Adds a listener that only increments loads on each successful load, and returns the layout's
	 * single ad view for further checks.
	 */
	private MobclixAdView Counted(AdLayout adLayout) {
		MobclixAdView adView = (MobclixAdView)adLayout.getChildAt(0);
		adView.addMobclixAdViewListener(new MobclixAdViewListener() {
			public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode) { return false; }
			public void onCustomAdTouchThrough(MobclixAdView adView, String string) {}
			public void onSuccessfulLoad(MobclixAdView adView) { loads++; }
			public void onFailedLoad(MobclixAdView adView, int errorCode) {}
			public void onAdClick(MobclixAdView adView) {}
			public String keywords() { return null; }
			public String query() { return null; }
		});
		return adView;
	}
	
	@Test
	public void RoomySpaceGetsTheRectangleAndRefreshesWhenStarted() {
		AdLayout adLayout = Layout(true, 1000, 1000);
		// 300 by 250 dp fits in the 1000 dp square, so the rectangle ad is chosen and the layout
		// takes its size.
		assertEquals(adLayout.GetPixel(300), adLayout.getMeasuredWidth());
		assertEquals(adLayout.GetPixel(250), adLayout.getMeasuredHeight());
		MobclixAdView adView = Counted(adLayout);
		assertTrue(adView instanceof MobclixIABRectangleMAdView);
		// A started layout has loaded exactly once thirty seconds after creation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(1, loads);
		adLayout.Pause();
		// The background colour while paused is kept so the test can see it change on resume.
		int paused = ((ColorDrawable)adView.getBackground()).getColor();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(1, loads);
		// Resume loads at once after a pause, with no further wait.
		adLayout.Resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, loads);
		assertTrue(paused != ((ColorDrawable)adView.getBackground()).getColor());
		// After Cancel, a later Resume brings no more loads, even after sixty seconds.
		adLayout.Cancel();
		adLayout.Resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(2, loads);
	}
	
	@Test
	public void BannerSpaceGetsTheBannerWhichWaitsForStart() {
		// A 320 by 100 dp space can't hold the rectangle, so the banner, 320 by 50 dp, is used.
		// The layout is built not started.
		AdLayout adLayout = Layout(false, 320, 100);
		assertEquals(adLayout.GetPixel(320), adLayout.getMeasuredWidth());
		assertEquals(adLayout.GetPixel(50), adLayout.getMeasuredHeight());
		assertTrue(adLayout.getChildAt(0) instanceof MobclixMMABannerXLAdView);
		Counted(adLayout);
		// A layout that was never started sits through a minute with no load, and Start loads at
		// once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(0, loads);
		assertFalse(adLayout.IsStarted());
		adLayout.Start();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adLayout.IsStarted());
		assertEquals(1, loads);
	}
	
	@Test
	public void AdWebViewClientHandsLinksToOtherApps() {
		// The ad view's first child is the WebView whose client is tested.
		WebView webView = (WebView)((MobclixAdView)Layout(true, 1000, 1000).getChildAt(0)).getChildAt(0);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Each of these schemes is taken from the WebView and opened as ACTION_VIEW on the same
		// URI, read back as the activity's next started intent.
		for (String link : new String[] {"tel:5551234", "mailto:someone@example.com", "market://details?id=com.example"}) {
			assertTrue(client.shouldOverrideUrlLoading(webView, link));
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(Uri.parse(link), intent.getData());
		}
		// For an sms: link the query is split off: its body becomes the sms_body extra, and the
		// data keeps only the number.
		assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5551234?body=Hello"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("sms:5551234"), intent.getData());
		assertEquals("Hello", intent.getStringExtra("sms_body"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "jsdebug://checked"));
		assertEquals("checked", ShadowLog.getLogsForTag("jsdebug").get(0).msg);
		// Other links such as about:blank stay in the WebView and start nothing.
		assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void AdWebViewClientServesTheMraidStub() throws Exception {
		WebView webView = (WebView)((MobclixAdView)Layout(true, 1000, 1000).getChildAt(0)).getChildAt(0);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// A request for mraid.js is answered locally with a script that defines window.mraid.
		// Another script gets null, so the WebView fetches it normally.
		WebResourceResponse response = client.shouldInterceptRequest(webView, "http://ads.example.com/js/mraid.js");
		assertEquals("text/javascript", response.getMimeType());
		assertTrue(new String(response.getData().readAllBytes()).contains("window.mraid"));
		assertEquals(null, client.shouldInterceptRequest(webView, "http://ads.example.com/ad.js"));
	}
}
