/*
 * Base for sources that fetch a hosting page in the background, find a file's link and then stream
 * it, open it or save it. A Source holds the fragment, the progress views, the ad layout, the
 * start URL and the mode stored by Open. Its inner OpenTask is an AsyncTask, kept through
 * SaveOpenTask so Cancel can stop it, whose helpers run inside the task's background work because
 * they call publishProgress. The helpers build HTTP clients and requests, download pages or files,
 * count down waits, ask the user through dialog fragments and start a viewer. Most helpers return
 * a Boolean: true when done, false when failed with the message in an error builder, and null when
 * the task or a dialog was cancelled.
 */
package com.obnodex.megastream.open;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnodex.ads.AdLayout;
import com.obnodex.misc.AlertDialogFragment;
import com.obnodex.misc.LifecycleActivity;
import com.obnodex.misc.OpenSaveDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public abstract class Source {
	
	/**
	 * Owner of the dialogs; dialog answers are read back through its OpenSaveDialogPath and
	 * AlertDialogClickedItem.
	 */
	private OpenFragment fragment;
	private TextView topTextView;
	private ProgressBar progressBar;
	private TextView bottomTextView;
	private AdLayout adLayout;
	private URL url;
	/**
	 * Set only by Open and read by OpenDirectLink, so Open must run before a task acts on a link.
	 */
	private OpenActivity.Mode openMode;
	private OpenTask openTask;
	
	/**
	 * Request codes handed to the dialog fragments so the fragment can tell which dialog answered.
	 */
	protected static final int DIALOG_ERROR = 11;
	protected static final int DIALOG_SAVE = 12;
	protected static final int DIALOG_SELECT_FILE_TYPE = 13;
	protected static final int DIALOG_SELECT_APPLICATION = 14;
	
	/**
	 * One update for the three progress views; a null message or a progress of -1 leaves that view
	 * unchanged.
	 */
	protected class Progress {
		
		private String topMessage;
		private int progress;
		private String bottomMessage;
		
		public Progress(int progress) {
			this(null, progress, null);
		}
		
		/**
		 * Text-only update: the -1 keeps the bar where it is, so texts can change without moving
		 * the bar.
		 */
		public Progress(String topMessage, String bottomMessage) {
			this(topMessage, -1, bottomMessage);
		}
		
		public Progress(String topMessage, int progress, String bottomMessage) {
			this.topMessage = topMessage;
			this.progress = progress;
			this.bottomMessage = bottomMessage;
		}
		
		public String GetTopMessage() {
			return topMessage;
		}
		
		public int GetProgress() {
			return progress;
		}
		
		public String GetBottomMessage() {
			return bottomMessage;
		}
	}
	
	/**
	 * Subclasses supply doInBackground, which takes the start URL and chains the helpers below;
	 * the Boolean it returns reaches onPostExecute.
	 */
	protected abstract class OpenTask extends AsyncTask<URL, Progress, Boolean> {
		
		@Override
		protected void onProgressUpdate(Progress... values) {
			// Only the first value is read, since every publishProgress call in this class passes
			// exactly one Progress.
			if (values[0].GetTopMessage() != null) {
				topTextView.setText(values[0].GetTopMessage());
			}
			
			if (values[0].GetProgress() != -1) {
				progressBar.setProgress(values[0].GetProgress());
			}
			
			if (values[0].GetBottomMessage() != null) {
				bottomTextView.setText(values[0].GetBottomMessage());
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Only a true result closes the activity; false or null leaves it open, for instance
			// so an error or completion dialog stays visible.
			if (Boolean.TRUE.equals(result)) {
				fragment.GetActivity().finish();
			}
		}
		
		protected DefaultHttpClient CreateHttpClient() {
			return CreateHttpClient(true);
		}
		
		/**
		 * Every client gets UTF-8 as the content charset, a fixed browser user-agent and 30 second
		 * connect and read timeouts.
		 */
		protected DefaultHttpClient CreateHttpClient(boolean verifyCertificate) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			httpParams.setParameter("http.protocol.content-charset", "UTF-8");
			httpParams.setParameter("http.useragent", "Mozilla/5.0 (X11; Linux i686; rv:2.0) Gecko/20100101 Firefox/4.0");
			// A timeout surfaces as SocketTimeoutException, which both download methods turn into
			// their own timeout message.
			httpParams.setIntParameter("http.connection.timeout", 30000);
			httpParams.setIntParameter("http.socket.timeout", 30000);
			
			// With verification off, https on port 443 is re-registered with the factory below; if
			// building it fails, the error is only logged and the client keeps its default https
			// scheme.
			if (!verifyCertificate) {
				try {
					// No trust managers of its own: the SSL context checks servers against the device's trusted certificates.
					SSLSocketFactory sslSocketFactory = new SSLSocketFactory((java.security.KeyStore)null) {
						
						@Override
						public final Socket createSocket() throws IOException {
							try {
					            SSLContext sslContext = SSLContext.getInstance("TLS");
					            sslContext.init(null, null, new SecureRandom());
					            return sslContext.getSocketFactory().createSocket();
					        } catch (NoSuchAlgorithmException e) {
					        	return null;
					        } catch (KeyManagementException e) {
					        	return null;
					        }
						}
						
						@Override
				        public final Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
				            try {
				                SSLContext sslContext = SSLContext.getInstance("TLS");
				                sslContext.init(null, null, new SecureRandom());
				                Socket sslSocket = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
				                // Sockets layered over an existing connection are checked against
				                // the requested host before use; verify throws an IOException on a
				                // mismatch, which the download methods report as a connection
				                // error.
				                getHostnameVerifier().verify(host, (SSLSocket)sslSocket);
				                return sslSocket;
				            } catch (NoSuchAlgorithmException e) {
				            	return null;
				            } catch (KeyManagementException e) {
				            	return null;
				        	}
				        }
					};
					sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
				} catch (KeyManagementException e) {
					Log.e("Mega Stream", "Creation of an SSL socket factory failed.", e);
				} catch (KeyStoreException e) {
					Log.e("Mega Stream", "Creation of an SSL socket factory failed.", e);
				} catch (NoSuchAlgorithmException e) {
					Log.e("Mega Stream", "Creation of an SSL socket factory failed.", e);
				} catch (UnrecoverableKeyException e) {
					Log.e("Mega Stream", "Creation of an SSL socket factory failed.", e);
				}
			}
			
			return httpClient;
		}
		
		protected HttpGet CreateGetRequest(String url) {
			return CreateGetRequest(url, true);
		}
		
		/**
		 * With forceRedirect the client follows redirects itself, accepting relative and repeated
		 * Location targets; without it, 3xx answers come back to the caller so DownloadPage or
		 * DownloadFile can hand the Location out through redirect.
		 */
		protected HttpGet CreateGetRequest(String url, boolean forceRedirect) {
			try {
				HttpGet httpGet = new HttpGet(url);
				HttpParams httpGetParams = httpGet.getParams();
				if (forceRedirect) {
					httpGetParams.setBooleanParameter("http.protocol.handle-redirects", true);
					httpGetParams.setBooleanParameter("http.protocol.reject-relative-redirect", false);
					httpGetParams.setBooleanParameter("http.protocol.allow-circular-redirects", true);
				}
				else {
					httpGetParams.setBooleanParameter("http.protocol.handle-redirects", false);
				}
				return httpGet;
			}
			catch (IllegalArgumentException e) {
				// A malformed URL makes the request constructor throw IllegalArgumentException, so
				// callers get null and must check for it.
				return null;
			}
		}
		
		protected HttpPost CreatePostRequest(String url, String[] postData) {
			return CreatePostRequest(url, postData, true);
		}
		
		/**
		 * postData alternates names and values, so {"user","bob","pw","x"} gives two pairs; it
		 * needs an even length, as an odd one reads past the end.
		 */
		protected HttpPost CreatePostRequest(String url, String[] postData, boolean forceRedirect) {
			try {
				HttpPost httpPost = new HttpPost(url);
				List<NameValuePair> postDataList = new ArrayList<NameValuePair>(postData.length);
				for (int i = 0; i < postData.length; i = i + 2) {
					postDataList.add(new BasicNameValuePair(postData[i], postData[i + 1]));
				}
				httpPost.setEntity(new UrlEncodedFormEntity(postDataList, HTTP.UTF_8));
				HttpParams httpPostParams = httpPost.getParams();
				if (forceRedirect) {
					httpPostParams.setBooleanParameter("http.protocol.allow-circular-redirects", true);
					httpPostParams.setBooleanParameter("http.protocol.handle-redirects", true);
					httpPostParams.setBooleanParameter("http.protocol.reject-relative-redirect", false);
				}
				else {
					httpPostParams.setBooleanParameter("http.protocol.handle-redirects", false);
				}
				return httpPost;
			}
			catch (IllegalArgumentException e) {
				return null;
			}
			catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		
		protected void AddCookie(HttpUriRequest httpUriRequest, String cookie) {
		}
		
		/**
		 * Same as the full overload, with any redirect target discarded.
		 */
		protected Boolean DownloadPage(DefaultHttpClient httpClient, HttpUriRequest httpUriRequest, int progressFrom, int progressTo, StringBuilder page, StringBuilder error) {
			return DownloadPage(httpClient, httpUriRequest, progressFrom, progressTo, page, new StringBuilder(), error);
		}
		
		protected Boolean DownloadPage(DefaultHttpClient httpClient, HttpUriRequest httpUriRequest, int progressFrom, int progressTo, StringBuilder page, StringBuilder redirect, StringBuilder error) {
			// The builders are cleared first, so a caller can reuse one set of builders across
			// calls.
			page.setLength(0);
			redirect.setLength(0);
			error.setLength(0);
			
			float currentProgressF = progressFrom;
			// The range is cut into 15 steps: three fixed steps around connecting, then up to 12
			// steps when the length is unknown. With 0 to 300 each step is 20.
			float progressStep = (progressTo - progressFrom) / 15.0f;
			publishProgress(new Progress(Strings.ProgressDetails, (int)currentProgressF, " "));
			ByteArrayBuffer byteArrayBuffer;
			try {
				currentProgressF = currentProgressF + progressStep;
				publishProgress(new Progress((int)(currentProgressF + 0.5f)));
				HttpResponse response = httpClient.execute(httpUriRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				// These codes only appear when the client did not follow the redirect itself, for
				// example after a request built with forceRedirect false.
				if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					if (response.getEntity() != null) {
						response.getEntity().consumeContent(); // Releases the connection for the next request
					}
					Header[] locationHeaders = response.getHeaders("Location");
					if (locationHeaders.length == 0) {
						Log.e("Mega Stream", "Page download failed. Redirect contains no location header.");
						error.append(Strings.ErrorConnectRedirect);
						return false;
					}
					else {
						// Only the first Location header is used.
						for (Header locationHeader : locationHeaders) {
							redirect.append(locationHeader.getValue());
							break;
						}
						// A redirect counts as success with an empty page, so callers must look at
						// redirect before using page.
						return true;
					}
				}
				
				currentProgressF = currentProgressF + progressStep;
				publishProgress(new Progress((int)(currentProgressF + 0.5f)));
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					Log.e("Mega Stream", "Page download failed. No HTTP entity recevied.");
					error.append(Strings.ErrorConnectNoEntity);
					return false;
				}
				
				InputStream inputStream = httpEntity.getContent();
				long contentLength = httpEntity.getContentLength();
				byte[] buffer = new byte[2048];
				byteArrayBuffer = new ByteArrayBuffer(2048);
				// Counts the steps made when the length is unknown; capped at 12 so the bar never
				// passes progressTo.
				int fakeProgress = 0;
				int totalDownloaded = 0;
				
				currentProgressF = currentProgressF + progressStep;
				publishProgress(new Progress((int)(currentProgressF + 0.5f)));
				int numRead;
				while ((numRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
					// Checked once per chunk; a cancelled download returns null and sets no error.
					if (this.isCancelled()) {
						inputStream.close();
						return null;
					}

					byteArrayBuffer.append(buffer, 0, numRead);
					totalDownloaded = totalDownloaded + numRead;
					// Either the server sent no length (-1) or it sent more than it announced; the
					// share of the total can't be computed in either case.
					if (contentLength == -1 || totalDownloaded > contentLength) {
						if (contentLength == -1 && fakeProgress < 12) {
							currentProgressF = currentProgressF + progressStep;
							publishProgress(new Progress((int)(currentProgressF + 0.5f)));
							fakeProgress++;
						}
						// No progress update happens as there is no way to tell how much is left
					}
					else {
						// Spreads the rest of the range by the share received: with the bar at 60
						// of 0..300 and half the bytes in, 60 + 0.5 × 240 = 180.
						publishProgress(new Progress((int)(currentProgressF + (((float)(totalDownloaded) / contentLength) * (progressTo - currentProgressF)) + 0.5f)));
					}
				}
				inputStream.close();
				
				
				if (contentLength != -1 && totalDownloaded != contentLength) {
					Log.w("Mega Stream", "Total amount downloaded (" + totalDownloaded + " bytes) does not match reported content length (" + contentLength + " bytes).");
				}
				
				// Skips the final update when the bar already reached progressTo: after a complete
				// known length, or after all 12 steps of an unknown one.
				if (!((contentLength != -1 && totalDownloaded == contentLength) || contentLength == -1 && fakeProgress == 12)) {
					publishProgress(new Progress(progressTo));
				}
			}
			catch(SocketTimeoutException e) {
				Log.e("Mega Stream", "Page download failed.", e);
				error.append(Strings.ErrorConnectTimeout);
				return false;
			}
			catch(IOException e) {
				Log.e("Mega Stream", "Page download failed.", e);
				// SocketTimeoutException is itself an InterruptedIOException, so it must keep its
				// own catch above; otherwise timeouts would be reported as interruptions.
				if (e instanceof UnknownHostException) {
					error.append(Strings.ErrorConnectUnknownHost);
				}
				else if (e instanceof InterruptedIOException) {
					error.append(Strings.ErrorConnectInterrupted);
				}
				else {
					error.append(Strings.ErrorConnectIOError);
				}
				return false;
			}
			
			// The bytes are decoded with the platform's default charset.
			page.append(new String(byteArrayBuffer.toByteArray()));
			return true;
		}
		
		/**
		 * Returns the page, or null once the task is cancelled or an error is shown: the download's
		 * own, or Strings.ErrorNotAvailable when the page holds the site's notAvailable text.
		 */
		protected String GetPage(DefaultHttpClient httpClient, HttpUriRequest httpUriRequest, int progressFrom, int progressTo, StringBuilder redirect, String notAvailable) {
			StringBuilder page = new StringBuilder();
			StringBuilder error = new StringBuilder();
			Boolean result = DownloadPage(httpClient, httpUriRequest, progressFrom, progressTo, page, redirect, error);
			// A successful page that contains the notAvailable text is turned into a failure; a
			// null notAvailable skips this check.
			if (result != null && result && notAvailable != null && page.indexOf(notAvailable) != -1) {
				result = false;
				error.append(Strings.ErrorNotAvailable);
			}
			if (result != null && !result) {
				ShowErrorDialog(error.toString());
			}
			return (result != null && result) ? page.toString() : null;
		}
		
		/**
		 * Acts on a file's direct link after waiting sleep seconds: STREAM_OPEN hands the link to a
		 * player, DOWNLOAD_OPEN downloads the file into the external cache folder and hands it to a
		 * player, DOWNLOAD_SAVE downloads it where the user picks. Errors are shown; a null result
		 * means the task was cancelled or a dialog was cancelled.
		 */
		protected Boolean OpenDirectLink(DefaultHttpClient httpClient, String link, String filename, int sleep, int progressFrom) {
			StringBuilder error = new StringBuilder();
			// Without the pro flag the wait is raised to at least NON_PRO_MINIMUM_WAIT seconds.
			if (!OpenActivity.PRO_VERSION && sleep < OpenActivity.NON_PRO_MINIMUM_WAIT) {
				sleep = OpenActivity.NON_PRO_MINIMUM_WAIT;
			}
			// Streaming gives the whole range up to 1000 to the wait; otherwise the wait takes the
			// first half of what is left and the download takes the rest. From 400, the wait runs
			// 400..700 and the download 700..1000.
			int progressTo = (openMode == OpenActivity.Mode.STREAM_OPEN) ? 1000 : (progressFrom + 1000) / 2;
			Boolean result = Wait(sleep, progressFrom, progressTo, error);
			File file = null;
			if (result != null && openMode != OpenActivity.Mode.STREAM_OPEN) {
				// DOWNLOAD_OPEN writes into the app's external cache folder under the given
				// filename; DOWNLOAD_SAVE asks the user for a path.
				file = (openMode == OpenActivity.Mode.DOWNLOAD_SAVE) ? ShowSaveDialog(filename) : new File(fragment.GetActivity().getExternalCacheDir(), filename);
				// A null file means the save dialog was cancelled, which ends the method with null
				// and no error dialog.
				result = (file == null) ? null : DownloadFile(httpClient, CreateGetRequest(link), file, progressTo, 1000, error);
			}
			// A finished save shows its completion message through the error dialog and returns
			// false, so the activity is not finished under it.
			if (result != null && result && openMode == OpenActivity.Mode.DOWNLOAD_SAVE) {
				ShowErrorDialog(Strings.DialogComplete);
				return false;
			}
			if (result != null && result) {
				Intent intent = CreateIntent((file == null) ? Uri.parse(link) : Uri.fromFile(file), filename);
				// A null intent means the file type dialog was cancelled; an intent no app can
				// handle fails with CanOpenIntent's message.
				result = (intent == null) ? null : (CanOpenIntent(intent, error) ? OpenIntent(intent, error) : Boolean.FALSE);
			}
			if (result != null && !result) {
				ShowErrorDialog(error.toString());
			}
			return result;
		}
		
		protected String GetFilenameFromLink(String link) {
			int location;
			if ((location = link.lastIndexOf('?')) != -1) {
				link = link.substring(0, location);
			}
			if ((location = link.lastIndexOf('/') + 1) != 0 && location < link.length()) {
				return link.substring(location);
			}
			else {
				return null;
			}
		}
		
		protected File ShowSaveDialog(String defaultName) {
			if (isCancelled() || fragment.GetActivity().isFinishing()) {
				return null;
			}
			// Fragment transactions fail once the activity's state is saved, so the dialog waits
			// until the state is restored; a failed wait gives up with null.
			while (((LifecycleActivity)fragment.GetActivity()).IsStateSaved()) {
				if (!((LifecycleActivity)fragment.GetActivity()).WaitForStateRestore()) {
					return null;
				}
			}
			
			OpenSaveDialogFragment openSaveDialogFragment = OpenSaveDialogFragment.newInstance(fragment, DIALOG_SAVE, OpenSaveDialogFragment.Mode.SAVE, defaultName);
			openSaveDialogFragment.show(fragment.getFragmentManager(), "Save");
			// OpenDirectLink treats a null answer as a cancelled dialog.
			return fragment.OpenSaveDialogPath.Get();
		}
		
		/**
		 * Uses the last path segment as the filename; a path ending in "/" passes null, which
		 * leads to the file type dialog.
		 */
		protected Intent CreateIntent(Uri uri) {
			String filename = uri.getPath();
			if (filename != null) {
				int location;
				if ((location = filename.lastIndexOf('/') + 1) != 0 && location < filename.length()) {
					filename = filename.substring(location);
				}
				else {
					filename = null;
				}
			}
			return CreateIntent(uri, filename);
		}
		
		protected Intent CreateIntent(Uri uri, String filename) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			String type = null;
			
			int location;
			// The extension is lower-cased, so "Clip.AVI" maps to "video/avi" without a
			// MimeTypeMap lookup.
			if (filename != null && (location = filename.lastIndexOf('.') + 1) != 0 && location < filename.length()) {
				String extension = filename.substring(location).toLowerCase();
				if (extension.equals("avi")) {
					type = "video/avi";
				}
				else {
					type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				}
				if (type == null) { // Fallback for extensions MimeTypeMap has no type for
					if (extension.equals("flv")) {
						type = "video/x-flv";
					}
					else if (extension.equals("rmvb")) {
						type = "video/x-rmvb";
					}
				}
			}
			
			// When no type can be derived, the user picks a broad type, and apps that accept any
			// type of that family can offer to open it.
			if (type == null) { // Default behaviour if MimeTypeMap can't fill in the type for the Intent
				String[] fileTypes = {"Video", "Audio", "Image", "Document", "Other"};
				
				if (isCancelled() || fragment.GetActivity().isFinishing()) {
					return null;
				}
				while (((LifecycleActivity)fragment.GetActivity()).IsStateSaved()) {
					if (!((LifecycleActivity)fragment.GetActivity()).WaitForStateRestore()) {
						return null;
					}
				}
				
				AlertDialogFragment.CreateAndShow(fragment, DIALOG_SELECT_FILE_TYPE, Strings.DialogSelectFileType, fileTypes);
				Integer whichFileType = fragment.AlertDialogClickedItem.Get();
				if (whichFileType == null) {
					return null;
				}
				else {
					// The chosen index follows the order of fileTypes; "Other" leaves the type
					// null, so the intent carries only the URI.
					switch (whichFileType) {
						case 0:
							// Video
							type = "video/example";
							break;
						case 1:
							// Audio
							type = "audio/example";
							break;
						case 2:
							// Image
							type = "image/example";
							break;
						case 3:
							// Document
							type = "text/example";
							break;
						case 4:
							// Other
							break;
					}
				}
			}
			
			intent.setDataAndType(uri, type);
			
			return intent;
		}
		
		protected Boolean CanOpenIntent(Intent intent, StringBuilder error) {
			error.setLength(0);
			
			// No caller and no specific intents are passed, so this only reports whether any
			// activity matches the intent.
			List<ResolveInfo> activitiesList = fragment.GetActivity().getPackageManager().queryIntentActivityOptions(null, null, intent, intent.getFlags());
			if (activitiesList.size() == 0) {
				error.append(Strings.ErrorNoApplication);
				return false;
			}
			else {
				return true;
			}
		}
		
		/**
		 * Counts down sleep seconds; negative values count as zero, and zero only moves the bar to
		 * progressTo.
		 */
		protected Boolean Wait(int sleep, int progressFrom, int progressTo, StringBuilder error) {
			error.setLength(0);
			
			if (sleep < 0) {
				sleep = 0;
			}
			
			if (sleep == 0) {
				publishProgress(new Progress(progressTo));
				return true;
			}
			else {
				// The ad layout is only shown and started for waits of at least 10 seconds, and on
				// the UI thread because it changes a view.
				if (sleep >= 10 && GetAdLayout() != null) {
					fragment.GetActivity().runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							AdLayout adLayout = GetAdLayout();
							if (adLayout.getVisibility() != View.VISIBLE) {
								adLayout.setVisibility(View.VISIBLE);
							}
							if (!adLayout.IsStarted()) {
								adLayout.Start();
							}
						}
					});
				}
				
				float currentProgressF = progressFrom;
				// The range is cut into sleep + 1 steps: sleep 5 over 0..500 gives six steps of
				// about 83, ending at 500.
				float progressStep = (float)(progressTo - progressFrom) / (sleep + 1);
				publishProgress(new Progress(Strings.ProgressWaitTop, (int)currentProgressF, " "));
			
				// Runs sleep + 1 times, showing i from sleep down to 0, so the wait lasts one
				// second longer than sleep.
				for (int i = sleep; i >= 0; i--) {
					if (this.isCancelled()) {
						return null;
					}
					
					currentProgressF = currentProgressF + progressStep;
					publishProgress(new Progress(null, (int)(currentProgressF + 0.5f), String.format(Strings.ProgressWaitBottom, i)));
					SystemClock.sleep(1000);
				}
				
				return true;
			}
		}
		
		protected Boolean DownloadFile(DefaultHttpClient httpClient, HttpUriRequest httpUriRequest, File savePath, int progressFrom, int progressTo, StringBuilder error) {
			return DownloadFile(httpClient, httpUriRequest, savePath, progressFrom, progressTo, new StringBuilder(), error);
		}
		
		/**
		 * Like DownloadPage, but streams into savePath and reports sizes; true with a non-empty
		 * redirect means no file was written.
		 */
		protected Boolean DownloadFile(DefaultHttpClient httpClient, HttpUriRequest httpUriRequest, File savePath, int progressFrom, int progressTo, StringBuilder redirect, StringBuilder error) {
			redirect.setLength(0);
			error.setLength(0);
			
			float currentProgressF = progressFrom;
			// 100 steps: three fixed ones around connecting and up to 97 more when the length is
			// unknown.
			float progressStep = (progressTo - progressFrom) / 100.0f;
			publishProgress(new Progress(Strings.ProgressDownloadTop, (int)currentProgressF, " "));
			FileOutputStream fileOutputStream = null;
			try {
				currentProgressF = currentProgressF + progressStep;
				publishProgress(new Progress((int)(currentProgressF + 0.5f)));
				HttpResponse response = httpClient.execute(httpUriRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_TEMPORARY_REDIRECT || statusCode == HttpStatus.SC_SEE_OTHER || statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					// On a redirect the bar jumps to progressTo, since this download will not
					// continue.
					publishProgress(new Progress(progressTo));
					Header[] locationHeaders = response.getHeaders("Location");
					if (locationHeaders.length == 0) {
						Log.e("Mega Stream", "File download failed. Redirect contains no location header.");
						error.append(Strings.ErrorConnectRedirect);
						return false;
					}
					else {
						for (Header locationHeader : locationHeaders) {
							redirect.append(locationHeader.getValue());
							break;
						}
						return true;
					}
				}
				
				// Any status outside 200..299 is reported as the file not being available.
				if (statusCode / 100 != 2) {
					Log.e("Mega Stream", "File download failed. Server answered with status " + statusCode + ".");
					error.append(Strings.ErrorNotAvailable);
					return false;
				}
				
				currentProgressF = currentProgressF + progressStep;
				publishProgress(new Progress((int)(currentProgressF + 0.5f)));
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity == null) {
					Log.e("Mega Stream", "File download failed. No HTTP entity recevied.");
					error.append(Strings.ErrorConnectNoEntity);
					return false;
				}
				
				InputStream inputStream = httpEntity.getContent();
				long contentLength = httpEntity.getContentLength();
				Log.d("Mega Stream", "File Size: " + contentLength + " bytes");
				StatFs statFs = new StatFs(savePath.getParent());
				Log.d("Mega Stream", "Free Space: " + (long)statFs.getAvailableBlocks() * statFs.getBlockSize() + " bytes");
				// Fails only when free space is below the length and overwriting the old file
				// would not free enough: 40 MB free, 100 MB to get and an existing 70 MB file
				// passes, since 110 MB is more than 100 MB. A length of -1 never fails here.
				if ((long)statFs.getAvailableBlocks() * statFs.getBlockSize() < contentLength &&
				       (!savePath.exists() || (long)statFs.getAvailableBlocks() * statFs.getBlockSize() + savePath.length() <= contentLength)) {
					Log.e("Mega Stream", "File download failed. Not enough free space.");
					error.append(Strings.ErrorDownloadFreeSpace);
					return false;
				}
				
				try {
					// Opening the stream truncates any existing file at savePath.
					fileOutputStream = new FileOutputStream(savePath);
				} catch (FileNotFoundException e) {
					Log.e("Mega Stream", "File download failed. Unable to open file for writing.", e);
					error.append(Strings.ErrorDownloadWriting);
					return false;
				}
				
				byte[] buffer = new byte[50 * 1024];
				long totalDownloaded = 0;
				int fakeProgress = 0;
				int outputDivisor;
				int outputDivisorInt;
				String outputSizeUnit;
				
				currentProgressF = currentProgressF + progressStep;
				publishProgress(new Progress((int)(currentProgressF + 0.5f)));
				int numRead;
				while ((numRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
					// A cancelled download leaves the partial file in place and returns null
					// without an error.
					if (this.isCancelled()) {
						fileOutputStream.close();
						inputStream.close();
						return null;
					}
					else {
						fileOutputStream.write(buffer, 0, numRead);
						totalDownloaded = totalDownloaded + numRead;
						// Sizes use decimal units: 2,500,000 bytes show as 2.5 MB and 500,000
						// bytes as 500 kB.
						if (totalDownloaded < 1000 * 1000) {
							outputDivisor = 1000;
							outputSizeUnit = "kB";
						}
						else {
							outputDivisor = 1000 * 1000;
							outputSizeUnit = "MB";
						}
						// The total's unit is picked once from contentLength, separately from the
						// unit of the running count.
						if (contentLength < 1000 * 1000) {
							outputDivisorInt = 1000;
						}
						else {
							outputDivisorInt = 1000 * 1000;
						}
						if (contentLength == -1 || totalDownloaded > contentLength) {
							if (contentLength == -1 && fakeProgress < 97) {
								currentProgressF = currentProgressF + progressStep;
								publishProgress(new Progress(null, (int)(currentProgressF + 0.5f), String.format(Strings.ProgressDownloadBottomUnknownFileSize, (float)totalDownloaded / outputDivisor, outputSizeUnit)));
								fakeProgress++;
							}
							// No progress update happens as there is no way to tell how much is left
						}
						else {
							// Same share formula as DownloadPage, with the bottom text showing
							// received and total sizes.
							publishProgress(new Progress(null, (int)(currentProgressF + (((float)(totalDownloaded) / contentLength) * (progressTo - currentProgressF)) + 0.5f),
							                             String.format(Strings.ProgressDownloadBottom, (float)totalDownloaded / outputDivisor, outputSizeUnit, (float)contentLength / outputDivisorInt, (outputDivisorInt == 1000) ? "kB" : "MB")));
						}
					}
				}
				fileOutputStream.close();
				inputStream.close();
				
				
				if (contentLength != -1 && totalDownloaded != contentLength) {
					Log.w("Mega Stream", "Total amount downloaded (" + totalDownloaded + " bytes) does not match reported content length (" + contentLength + " bytes).");
				}
				
				if (!((contentLength != -1 && totalDownloaded == contentLength) || contentLength == -1 && fakeProgress == 97)) {
					publishProgress(new Progress(progressTo));
				}
			}
			catch(SocketTimeoutException e) {
				Log.e("Mega Stream", "File download failed.", e);
				error.append(Strings.ErrorDownloadTimeout);
				return false;
			}
			catch(IOException e) {
				Log.e("Mega Stream", "File download failed.", e);
				if (e instanceof UnknownHostException) {
					error.append(Strings.ErrorDownloadUnknownHost);
				}
				else if (e instanceof InterruptedIOException) {
					error.append(Strings.ErrorDownloadInterrupted);
				}
				else {
					error.append(Strings.ErrorDownloadIOError);
				}
				return false;
			}
			finally {
				// Closes the file after any failure inside the try; a second close after the
				// normal path has no effect on a file stream.
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {}
				}
			}
			
			return true;
		}
		
		/**
		 * Shuts down the client's connections; the client can't run requests afterwards.
		 */
		protected void DestroyHttpClient(DefaultHttpClient httpClient) {
			httpClient.getConnectionManager().shutdown();
		}
		
		/**
		 * By default (SelectApplication true) the user picks the app from a dialog and the intent
		 * is pinned to that component; otherwise the system resolves it.
		 */
		protected Boolean OpenIntent(Intent intent, StringBuilder error) {
			error.setLength(0);
			if (PreferenceManager.getDefaultSharedPreferences(fragment.GetActivity()).getBoolean("SelectApplication", true)) {
				List<ResolveInfo> activitiesList = fragment.GetActivity().getPackageManager().queryIntentActivityOptions(null, null, intent, intent.getFlags());
				
				if (PreferenceManager.getDefaultSharedPreferences(fragment.GetActivity()).getBoolean("ExcludeBrowser", true)) {
					int numActivities = activitiesList.size();
					for (int i = 0; i < numActivities; i++) {
						// By default (ExcludeBrowser true) the platform's stock browser activity
						// is dropped from the choices; only the first match is removed, and the
						// loop stops right after removing it.
						if (activitiesList.get(i).activityInfo.packageName.equals("com.android.browser") && activitiesList.get(i).activityInfo.name.equals("com.android.browser.BrowserActivity")) {
							activitiesList.remove(i);
							break;
						}
					}
				}
				
				if (isCancelled() || fragment.GetActivity().isFinishing()) {
					return null;
				}
				while (((LifecycleActivity)fragment.GetActivity()).IsStateSaved()) {
					if (!((LifecycleActivity)fragment.GetActivity()).WaitForStateRestore()) {
						return null;
					}
				}
				
				AlertDialogFragment.CreateAndShow(fragment, DIALOG_SELECT_APPLICATION, Strings.DialogSelectApplication, activitiesList);
				Integer whichActivity = fragment.AlertDialogClickedItem.Get();
				if (whichActivity == null) {
					return null;
				}
				else {
					// The answer indexes the filtered list passed to the dialog, so that list must
					// not change between showing it and reading the answer.
					intent.setComponent(new ComponentName(activitiesList.get(whichActivity).activityInfo.packageName, activitiesList.get(whichActivity).activityInfo.name));
					try {
						fragment.startActivity(intent);
					}
					catch (ActivityNotFoundException ex) {
						Log.e("Mega Stream", "Starting activity failed.", ex);
						error.append(Strings.ErrorOpenFailure);
						return false;
					}
				}
			}
			else {
				try {
					fragment.startActivity(intent);
				}
				catch (ActivityNotFoundException ex) {
					Log.e("Mega Stream", "Starting activity failed.", ex);
					error.append(Strings.ErrorOpenFailure);
					return false;
				}
			}
			
			return true;
		}
		
		/**
		 * Joins name and value pairs as form data: {"a","1","b","x y"} gives "a=1&b=x+y". It needs
		 * at least one pair and an even length.
		 */
		protected String URLEncodeData(String[] data) {
			String encodedData = null;
			
			try {
				encodedData = URLEncoder.encode(data[0], "UTF-8") + "=" + URLEncoder.encode(data[1], "UTF-8");
				for (int i = 2; i < data.length; i = i + 2) {
					encodedData = encodedData + "&" + URLEncoder.encode(data[i], "UTF-8") + "=" + URLEncoder.encode(data[i + 1], "UTF-8");
				}
			} catch (UnsupportedEncodingException ex) {
				return null;
			}
			
			return encodedData;
		}
		
		/**
		 * Returns group 1 of the first match, or null when nothing matches; the regex must have at
		 * least one group.
		 */
		protected String GetGroup(String regex, String input) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(input);
			if (!matcher.find()) {
				return null;
			}
			else {
				return matcher.group(1);
			}
		}
		
		/**
		 * Returns groups 1..n of the first match, without group 0; a group that took no part in
		 * the match gives a null entry.
		 */
		protected String[] GetGroups(String regex, String input) {
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(input);
			if (!matcher.find()) {
				return null;
			}
			else {
				String[] groups = new String[matcher.groupCount()];
				for (int i = 0; i < groups.length; i++) {
					groups[i] = matcher.group(i + 1);
				}
				return groups;
			}
		}
		
		/**
		 * Shows a long, centred toast on the UI thread; nothing is shown once the task is
		 * cancelled or the activity is finishing.
		 */
		protected void ShowWarningToast(final String message) {
			if (isCancelled() || fragment.GetActivity().isFinishing()) {
				return;
			}
			
			fragment.GetActivity().runOnUiThread(new Runnable() {
			    public void run() {
			    	final Toast toast = Toast.makeText(fragment.GetActivity(), message, Toast.LENGTH_LONG);
			    	toast.setGravity(Gravity.CENTER, 0, 0);
			    	toast.show();
			    }
			});
		}
		
		/**
		 * Nothing is shown after cancellation or while finishing, so an IOException caused by
		 * cancelling gives no error dialog; otherwise it waits out a saved state like the other
		 * dialogs.
		 */
		protected void ShowErrorDialog(String error) {
			if (isCancelled() || fragment.GetActivity().isFinishing()) {
				return;
			}
			while (((LifecycleActivity)fragment.GetActivity()).IsStateSaved()) {
				if (!((LifecycleActivity)fragment.GetActivity()).WaitForStateRestore()) {
					return;
				}
			}
			AlertDialogFragment.CreateAndShow(fragment, DIALOG_ERROR, error);
		}
	}
	
	/**
	 * openMode and openTask stay null until Open and SaveOpenTask are called.
	 */
	public Source(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		this.fragment = fragment;
		this.topTextView = topTextView;
		this.progressBar = progressBar;
		this.bottomTextView = bottomTextView;
		this.adLayout = adLayout;
		this.url = url;
	}
	
	protected OpenFragment GetFragment() {
		return fragment;
	}
	
	/**
	 * The view setters and getters are synchronized so the views can be replaced while the task
	 * reads them through the getters, as the Wait runnable does with GetAdLayout.
	 */
	public synchronized void UpdateTopTextView(TextView topTextView) {
		this.topTextView = topTextView;
	}
	
	protected synchronized TextView GetTopTextView() {
		return topTextView;
	}
	
	public synchronized void UpdateProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	protected synchronized ProgressBar GetProgressBar() {
		return progressBar;
	}
	
	public synchronized void UpdateBottomTextView(TextView bottomTextView) {
		this.bottomTextView = bottomTextView;
	}
	
	protected synchronized TextView GetBottomTextView() {
		return bottomTextView;
	}
	
	public synchronized void UpdateAdLayout(AdLayout adLayout) {
		this.adLayout = adLayout;
	}
	
	protected synchronized AdLayout GetAdLayout() {
		return adLayout;
	}
	
	protected URL GetURL() {
		return url;
	}
	
	protected OpenActivity.Mode GetOpenMode() {
		return openMode;
	}
	
	protected void SaveOpenTask(OpenTask openTask) {
		this.openTask = openTask;
	}
	
	protected OpenTask GetOpenTask() {
		return openTask;
	}
	
	/**
	 * Only stores the mode; OpenDirectLink later reads it to choose between streaming, opening a
	 * download and saving.
	 */
	public void Open(OpenActivity.Mode openMode) {
		this.openMode = openMode;
	}
	
	/**
	 * cancel(true) also interrupts the worker; the loops notice it through isCancelled at their
	 * next step and return null.
	 */
	public void Cancel() {
		if (openTask != null) {
			openTask.cancel(true);
		}
	}
}
