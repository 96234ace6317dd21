/*
 * Holds the fixed English text for the open screen: window titles for each mode, dialog titles,
 * progress messages and error messages. The constants are protected static, so they can be used
 * from this package and from subclasses. Several entries are format patterns whose arguments must
 * match their placeholders.
 */
package com.obnodex.megastream.open;

public class Strings
{
	/**
	 * These three titles are set by OpenFragment.onActivityCreated for STREAM_OPEN, DOWNLOAD_OPEN
	 * and DOWNLOAD_SAVE respectively.
	 */
	protected static final String TitleStreamOpen = "Open (Stream)";
	protected static final String TitleDownloadOpen = "Open (Download)";
	protected static final String TitleDownloadSave = "Save";
    protected static final String OpenAdMessage = "The ads below help fund future development of this application, however, if you wish you can hide them via the Preferences.";
    protected static final String DialogSelectFileType = "Select File Type";
    protected static final String DialogSelectApplication = "Select Application";
    protected static final String DialogComplete = "Download complete.";
    protected static final String ProgressLogin = "Logging in ...";
    protected static final String ProgressDetails = "Downloading link details ...";
    protected static final String ProgressWaitTop = "Please wait ...";
    /**
     * This pattern takes one integer argument, the whole seconds left: 42 gives "42 seconds
     * remaining".
     */
    protected static final String ProgressWaitBottom = "%d seconds remaining";
    protected static final String ProgressDownloadTop = "Downloading file ...";
    /**
     * This pattern takes four positional arguments: the amount downloaded and its unit, then the
     * total and its unit, with each amount shown to two decimals. For example 1.5, "MB", 10.0,
     * "MB" gives "Downloaded 1.50MB of 10.00MB".
     */
    protected static final String ProgressDownloadBottom = "Downloaded %1$.2f%2$s of %3$.2f%4$s";
    /**
     * This pattern takes the same first two arguments as the pattern above and has no total, for
     * downloads whose size is not known.
     */
    protected static final String ProgressDownloadBottomUnknownFileSize = "Downloaded %1$.2f%2$s";
    protected static final String WarningLoginFailure = "Login failed.";
	/**
	 * Shown by OpenFragment when no branch of its host checks matches. The site list here is
	 * written separately from those checks, so a host added there also needs adding here.
	 */
	protected static final String ErrorUnsupportedLink = "Unsupported link. Only links for the following sites are currently supported:\n\n180Upload\n2Shared\nBillionUploads\nMovreel\nNovamov\nPutLocker\nRapidShare\nShareBees\nSockShare\nSpeedyShare\nUploadOrb\nVidHog";
	protected static final String ErrorConnectRedirect = "Link redirects to nowhere.";
	protected static final String ErrorConnectNoEntity = "No response received from server.";
	protected static final String ErrorConnectTimeout = "Connection timed out. This link seems to be currently inaccessible.";
    protected static final String ErrorConnectUnknownHost = "Your DNS server is missing information on how to connect to this link. Please reconfiguring your device to use a different DNS server (we recommend OpenDNS).";
    protected static final String ErrorConnectInterrupted = "Connection interrupted. Please check your internet connection.";
	protected static final String ErrorConnectIOError = "An IO error occurred while connecting to this link.";
	protected static final String ErrorParseFailure = "The link details differ from what was expected. If you continue receiving this error please update this application. Please see help for more information.";
	protected static final String ErrorNotAllowed = "This link is temporarily not available because multiple simultaneous downloads are not allowed by this link's host. Please try accessing this link again later.";
	protected static final String ErrorTemporarilyNotAvailable = "This link is temporarily not available. Please try accessing this link again later.";
	protected static final String ErrorNotAvailable = "This link is not available. This might be because it is not valid or because it has been removed.";
    protected static final String ErrorLimitReached = "This link is temporarily not available because you have reached the host's download limit.";
	protected static final String ErrorPasswordProtected = "This link is password protected. Such links are not yet supported.";
	protected static final String ErrorTooLarge = "This link is too large to download using the host's free download method.";
	protected static final String ErrorNoApplication = "No application is installed on your device that can open this file. Please see help for more information.";
	protected static final String ErrorDownloadFreeSpace = "Download failed. Not enough free space available.";
	protected static final String ErrorDownloadWriting = "Download failed. Unable to write the file to your device.";
	protected static final String ErrorDownloadTimeout = "Connection timed out. This file seems to be currently inaccessible.";
    protected static final String ErrorDownloadUnknownHost = "Your DNS server is missing information on how to download from this link. Please reconfiguring your device to use a different DNS server (we recommend OpenDNS).";
    protected static final String ErrorDownloadInterrupted = "Connection interrupted. Please check your internet connection.";
	protected static final String ErrorDownloadIOError = "An IO error occurred while downloading from this link.";
	protected static final String ErrorOpenFailure = "An error occurred while trying to open this file.";
	/**
	 * Ends with ": " so that text appended after it reads as the error's detail.
	 */
	protected static final String RapidShareError = "The following RapidShare error occurred: ";
}
