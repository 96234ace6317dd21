/*
 * Opens a 2shared link by scraping its file page once. The dlLink anchor gives the direct link and
 * the page title gives the file name, and the one client is destroyed in finally.
 */
package com.obnodex.megastream.open;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

public class TwoShared extends Source {
	
	private class TwoSharedOpenTask extends OpenTask {
		
		@Override
		protected Boolean doInBackground(URL... urls) {
			DefaultHttpClient httpClient = CreateHttpClient();
			try {
				String page = GetPage(httpClient, CreateGetRequest(urls[0].toString()), 0, 300, new StringBuilder(), "The file link that you requested is not valid.");
				if (page == null) {
					return false;
				}
				String link = GetGroup("<a id=\"dlLink\" href=\"([^\"]+)\"", page);
				// The group takes everything before " - 2shared</title>", so a title reading "a -
				// b.mp4 - 2shared" gives "a - b.mp4". The dot doesn't cross line breaks, so the
				// title must be on one line.
				String filename = GetGroup("<title>(.+) - 2shared</title>", page);
				if (link == null || filename == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				return OpenDirectLink(httpClient, link, filename, 0, 300);
			}
			finally {
				DestroyHttpClient(httpClient);
			}
		}
	}
	
	public TwoShared(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
	
	@Override
	public void Open(OpenActivity.Mode openMode) {
		super.Open(openMode);
		SaveOpenTask(new TwoSharedOpenTask());
		GetOpenTask().execute(GetURL());
	}
}
