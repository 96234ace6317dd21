package com.obnodex.ads;

/**
 * Defines the keywords associated with this application.
 */
public class Keywords {
	/** The keywords for this application. */
	protected static final String KEYWORDS = "1channel, " +
												"2shared, " +
												"audio, " +
												"download, " +
												"downloading, " +
												"downloads, " +
												"film, " +
												"films, " +
												"ice, " +
												"icefilm, " +
												"icefilms, " +
												"listen, " +
												"listening, " +
												"locker, " +
												"mega, " +
												"megaupload, " +
												"megavideo, " +
												"mov, " +
												"nova, " +
												"novamov, " +
												"put, " +
												"putlocker, " +
												"rapid, " +
												"rapidshare, " +
												"share, " +
												"shared, " +
												"sock, " +
												"sockshare, " +
												"stream, " +
												"streaming, " +
												"upload, " +
												"uploads, " +
												"video, " +
												"videos, " +
												"watch, " +
												"watching";
}
