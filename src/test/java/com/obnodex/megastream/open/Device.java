/*
 * Drives OpenActivity under Robolectric from outside. Start and Launch build it from an intent
 * carrying the link as data and the mode as the Mode extra, and Install registers a viewer app
 * with the shadow package manager. AwaitDialog polls the main looper until one of the screen's
 * dialogs shows. Message, Title, Pick and PressOK then read or answer that dialog through the
 * AlertDialog it wraps.
 */
package com.obnodex.megastream.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.obnodex.misc.WidthRestrictedLinearLayout;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Not a test: what the tests and the start share. It starts the screen with a link as the app's
 * other screens do, sets the device up as a phone would have it (a player app, free space) and
 * idles the main looper while a handler works.
 */
public class Device {
	/**
	 * The player's component exists only in the shadow package manager once InstallPlayer has run.
	 */
	public static final ComponentName PLAYER = new ComponentName("com.example.player", "com.example.player.PlayerActivity");
	
	public static OpenActivity Launch(String link, int mode) {
		// Launch returns the built activity, while Start returns the controller so a test can
		// pause or resume it.
		return Start(link, mode).get();
	}
	
	public static ActivityController<OpenActivity> Start(String link, int mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenActivity.class).setData(Uri.parse(link)).putExtra("Mode", mode);
		// setup runs the activity through create, start and resume before returning.
		return Robolectric.buildActivity(OpenActivity.class, intent).setup();
	}
	
	public static void InstallPlayer() throws Exception {
		Install(PLAYER);
	}
	
	/** Installs an app that views video, audio, image and text files, on the web or on the device. */
	public static void Install(ComponentName component) throws Exception {
		// The filter matches ACTION_VIEW with the DEFAULT category, which implicit activity
		// intents need. It matches any listed scheme paired with any listed type.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String scheme : new String[] {"http", "file", "content"}) {
			filter.addDataScheme(scheme);
		}
		for (String type : new String[] {"video/*", "audio/*", "image/*", "text/*"}) {
			filter.addDataType(type);
		}
		// addActivityIfNotPresent keeps repeated installs from adding the component twice, and the
		// filter is attached to it afterwards.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}
	
	public static void RegisterFreeSpace(File folder) {
		// Registers 1 << 20, which is 1,048,576, blocks each as total, free and available for the
		// folder.
		ShadowStatFs.registerStats(folder, 1 << 20, 1 << 20, 1 << 20);
	}
	
	/**
	 * Idles until a dialog shows, which it returns, or until the screen finishes or a minute has
	 * passed, when it returns null. step runs after each idle.
	 */
	public static DialogFragment AwaitDialog(FragmentActivity activity, Runnable step) throws Exception {
		return AwaitDialog(activity, step, 60);
	}
	
	public static DialogFragment AwaitDialog(FragmentActivity activity, Runnable step, int seconds) throws Exception {
		// With a 10 ms sleep per pass, seconds * 100 passes comes to about the given time, so 60
		// gives 6000 tries. Real time runs longer by whatever idling and step take.
		for (int i = 0; i < seconds * 100 && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (step != null) {
				step.run();
			}
			// Only these two tags are looked for. A fragment counts only once its Dialog exists
			// and is showing.
			for (String tag : new String[] {"Alert Dialog", "Save"}) {
				Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
				if (fragment != null && ((DialogFragment)fragment).getDialog() != null && ((DialogFragment)fragment).getDialog().isShowing()) {
					return (DialogFragment)fragment;
				}
			}
			// The sleep gives work on other threads real time to progress between idles.
			Thread.sleep(10);
		}
		return null;
	}
	
	public static String Message(DialogFragment dialog) {
		return String.valueOf(shadowOf((AlertDialog)dialog.getDialog()).getMessage());
	}
	
	public static String Title(DialogFragment dialog) {
		return String.valueOf(shadowOf((AlertDialog)dialog.getDialog()).getTitle());
	}
	
	public static void Pick(DialogFragment dialog, int item) {
		shadowOf((AlertDialog)dialog.getDialog()).clickOnItem(item);
	}
	
	public static void PressOK(DialogFragment dialog) {
		((AlertDialog)dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
	
	/** The top text, the progress bar, the bottom text and the ad layout, in that order. */
	public static ViewGroup Column(FragmentActivity activity) {
		ViewGroup view = (ViewGroup)activity.getSupportFragmentManager().findFragmentByTag("Open").getView();
		// Descends through first children until the WidthRestrictedLinearLayout. Each view passed
		// on the way must be a ViewGroup.
		while (!(view instanceof WidthRestrictedLinearLayout)) {
			view = (ViewGroup)view.getChildAt(0);
		}
		return view;
	}
}
