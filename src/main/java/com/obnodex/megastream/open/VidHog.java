/*
 * Leaves all work to CountdownFormSource's form-and-wait flow; its constructor just forwards the
 * views, ad layout and link.
 */
package com.obnodex.megastream.open;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;

import java.net.URL;

public class VidHog extends CountdownFormSource {
	
	public VidHog(OpenFragment fragment, TextView topTextView, ProgressBar progressBar, TextView bottomTextView, AdLayout adLayout, URL url) {
		super(fragment, topTextView, progressBar, bottomTextView, adLayout, url);
	}
}
