/*
 * Tests the file dialog and the alert dialogs against the OpenFragment of a real screen, and the
 * ThreadTransfer those dialogs report back through. SetUp fills a temporary folder with folders
 * and files in mixed case and points the dialog's last-directory preference at it. Show opens the
 * dialog in SAVE or OPEN mode with request code 12 and the suggested name "c.txt"; Press and
 * Refusal type a name into view 9, click view 7 and read the alert that answers. Results are
 * checked in the fragment's OpenSaveDialogPath and AlertDialogClickedItem, and the last test
 * blocks threads on a transfer to check that interrupted waits leave it unchanged.
 */
package com.obnodex.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnodex.megastream.open.Device;
import com.obnodex.megastream.open.OpenActivity;
import com.obnodex.megastream.open.OpenFragment;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Screen shared by every test in this class; SetUp launches it afresh for each.
	 */
	private OpenActivity activity;
	private OpenFragment fragment;
	private FragmentManager fragmentManager;
	private SharedPreferences preferences;
	
	/** The dialogs' target is the screen's own OpenFragment, here on a screen whose link was refused. */
	@Before
	public void SetUp() throws Exception {
		activity = Device.Launch("http://example.com/a.mp4", 3);
		Device.AwaitDialog(activity, null).dismiss();
		fragmentManager = activity.getSupportFragmentManager();
		fragment = (OpenFragment)fragmentManager.findFragmentByTag("Open");
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Names are created out of order and in mixed case, so the listing order is really tested.
		for (String name : new String[] {"b", "A"}) {
			folder.newFolder(name);
		}
		for (String name : new String[] {"c.txt", "B.txt"}) {
			folder.newFile(name);
		}
		// The dialog opens in the folder root because of this preference; SAVE checks it is still
		// the root after saving.
		preferences.edit().putString("OpenSaveDialogLastDirectory", folder.getRoot().getPath()).commit();
	}
	
	private View Show(OpenSaveDialogFragment.Mode mode) {
		// Idling commits the show transaction, so findFragmentByTag finds the dialog.
		OpenSaveDialogFragment.newInstance(fragment, 12, mode, "c.txt").show(fragmentManager, "Save");
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment)fragmentManager.findFragmentByTag("Save")).getView();
	}
	
	/** Types name, presses the Save or Open button and returns the alert that answers it. */
	private DialogFragment Press(View view, String name) {
		((TextView)view.findViewById(9)).setText(name);
		view.findViewById(7).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The answering alert is found by its tag, "Alert Dialog"; null if none was shown.
		return (DialogFragment)fragmentManager.findFragmentByTag("Alert Dialog");
	}
	
	private String Refusal(View view, String name) {
		DialogFragment alert = Press(view, name);
		String message = Device.Message(alert);
		// Dismissing and idling keeps this alert from being found by the next Press.
		alert.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}
	
	@Test
	public void SaveListsFoldersFirstAndChecksTheNameInOrder() throws Exception {
		View view = Show(OpenSaveDialogFragment.Mode.SAVE);
		ListView list = (ListView)view.findViewById(11);
		String names = "";
		for (int i = 0; i < list.getCount(); i++) {
			names += ((File)list.getItemAtPosition(i)).getName() + " ";
		}
		// Folders come before files and each group sorts regardless of case: A, b, then B.txt,
		// c.txt.
		assertEquals("A b B.txt c.txt ", names);
		assertEquals("Please enter a filename.", Refusal(view, ""));
		assertTrue(Refusal(view, " x").startsWith("Filename begins with a space or contains invalid characters"));
		assertTrue(Refusal(view, "a?b").startsWith("Filename begins with a space or contains invalid characters"));
		// "b" names the folder created in SetUp, so it cannot be saved over.
		assertEquals("Filename is a directory.", Refusal(view, "b"));
		DialogFragment overwrite = Press(view, "c.txt");
		assertEquals("Filname already exists. Overwrite?", Device.Message(overwrite));
		// The overwrite question cannot be cancelled, so it must be answered.
		assertFalse(overwrite.isCancelable());
		Device.PressOK(overwrite);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new File(folder.getRoot(), "c.txt"), fragment.OpenSaveDialogPath.Get());
		assertEquals(folder.getRoot().getPath(), preferences.getString("OpenSaveDialogLastDirectory", null));
	}
	
	@Test
	public void OpenWalksFoldersFillsTheNameAndRefusesMissingFiles() throws Exception {
		View view = Show(OpenSaveDialogFragment.Mode.OPEN);
		ListView list = (ListView)view.findViewById(11);
		// Item 1 is folder b; clicking a folder enters it and view 5 shows the new path.
		shadowOf(list).performItemClick(1);
		assertEquals(new File(folder.getRoot(), "b").getPath(), ((TextView)view.findViewById(5)).getText().toString());
		// Clicking view 3 goes back to the parent, the folder root.
		view.findViewById(3).performClick();
		assertEquals(folder.getRoot().getPath(), ((TextView)view.findViewById(5)).getText().toString());
		// In the root, item 2 is B.txt, and clicking a file copies its name into view 9.
		shadowOf(list).performItemClick(2);
		assertEquals("B.txt", ((TextView)view.findViewById(9)).getText().toString());
		assertEquals("File does not exist.", Refusal(view, "missing.txt"));
		// Clicking view 8 closes the dialog and hands null over as the chosen path.
		view.findViewById(8).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, fragment.OpenSaveDialogPath.Get());
		preferences.edit().putString("OpenSaveDialogLastDirectory", "/").commit();
		// From "/" there is no parent, so view 3 is disabled.
		assertFalse(Show(OpenSaveDialogFragment.Mode.OPEN).findViewById(3).isEnabled());
	}
	
	@Test
	public void AlertClicksAndCancelsReachTheTargetByRequestCode() throws Exception {
		AlertDialogFragment.CreateAndShow(fragment, 13, "Select File Type", new String[] {"Video", "Audio"});
		// Picking entry 1 of the list alert hands 1 to the target with request code 13.
		Device.Pick(Device.AwaitDialog(activity, null), 1);
		assertEquals(Integer.valueOf(1), fragment.AlertDialogClickedItem.Get());
		AlertDialogFragment.CreateAndShow(fragment, 14, "Select Application", new String[] {"Player"});
		// Cancelling a list alert hands null over and leaves the screen open.
		Device.AwaitDialog(activity, null).getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, fragment.AlertDialogClickedItem.Get());
		assertFalse(activity.isFinishing());
		// Cancelling this message alert, shown with request code 11, finishes the screen instead.
		AlertDialogFragment.CreateAndShow(fragment, 11, "An error.");
		Device.AwaitDialog(activity, null).getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void InterruptedWaitsHandNothingOver() throws Exception {
		final ThreadTransfer<Integer> transfer = fragment.AlertDialogClickedItem;
		final Integer[] got = {0};
		transfer.Put(1);
		assertEquals(Integer.valueOf(1), transfer.Get());
		// The transfer is empty after the Get above, so this Get waits until interrupted and then
		// yields null.
		Interrupt(new Thread() {
			public void run() {
				got[0] = transfer.Get();
			}
		});
		assertEquals(null, got[0]);
		transfer.Put(2);
		// The transfer still holds 2, so this Put waits; after the interrupt 2 is still what Get
		// returns.
		Interrupt(new Thread() {
			public void run() {
				transfer.Put(3);
			}
		});
		assertEquals(Integer.valueOf(2), transfer.Get());
	}
	
	/** Starts thread, interrupts it once it waits and lets it end. */
	private static void Interrupt(Thread thread) throws Exception {
		thread.start();
		// Polls up to 6000 times at 10 ms, about 60 s, for the thread to block; it is interrupted
		// even if it never does.
		for (int i = 0; i < 6000 && thread.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		thread.interrupt();
		// Joining with a 60 s limit lets the thread finish writing got before the caller asserts
		// on it.
		thread.join(60000);
	}
}
