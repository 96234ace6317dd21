/*
 * Resolves a Novamov link in two GET requests. The file page yields the flashvars file and
 * filekey, and the player API on the same host answers with a url= parameter that becomes the
 * direct link. One HTTP client serves both requests and is destroyed in finally. A malformed API
 * URL ends in the parse-failure dialog.
 */
package com.obnodex.megastream.open;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

public class Novamov extends Source {
	
	private class NovamovOpenTask extends OpenTask {
		
		@Override
		protected Boolean doInBackground(URL... urls) {
			DefaultHttpClient httpClient = CreateHttpClient();
			try {
				String page = GetPage(httpClient, CreateGetRequest(urls[0].toString()), 0, 150, new StringBuilder(), "This file no longer exists on our servers.");
				if (page == null) {
					return false;
				}
				// The API query needs both flashvars values, so if either is missing the task
				// shows a parse failure.
				String filename = GetGroup("flashvars\\.file=\"([^\"]+)\";", page);
				String key = GetGroup("flashvars\\.filekey=\"([^\"]+)\";", page);
				if (filename == null || key == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				
				// The API path is resolved against the original URL, so it keeps that link's
				// scheme, host and port. error_msg= is the page text passed for this request.
				page = GetPage(httpClient, CreateGetRequest(new URL(urls[0], "/api/player.api.php?" + URLEncodeData(new String[] {"key", key, "file", filename})).toString()), 150, 300, new StringBuilder(), "error_msg=");
				if (page == null) {
					return false;
				}
				String link = GetGroup("url=([^&]+)", page);
				if (link == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				return OpenDirectLink(httpClient, link, filename, 0, 300);
			}
			catch (MalformedURLException e) {
				ShowErrorDialog(Strings.ErrorParseFailure);
				return false;
			}
			finally {
				DestroyHttpClient(httpClient);
			}
		}
	}
	
	public Novamov(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
	
	@Override
	public void Open(OpenActivity.Mode openMode) {
		super.Open(openMode);
		SaveOpenTask(new NovamovOpenTask());
		GetOpenTask().execute(GetURL());
	}
}
