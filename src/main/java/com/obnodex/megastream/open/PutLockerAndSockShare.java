/*
 * Resolves a link in three requests. It reads the hash and confirm values from the file page and
 * posts them back to the same link. It then fetches the playlist path found in the reply and takes
 * the playlist's media:content url as the direct link. All requests share one client, which is
 * destroyed in finally.
 */
package com.obnodex.megastream.open;

import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

public class PutLockerAndSockShare extends Source {
	
	private class PutLockerAndSockShareOpenTask extends OpenTask {
		
		@Override
		protected Boolean doInBackground(URL... urls) {
			DefaultHttpClient httpClient = CreateHttpClient();
			String link = urls[0].toString();
			try {
				String page = GetPage(httpClient, CreateGetRequest(link), 0, 100, new StringBuilder(), "This file doesn't exist, or has been removed.");
				if (page == null) {
					return false;
				}
				// Both values are needed to repeat the confirmation post. Each regex matches only
				// the exact attribute order shown.
				String hash = GetGroup("<input type=\"hidden\" value=\"([^\"]+)\" name=\"hash\">", page);
				String confirm = GetGroup("<input name=\"confirm\" type=\"submit\" value=\"([^\"]+)\">", page);
				if (hash == null || confirm == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				
				page = GetPage(httpClient, CreatePostRequest(link, new String[] {"hash", hash, "confirm", confirm}), 100, 200, new StringBuilder(), "This file doesn't exist, or has been removed.");
				if (page == null) {
					return false;
				}
				// The playlist value is single-quoted in the page and may be relative, because it
				// is resolved against the original URL below.
				String playlist = GetGroup("playlist: '([^']+)'", page);
				if (playlist == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				
				// No page text is passed for the playlist request.
				page = GetPage(httpClient, CreateGetRequest(new URL(urls[0], playlist).toString()), 200, 300, new StringBuilder(), null);
				if (page == null) {
					return false;
				}
				String directLink = GetGroup("<media:content url=\"([^\"]+)\"", page);
				if (directLink == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				// The file name comes from the original link, not from any page. Uri.decode turns
				// escapes such as %20 in it back into characters.
				return OpenDirectLink(httpClient, directLink, Uri.decode(GetFilenameFromLink(link)), 0, 300);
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
	
	public PutLockerAndSockShare(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
	
	@Override
	public void Open(OpenActivity.Mode openMode) {
		super.Open(openMode);
		SaveOpenTask(new PutLockerAndSockShareOpenTask());
		GetOpenTask().execute(GetURL());
	}
}
