/*
 * Runs OpenActivity under Robolectric against links to file-hosting site names and checks how each
 * one ends: the dialogs shown, the intent handed to the player, the bytes saved or cached, or the
 * error alert. SetUp builds a fresh folder of content, starts a local FileHosts server on a free
 * port and puts the save folder in preferences; TearDown stops that server. Link aims any site
 * name at that one server, which tells sites apart by the Host header. Played, Saved and
 * AssertError drive the three common endings, and Altered starts a second server that swaps one
 * page for a broken one. The last tests recreate or leave the screen mid-download and check that
 * the running work follows the new screen or is cancelled.
 */
package com.obnodex.megastream.open;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import filehosts.FileHosts;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SitesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Folder the server serves its files from.
	 */
	private File files;
	/**
	 * Folder the save dialog opens in, through the preference set in SetUp; Saved builds its
	 * result file under it.
	 */
	private File save;
	/**
	 * Content of every served file; tests compare downloaded bytes against it, and its 200000
	 * bytes show as "200.00kB".
	 */
	private byte[] clip = new byte[200000];
	/**
	 * Server started in SetUp for each test and stopped in TearDown.
	 */
	private HttpServer site;
	
	@Before
	public void SetUp() throws Exception {
		files = folder.newFolder("files");
		save = folder.newFolder("save");
		// Seed 1 makes the content the same on every run.
		new Random(1).nextBytes(clip);
		Files.write(new File(files, "clip.mp4").toPath(), clip);
		// Same bytes under a name with no extension, so no type can be guessed from the name.
		Files.write(new File(files, "noext").toPath(), clip);
		// Port 0 lets the system choose a free port, which Link reads back; 10 is the wait the
		// server writes into its countdown pages and RapidShare replies.
		site = FileHosts.Start(0, files, 10);
		Device.InstallPlayer();
		// Both directories the tests write into are registered; the free-space test later
		// registers zero available blocks for the cache directory instead.
		Device.RegisterFreeSpace(save);
		Device.RegisterFreeSpace(RuntimeEnvironment.getApplication().getExternalCacheDir());
		// commit() writes synchronously, so the preference is in place before any screen is
		// launched.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("OpenSaveDialogLastDirectory", save.getPath()).commit();
	}
	
	@After
	public void TearDown() {
		site.stop(0);
	}
	
	private String Link(String host, String path) {
		return "http://" + host + ":" + site.getAddress().getPort() + path;
	}
	
	/** Picks the player from the Select Application list and returns the intent it was started with. */
	private Intent Played(OpenActivity activity) throws Exception {
		// The Select Application list is expected as the first dialog still open.
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		assertEquals(Strings.DialogSelectApplication, Device.Title(dialog));
		Device.Pick(dialog, 0);
		// A null here means the pick left no dialog behind.
		assertEquals(null, Device.AwaitDialog(activity, null));
		assertTrue(activity.isFinishing());
		// The next started activity is the one the pick launched; Robolectric records it and does
		// not start it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Device.PLAYER, intent.getComponent());
		return intent;
	}
	
	/** Saves under the suggested name in the save folder, then closes the screen with OK. */
	private File Saved(OpenActivity activity) throws Exception {
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		// The name is read from the dialog's view 9 before view 7 is clicked, so the returned file
		// is the one the dialog was told to write.
		File file = new File(save, ((TextView)dialog.getView().findViewById(9)).getText().toString());
		dialog.getView().findViewById(7).performClick();
		// The second dialog is the completion alert, which the checks below expect only once the
		// download has finished.
		dialog = Device.AwaitDialog(activity, null);
		assertEquals(Strings.DialogComplete, Device.Message(dialog));
		Device.PressOK(dialog);
		// Idling the main looper runs what the OK press posted, so isFinishing reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return file;
	}
	
	private void AssertError(String link, String message) throws Exception {
		// The error alert must be the first dialog the screen shows; pressing OK on it has to
		// finish the screen.
		OpenActivity activity = Device.Launch(link, 1);
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		assertEquals(message, Device.Message(dialog));
		Device.PressOK(dialog);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
	
	/** A site whose pages for a POST, or for a GET of getPath, are page; the stand-in answers the rest. */
	private String Altered(final boolean post, final String getPath, final String page, String host, String path) throws Exception {
		// A separate handler over the same folder and wait, with its own token map, so every
		// request not swapped still works through the whole download chain.
		final FileHosts fileHosts = new FileHosts(files, 10);
		final HttpServer altered = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		altered.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// A request is swapped only when its method matches post (POST when true, anything
				// else when false) and its path equals getPath exactly.
				if (exchange.getRequestMethod().equals("POST") == post && exchange.getRequestURI().getPath().equals(getPath)) {
					// The length passed is the string's char count, which equals the byte count
					// for the ASCII pages these tests pass.
					exchange.sendResponseHeaders(200, page.length());
					exchange.getResponseBody().write(page.getBytes());
					exchange.close();
				}
				else {
					fileHosts.handle(exchange);
				}
			}
		});
		altered.start();
		// The host name still decides which site the delegated handler plays.
		return "http://" + host + ":" + altered.getAddress().getPort() + path;
	}
	
	@Test
	public void TwoSharedSavesTheFile() throws Exception {
		// Launching with 3 leads to the save dialog, so Saved can complete the save.
		OpenActivity activity = Device.Launch(Link("www.2shared.com", "/file/clip.mp4"), 3);
		File file = Saved(activity);
		assertEquals("clip.mp4", file.getName());
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
	}
	
	@Test
	public void SpeedyShareDownloadsAndOpensTheFile() throws Exception {
		OpenActivity activity = Device.Launch(Link("speedy.sh", "/clip.mp4"), 2);
		Intent intent = Played(activity);
		// The downloaded file keeps the name from the link inside the external cache directory.
		File file = new File(activity.getExternalCacheDir(), "clip.mp4");
		assertEquals(Uri.fromFile(file), intent.getData());
		assertEquals("video/mp4", intent.getType());
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
		// Child 2 of the column is the status text; 200000 bytes show as 200.00kB, so a kB here is
		// 1000 bytes.
		assertEquals("Downloaded 200.00kB of 200.00kB", ((TextView)Device.Column(activity).getChildAt(2)).getText().toString());
	}
	
	@Test
	public void StreamHandsTheDirectLinkToThePlayer() throws Exception {
		OpenActivity activity = Device.Launch(Link("www.2shared.com", "/file/clip.mp4"), 1);
		Intent intent = Played(activity);
		// Child 3 is the ad view; for 2shared it stays hidden, unlike the form sites below.
		assertEquals(View.GONE, Device.Column(activity).getChildAt(3).getVisibility());
		// The server's direct links are /dl/<token>/<name> on the same host, so the player gets
		// the direct link and not the file page.
		assertTrue(intent.getDataString().startsWith(Link("www.2shared.com", "/dl/")));
		assertTrue(intent.getDataString().endsWith("/clip.mp4"));
		assertEquals("video/mp4", intent.getType());
	}
	
	@Test
	public void StockBrowserIsLeftOutAndTheListCanBeTurnedOff() throws Exception {
		// An activity from the stock browser package is added beside the player, yet the list
		// below still has one entry.
		Device.Install(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
		OpenActivity activity = Device.Launch(Link("speedy.sh", "/clip.mp4"), 1);
		AlertDialog dialog = (AlertDialog)Device.AwaitDialog(activity, null).getDialog();
		assertEquals(1, dialog.getListView().getCount());
		// Cancelling leaves this first screen behind; a second screen is launched with the list
		// turned off.
		dialog.cancel();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("SelectApplication", false).commit();
		activity = Device.Launch(Link("speedy.sh", "/clip.mp4"), 1);
		assertEquals(null, Device.AwaitDialog(activity, null));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// With the list off no component is set, so resolving the intent is left to the system.
		assertEquals(null, intent.getComponent());
		assertTrue(intent.getDataString().startsWith(Link("speedy.sh", "/dl/")));
	}
	
	@Test
	public void FileWithoutExtensionAsksForItsType() throws Exception {
		// noext carries no extension, so a file-type list is asked for before the application
		// list.
		OpenActivity activity = Device.Launch(Link("speedy.sh", "/noext"), 1);
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		assertEquals(Strings.DialogSelectFileType, Device.Title(dialog));
		Device.Pick(dialog, 1);
		// Entry 1 of the type list sets the type the player receives.
		assertEquals("audio/example", Played(activity).getType());
	}
	
	@Test
	public void CancellingTheSaveDialogDownloadsNothing() throws Exception {
		OpenActivity activity = Device.Launch(Link("speedy.sh", "/clip.mp4"), 3);
		// Clicking view 8 dismisses the save dialog without a file.
		Device.AwaitDialog(activity, null).getView().findViewById(8).performClick();
		assertEquals(null, Device.AwaitDialog(activity, null, 2));
		assertFalse(activity.isFinishing());
		// Nothing is written into the save folder once the save is turned down.
		assertEquals(0, save.list().length);
	}
	
	@Test
	public void NoPlayerEndsInTheNoApplicationError() throws Exception {
		// With the only player removed, no application can take the file.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(Device.PLAYER);
		AssertError(Link("speedy.sh", "/clip.mp4"), Strings.ErrorNoApplication);
	}
	
	@Test
	public void NoFreeSpaceEndsInTheFreeSpaceError() throws Exception {
		// One block, zero free and zero available, so the download has no room in the cache
		// directory.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalCacheDir(), 1, 0, 0);
		OpenActivity activity = Device.Launch(Link("speedy.sh", "/clip.mp4"), 2);
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		assertEquals(Strings.ErrorDownloadFreeSpace, Device.Message(dialog));
		// No partial file is left behind after the failure.
		assertFalse(new File(activity.getExternalCacheDir(), "clip.mp4").exists());
	}
	
	@Test
	public void DirectLinkAnsweringAnErrorStatusIsNotSaved() throws Exception {
		// The swapped page copies the 2shared markup but points at host "localhost" with token 0,
		// which was never issued; "localhost" is no site the server knows, so it answers 404
		// "Unknown site localhost".
		String page = "<title>clip.mp4 - 2shared</title><a id=\"dlLink\" href=\"" + Link("localhost", "/dl/0/clip.mp4") + "\">";
		OpenActivity activity = Device.Launch(Altered(false, "/file/clip.mp4", page, "www.2shared.com", "/file/clip.mp4"), 2);
		assertEquals(Strings.ErrorNotAvailable, Device.Message(Device.AwaitDialog(activity, null)));
		assertFalse(new File(activity.getExternalCacheDir(), "clip.mp4").exists());
	}
	
	@Test
	public void MissingFilesAreNotAvailable() throws Exception {
		AssertError(Link("www.2shared.com", "/file/missing.mp4"), Strings.ErrorNotAvailable);
		AssertError(Link("speedy.sh", "/missing.mp4"), Strings.ErrorNotAvailable);
		AssertError(Link("www.vidhog.com", "/missing.mp4"), Strings.ErrorNotAvailable);
		AssertError(Link("www.novamov.com", "/video/missing.mp4"), Strings.ErrorNotAvailable);
		AssertError(Link("www.putlocker.com", "/file/missing.mp4"), Strings.ErrorNotAvailable);
		// The server replies "ERROR: File not found."; the expected message is RapidShareError
		// followed by the text after "ERROR: ".
		AssertError(Link("rapidshare.com", "/files/1/missing.mp4"), Strings.RapidShareError + "File not found.");
	}
	
	@Test
	public void EachFormSiteStreamsAfterItsCountdown() throws Exception {
		for (String host : new String[] {"180upload.com", "www.billionuploads.com", "movreel.com", "www.sharebees.com", "uploadorb.com", "www.vidhog.com"}) {
			OpenActivity activity = Device.Launch(Link(host, "/clip.mp4"), 1);
			// The ad view is taken before Played, while the screen is still showing the countdown.
			AdLayout adLayout = (AdLayout)Device.Column(activity).getChildAt(3);
			Intent intent = Played(activity);
			assertTrue(intent.getDataString().startsWith(Link(host, "/dl/")));
			assertEquals(View.VISIBLE, adLayout.getVisibility());
			assertTrue(adLayout.IsStarted());
		}
	}
	
	@Test
	public void UnreadableCountdownIsAParseFailure() throws Exception {
		// The GET still gets the real form, but the POST that submits it gets a page without the
		// countdown span.
		AssertError(Altered(true, "/clip.mp4", "<html>Please wait</html>", "movreel.com", "/clip.mp4"), Strings.ErrorParseFailure);
	}
	
	@Test
	public void RapidShareDownloadsAndOpensTheFile() throws Exception {
		OpenActivity activity = Device.Launch(Link("rapidshare.com", "/files/42/clip.mp4"), 2);
		// The player gets a file URI into the external cache, not a link.
		assertEquals(Uri.fromFile(new File(activity.getExternalCacheDir(), "clip.mp4")), Played(activity).getData());
		assertArrayEquals(clip, Files.readAllBytes(new File(activity.getExternalCacheDir(), "clip.mp4").toPath()));
	}
	
	@Test
	public void NovamovSavesTheFile() throws Exception {
		assertArrayEquals(clip, Files.readAllBytes(Saved(Device.Launch(Link("www.novamov.com", "/video/clip.mp4"), 3)).toPath()));
	}
	
	@Test
	public void NovamovErrorMessageIsNotAvailable() throws Exception {
		// filekey "wrong" was never issued, so the player API answers with error_msg instead of a
		// url.
		AssertError(Altered(false, "/video/clip.mp4", "flashvars.file=\"clip.mp4\";\nflashvars.filekey=\"wrong\";", "www.novamov.com", "/video/clip.mp4"), Strings.ErrorNotAvailable);
	}
	
	@Test
	public void PutLockerAndSockShareStreamTheFile() throws Exception {
		for (String host : new String[] {"www.putlocker.com", "www.sockshare.com"}) {
			// Both names are served by the same code path, so each gets a /dl/ link on its own
			// host.
			assertTrue(Played(Device.Launch(Link(host, "/file/clip.mp4"), 1)).getDataString().startsWith(Link(host, "/dl/")));
		}
	}
	
	@Test
	public void RecreatedScreenGetsTheRunningDownload() throws Exception {
		// Start returns the controller, so the screen can be recreated while the download runs.
		ActivityController<OpenActivity> controller = Device.Start(Link("www.2shared.com", "/file/clip.mp4"), 3);
		ProgressBar oldProgressBar = (ProgressBar)Device.Column(controller.get()).getChildAt(1);
		Device.AwaitDialog(controller.get(), null);
		// Awaiting the dialog first means the download is underway when the screen is recreated.
		OpenActivity activity = controller.recreate().get();
		assertEquals(Strings.TitleDownloadSave, activity.getTitle());
		assertArrayEquals(clip, Files.readAllBytes(Saved(activity).toPath()));
		assertEquals(1000, ((ProgressBar)Device.Column(activity).getChildAt(1)).getProgress());
		// The first screen's bar never reached 1000, so progress went to the new screen and not to
		// the discarded one.
		assertTrue(oldProgressBar.getProgress() < 1000);
		// Exactly one file in the save folder shows the download ran once across the recreation.
		assertEquals(1, save.list().length);
	}
	
	@Test
	public void HandlerWaitingOnTheLeftScreenGoesOnInTheRecreatedOne() throws Exception {
		ActivityController<OpenActivity> controller = Device.Start(Link("www.2shared.com", "/file/clip.mp4"), 3);
		// Dismissing the save dialog leaves the choice unanswered, so it is supplied by hand
		// below.
		Device.AwaitDialog(controller.get(), null).dismiss();
		File file = new File(save, "clip.mp4");
		// Pause, save state and stop, as when the user leaves the screen.
		controller.pause().saveInstanceState(new Bundle()).stop();
		((OpenFragment)controller.get().getSupportFragmentManager().findFragmentByTag("Open")).OpenSaveDialogPath.Put(file);
		// Polls up to 6000 times at 10 ms, about 60 s, until some thread is waiting for the state
		// restore.
		for (int i = 0; i < 6000 && !WaitsForStateRestore(); i++) {
			Thread.sleep(10);
		}
		// A device relaunches a left screen only as it comes back, but recreate() stops the new screen
		// without saving its state, where no dialog may be shown: the left screen's lock keeps the
		// woken handler from going on until the new screen is back.
		synchronized (controller.get()) {
			controller.recreate().restart().resume();
		}
		OpenActivity activity = controller.get();
		// After the new screen resumes, the handler goes on and shows its completion alert there.
		DialogFragment dialog = Device.AwaitDialog(activity, null);
		assertEquals(Strings.DialogComplete, Device.Message(dialog));
		Device.PressOK(dialog);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));
	}
	
	/**
	 * Returns true when any live thread's stack has a frame named WaitForStateRestore, whatever
	 * its class; the result is a snapshot and can change right after.
	 */
	private static boolean WaitsForStateRestore() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement element : stack) {
				if (element.getMethodName().equals("WaitForStateRestore")) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Test
	public void LeavingTheScreenCancelsTheHandler() throws Exception {
		ActivityController<OpenActivity> controller = Device.Start(Link("www.2shared.com", "/file/clip.mp4"), 3);
		Device.AwaitDialog(controller.get(), null);
		OpenFragment fragment = (OpenFragment)controller.get().getSupportFragmentManager().findFragmentByTag("Open");
		// source is private in OpenFragment, so it is read by reflection.
		Field source = OpenFragment.class.getDeclaredField("source");
		source.setAccessible(true);
		// Destroying without recreation is leaving for good, which must cancel the open task.
		controller.pause().stop().destroy();
		assertTrue(((Source)source.get(fragment)).GetOpenTask().isCancelled());
	}
}
