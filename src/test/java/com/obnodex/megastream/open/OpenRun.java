/*
 * Runs the whole open flow once for a link given as system properties, serving the sites from a
 * local folder when one is given, and reports to standard output. Run prepares the device and
 * launches the screen. It then answers every dialog that AwaitDialog returns, and finally reports
 * any started activity, the saved file and whether the screen closed.
 */
package com.obnodex.megastream.open;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.misc.OpenSaveDialogFragment;
import com.sun.net.httpserver.HttpServer;

import filehosts.FileHosts;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: mvn -q test -Dtest=OpenRun -Dlink=URL -Dmode=N -Dfiles=FOLDER -Dsave=FOLDER
 * serves FOLDER as the sites on the link's port, opens the link as the phone would, prints what
 * the screen shows and answers its dialogs as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenRun {
	/**
	 * Holds the last printed value for each slot: 0 is the title, 1 the top text, 2 the progress
	 * and 3 the bottom text.
	 */
	private final String[] shown = new String[4];
	
	private void Print(int index, String label, String value) {
		// A value is printed only when it differs from the last one for its slot, so the output
		// shows changes rather than every idle.
		if (!value.equals(shown[index])) {
			shown[index] = value;
			System.out.println(label + ": " + value);
		}
	}
	
	@Test
	public void Run() throws Exception {
		String link = System.getProperty("link");
		// Without -Dsave the temp folder is used. The path is made absolute so the preference
		// below holds a full path.
		File save = new File(System.getProperty("save", System.getProperty("java.io.tmpdir"))).getAbsoluteFile();
		// The local server listens on the link's own port, so the link must name that port to
		// reach it. Without -Dfiles the link is fetched as given.
		HttpServer site = (System.getProperty("files") == null) ? null : FileHosts.Start(new URL(link).getPort(), new File(System.getProperty("files")), 10);
		Device.InstallPlayer();
		Device.RegisterFreeSpace(save);
		Device.RegisterFreeSpace(RuntimeEnvironment.getApplication().getExternalCacheDir());
		// The save folder is stored under the OpenSaveDialogLastDirectory key before launch, so it
		// is in place when the screen reads preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("OpenSaveDialogLastDirectory", save.getPath()).commit();
		// Mode defaults to 1.
		final OpenActivity activity = Device.Launch(link, Integer.parseInt(System.getProperty("mode", "1")));
		Runnable print = new Runnable() {
			@Override
			public void run() {
				Print(0, "Title", String.valueOf(activity.getTitle()));
				Print(1, "Top", ((TextView)Device.Column(activity).getChildAt(0)).getText().toString());
				Print(2, "Progress", String.valueOf(((ProgressBar)Device.Column(activity).getChildAt(1)).getProgress()));
				Print(3, "Bottom", ((TextView)Device.Column(activity).getChildAt(2)).getText().toString());
			}
		};
		File saved = null;
		DialogFragment dialog;
		// The loop ends when AwaitDialog returns null, meaning the screen finished or a minute
		// passed with no dialog.
		while ((dialog = Device.AwaitDialog(activity, print)) != null) {
			if (dialog instanceof OpenSaveDialogFragment) {
				// The text of the view with id 9 is taken as the file name, and the view with id 7
				// is clicked as Save.
				saved = new File(save, ((TextView)dialog.getView().findViewById(9)).getText().toString());
				System.out.println("Dialog: Save as " + saved.getName() + ", pressing Save");
				dialog.getView().findViewById(7).performClick();
				continue;
			}
			AlertDialog alertDialog = (AlertDialog)dialog.getDialog();
			// A list dialog gets its first item picked, and a message dialog gets OK.
			if (alertDialog.getListView() != null) {
				System.out.println("Dialog: " + Device.Title(dialog) + " (" + alertDialog.getListView().getCount() + " items), picking the first");
				Device.Pick(dialog, 0);
			}
			else {
				System.out.println("Dialog: " + Device.Message(dialog) + ", pressing OK");
				Device.PressOK(dialog);
			}
		}
		// Only the next started activity is reported, such as the viewer chosen to open the file.
		Intent started = shadowOf(activity).getNextStartedActivity();
		if (started != null) {
			System.out.println("Started: " + started.getAction() + " " + started.getData() + " " + started.getType() + " " + started.getComponent());
		}
		if (saved != null) {
			System.out.println("Saved: " + saved + " (" + saved.length() + " bytes)");
		}
		System.out.println(activity.isFinishing() ? "Screen closed." : "Screen still open.");
		if (site != null) {
			// stop(0) shuts the server down without waiting for open exchanges.
			site.stop(0);
		}
	}
}
