/*
 * Turns a host link into a direct link by replaying two HTML forms on a background task, then
 * hands that link to OpenDirectLink. Open saves a fresh CountdownFormOpenTask and runs it on the
 * source's URL. The task uses one HTTP client for every request, and the finally block destroys
 * that client on every exit, including the early returns.
 */
package com.obnodex.megastream.open;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The free-download script that 180Upload, BillionUploads, Movreel, ShareBees, UploadOrb and VidHog
 * share: a first form, a countdown page with a second form, the wait, then the second form's
 * redirect to the file.
 */
public abstract class CountdownFormSource extends Source {
	
	private class CountdownFormOpenTask extends OpenTask {
		
		@Override
		protected Boolean doInBackground(URL... urls) {
			DefaultHttpClient httpClient = CreateHttpClient();
			String link = urls[0].toString();
			try {
				// Every request to these hosts passes the text "File Not Found" to GetPage. On a
				// null page this method shows no dialog of its own.
				String page = GetPage(httpClient, CreateGetRequest(link), 0, 100, new StringBuilder(), "File Not Found");
				if (page == null) {
					return false;
				}
				// All three hidden-field values are needed to rebuild the first form, so if any
				// one is missing the task shows a parse failure.
				String id = GetGroup("name=\"id\" value=\"([^\"]*)\"", page);
				String filename = GetGroup("name=\"fname\" value=\"([^\"]*)\"", page);
				String methodFree = GetGroup("name=\"method_free\" value=\"([^\"]*)\"", page);
				if (id == null || filename == null || methodFree == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				
				// The first form is posted back to the same link with op download1, empty
				// usr_login and referer, and the three values scraped from the page.
				page = GetPage(httpClient, CreatePostRequest(link, new String[] {"op", "download1", "usr_login", "", "id", id, "fname", filename, "referer", "", "method_free", methodFree}), 100, 200, new StringBuilder(), "File Not Found");
				if (page == null) {
					return false;
				}
				// The countdown span holds only digits, so parseInt below sees no sign or letter.
				// The rand value is needed by the second form.
				String seconds = GetGroup("<span id=\"cd\">(\\d+)</span>", page);
				String rand = GetGroup("name=\"rand\" value=\"([^\"]*)\"", page);
				if (seconds == null || rand == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				
				StringBuilder error = new StringBuilder();
				// Only a null result from Wait is checked, and it is passed back as null rather
				// than false. Any other result goes on to the second form.
				Boolean result = Wait(Integer.parseInt(seconds), 200, 400, error);
				if (result == null) {
					return null;
				}
				
				// The extra false argument is used here, and directLink is read after the call. A
				// non-null page with an empty builder therefore means no link came back.
				StringBuilder directLink = new StringBuilder();
				page = GetPage(httpClient, CreatePostRequest(link, new String[] {"op", "download2", "id", id, "rand", rand, "referer", "", "method_free", methodFree, "method_premium", "", "down_direct", "1"}, false), 400, 500, directLink, "File Not Found");
				if (page == null) {
					return false;
				}
				if (directLink.length() == 0) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				// The name scraped from the first page's fname field names the download.
				return OpenDirectLink(httpClient, directLink.toString(), filename, 0, 500);
			}
			finally {
				DestroyHttpClient(httpClient);
			}
		}
	}
	
	public CountdownFormSource(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
	
	@Override
	public void Open(OpenActivity.Mode openMode) {
		super.Open(openMode);
		// The task is saved before it runs, so GetOpenTask returns the one just created.
		SaveOpenTask(new CountdownFormOpenTask());
		GetOpenTask().execute(GetURL());
	}
}
