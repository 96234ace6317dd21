/*
 * Robolectric tests of OpenActivity's screen that need no network. They cover an unsupported link
 * in each mode, a link passed as a Link extra, the wake lock across pause and resume, and the
 * width cap of the progress column. Screens are launched, and their dialogs awaited and answered,
 * through Device.
 */
package com.obnodex.megastream.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.MeasureSpec;

import com.obnodex.misc.WidthRestrictedLinearLayout;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void UnsupportedLinkShowsItsMessageUnderTheModesTitle() throws Exception {
		// Titles are indexed by mode minus one, so mode 1 uses TitleStreamOpen.
		String[] titles = {Strings.TitleStreamOpen, Strings.TitleDownloadOpen, Strings.TitleDownloadSave};
		for (int mode = 1; mode <= 3; mode++) {
			// This link is not of a supported host, so every mode ends in the unsupported-link
			// dialog, and pressing OK finishes the screen.
			OpenActivity activity = Device.Launch("http://example.com/a.mp4", mode);
			assertEquals(titles[mode - 1], activity.getTitle());
			// The fourth child of the column, the ad layout, is hidden in mode 1 and shown in
			// modes 2 and 3.
			assertEquals((mode == 1) ? View.GONE : View.VISIBLE, Device.Column(activity).getChildAt(3).getVisibility());
			DialogFragment dialog = Device.AwaitDialog(activity, null);
			assertEquals(Strings.ErrorUnsupportedLink, Device.Message(dialog));
			Device.PressOK(dialog);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		}
	}
	
	@Test
	public void LinkExtraIsReadAndBackClosesTheScreen() throws Exception {
		// Here the link arrives as a serialized URL in the Link extra instead of as the intent's
		// data.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenActivity.class).putExtra("Link", new URL("http://example.com/a.mp4")).putExtra("Mode", 3);
		OpenActivity activity = Robolectric.buildActivity(OpenActivity.class, intent).setup().get();
		assertEquals(Strings.TitleDownloadSave, activity.getTitle());
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		assertEquals(Strings.ErrorUnsupportedLink, Device.Message(dialog));
		// Cancelling the dialog, as back would, also finishes the screen.
		dialog.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void WakeLockIsHeldOnlyWhileResumedAndWhenAllowed() {
		ActivityController<OpenActivity> controller = Device.Start("http://example.com/a.mp4", 1);
		// With default preferences the wake lock is held right after setup and released on pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Clearing the shadow's record first means a null afterwards shows that resume took no new
		// lock while PreventSleep is false.
		ShadowPowerManager.clearWakeLocks();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PreventSleep", false).commit();
		controller.resume();
		assertEquals(null, ShadowPowerManager.getLatestWakeLock());
	}
	
	@Test
	public void ProgressColumnIsCappedByOrientation() {
		float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		WidthRestrictedLinearLayout layout = new WidthRestrictedLinearLayout(RuntimeEnvironment.getApplication());
		layout.measure(MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		// In portrait the width is capped at 400 dp, rounded to the nearest pixel by the +0.5, so
		// density 1.5 gives 600 px.
		assertEquals((int)(400 * density + 0.5f), layout.getMeasuredWidth());
		RuntimeEnvironment.setQualifiers("+land");
		layout = new WidthRestrictedLinearLayout(RuntimeEnvironment.getApplication());
		layout.measure(MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		// Landscape raises the cap to 600 dp.
		assertEquals((int)(600 * density + 0.5f), layout.getMeasuredWidth());
		layout.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		// A width below the cap is kept exactly as given.
		assertEquals(300, layout.getMeasuredWidth());
	}
}
