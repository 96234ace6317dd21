/*
 * Turns a RapidShare file link into a direct link through the rsapi download call, without
 * scraping any page. The API host answers either with an ERROR: line, which is shown to the user,
 * or with a DL: line. That line gives the server, an auth token and a number passed on to
 * OpenDirectLink.
 */
package com.obnodex.megastream.open;

import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.impl.client.DefaultHttpClient;

public class RapidShare extends Source {
	
	private class RapidShareOpenTask extends OpenTask {
		
		@Override
		protected Boolean doInBackground(URL... urls) {
			List<String> segments = Uri.parse(urls[0].toString()).getPathSegments();
			// The path must be exactly three segments with files first, and anything else fails
			// before a client is created. For example, /files/123/a.zip gives fileId 123 and
			// filename a.zip.
			if (segments.size() != 3 || !segments.get(0).equals("files")) {
				ShowErrorDialog(Strings.ErrorParseFailure);
				return false;
			}
			String fileId = segments.get(1);
			String filename = segments.get(2);
			
			DefaultHttpClient httpClient = CreateHttpClient();
			try {
				// The same query is reused for the direct link below, with dlauth appended.
				String query = "/cgi-bin/rsapi.cgi?" + URLEncodeData(new String[] {"sub", "download", "fileid", fileId, "filename", filename});
				// The original link's port is kept. getPort gives -1 when none is set, and URL
				// takes -1 as the default port.
				String page = GetPage(httpClient, CreateGetRequest(new URL("http", "api.rapidshare.com", urls[0].getPort(), query).toString()), 0, 300, new StringBuilder(), null);
				if (page == null) {
					return false;
				}
				// ERROR: plus its space is seven characters, so substring(7) keeps only the
				// message.
				if (page.startsWith("ERROR: ")) {
					ShowErrorDialog(Strings.RapidShareError + page.substring(7).trim());
					return false;
				}
				// For DL:srv1,abc,30 the groups are srv1, abc and 30. The third group allows only
				// digits, so parseInt below gets no sign or letter.
				String[] details = GetGroups("DL:([^,]+),([^,]+),(\\d+)", page);
				if (details == null) {
					ShowErrorDialog(Strings.ErrorParseFailure);
					return false;
				}
				
				String link = new URL("http", details[0], urls[0].getPort(), query + "&" + URLEncodeData(new String[] {"dlauth", details[1]})).toString();
				return OpenDirectLink(httpClient, link, filename, Integer.parseInt(details[2]), 300);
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
	
	public RapidShare(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
	
	@Override
	public void Open(OpenActivity.Mode openMode) {
		super.Open(openMode);
		SaveOpenTask(new RapidShareOpenTask());
		GetOpenTask().execute(GetURL());
	}
}
