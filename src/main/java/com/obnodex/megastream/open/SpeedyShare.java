/*
 * Opens a SpeedyShare link with a single GET made with the extra false argument. It reads the
 * direct link from the builder passed to GetPage rather than from the page body. The client is
 * destroyed in finally, and the file name is the original link's, URL-decoded.
 */
package com.obnodex.megastream.open;

import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;

public class SpeedyShare extends Source {
	
	private class SpeedyShareOpenTask extends OpenTask {
		
		@Override
		protected Boolean doInBackground(URL... urls) {
			DefaultHttpClient httpClient = CreateHttpClient();
			try {
				StringBuilder link = new StringBuilder();
				String page = GetPage(httpClient, CreateGetRequest(urls[0].toString(), false), 0, 300, link, "File not found");
				if (page == null) {
					return false;
				}
				// A non-null page with an empty builder means no direct link came back, which
				// counts as a parse failure.
				if (link.length() == 0) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				return OpenDirectLink(httpClient, link.toString(), Uri.decode(GetFilenameFromLink(urls[0].toString())), 0, 300);
			}
			finally {
				DestroyHttpClient(httpClient);
			}
		}
	}
	
	public SpeedyShare(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
	
	@Override
	public void Open(OpenActivity.Mode openMode) {
		super.Open(openMode);
		SaveOpenTask(new SpeedyShareOpenTask());
		GetOpenTask().execute(GetURL());
	}
}
