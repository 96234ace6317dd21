/*
 * Runs one stream, open or save job for a link and shows its progress. onCreate reads the link and
 * mode from the arguments, and onCreateView builds a column holding a top text, a progress bar, a
 * bottom text and an ad view. onActivityCreated then picks a handler class by the link's host,
 * constructs it by reflection with those views and calls its Open method with the mode. The
 * fragment is retained, so after a rebuild the existing handler is only pointed at the new views.
 * Dialog callbacks pass the user's choices to the handler through the two ThreadTransfer fields,
 * and the lifecycle methods resume, pause and cancel the ads, the wake lock and the handler.
 */
package com.obnodex.megastream.open;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnodex.ads.AdLayout;
import com.obnodex.misc.AlertDialogFragment;
import com.obnodex.misc.OpenSaveDialogFragment;
import com.obnodex.misc.ThreadTransfer;
import com.obnodex.misc.WidthRestrictedLinearLayout;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class OpenFragment extends Fragment implements AlertDialogFragment.AdapterCallback<ResolveInfo>, AlertDialogFragment.Callbacks, AlertDialogFragment.ListCallback, OpenSaveDialogFragment.Callbacks
{
	/**
	 * The ad view currently on screen; it is replaced on every onCreateView, and in stream mode
	 * its previous started state decides whether the new one starts.
	 */
	private AdLayout adLayout;
	/**
	 * Acquired in onResume when the PreventSleep preference is on, and released in onPause.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * These three fields hold the views from the last onCreateView; the next onCreateView copies
	 * their text and progress into the fresh views before replacing them.
	 */
	private TextView topText;
	private ProgressBar progressBar;
	private TextView bottomText;
	private URL url;
	private OpenActivity.Mode mode;
	/**
	 * The handler for the link's host; it stays null until onActivityCreated finds a match, and it
	 * outlives view rebuilds because the fragment is retained.
	 */
	private Source source;
	
	/**
	 * Carries a list dialog's clicked index from the dialog callbacks to the reader of this
	 * transfer, or null when the list is cancelled.
	 */
	public ThreadTransfer<Integer> AlertDialogClickedItem = new ThreadTransfer<Integer>();
	/**
	 * Carries the directory confirmed in the open/save dialog, or null when that dialog is
	 * cancelled.
	 */
	public ThreadTransfer<File> OpenSaveDialogPath = new ThreadTransfer<File>();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		
		try
		{
			// When "Link" does not hold a parseable string, the URL constructor throws, and the
			// catch casts the stored Serializable to URL instead.
			url = new URL(bundle.getString("Link"));
		}
		catch(MalformedURLException e)
		{
			url = (URL)bundle.get("Link");
		}
		
		mode = OpenActivity.Mode.GetEnum(bundle.getInt("Mode"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// These lines convert dp to pixels with rounding. At density 2.0, 5dp gives (int)10.5 = 10
		// px and 10dp gives (int)20.5 = 20 px.
		float scale = getResources().getDisplayMetrics().density;
		int margin5dp = (int)(5.0f * scale + 0.5f);
		int margin10dp = (int)(10.0f * scale + 0.5f);
		
		LinearLayout linearLayout = new LinearLayout(GetActivity());
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setGravity(Gravity.CENTER);
		
		// A vertical column with 10dp side padding, centred by the outer layout's CENTER gravity.
		WidthRestrictedLinearLayout widthRestrictedLinearLayout = new WidthRestrictedLinearLayout(GetActivity());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		widthRestrictedLinearLayout.setOrientation(LinearLayout.VERTICAL);
		widthRestrictedLinearLayout.setPadding(margin10dp, 0, margin10dp, 0);
		linearLayout.addView(widthRestrictedLinearLayout, layoutParams);
		
		TextView topTextView = new TextView(GetActivity());
		LinearLayout.LayoutParams topTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		topTextParams.setMargins(0, 0, 0, margin5dp);
		topTextView.setText(" "); // Blank line so there's space to write stuff
		widthRestrictedLinearLayout.addView(topTextView, topTextParams);
		
		@SuppressLint("InlinedApi")
		ProgressBar progressBar = new ProgressBar(GetActivity(), null, android.R.attr.progressBarStyleHorizontal);
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		progressBarParams.setMargins(0, 0, 0, margin5dp);
		// The bar runs from 0 to 1000 rather than the default 100, so progress values are read
		// against 1000 steps.
		progressBar.setMax(1000);
		progressBar.setProgress(0);
		widthRestrictedLinearLayout.addView(progressBar, progressBarParams);
		
		TextView bottomTextView = new TextView(GetActivity());
		LinearLayout.LayoutParams bottomTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomTextParams.setMargins(0, 0, 0, margin5dp);
		bottomTextView.setGravity(Gravity.RIGHT);
		bottomTextView.setText(" "); // Blank line so there's space to write stuff
		widthRestrictedLinearLayout.addView(bottomTextView, bottomTextParams);
		
		// Outside stream mode the ads start running. In stream mode they start only if the ad view
		// from a previous onCreateView had been started, so on first creation, while the field is
		// still null, they start stopped.
		boolean adLayoutState = (mode == OpenActivity.Mode.STREAM_OPEN) ? (adLayout != null && adLayout.IsStarted()) : true;
		
		AdLayout adLayout = new AdLayout(GetActivity(), 30000, adLayoutState);
		LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		adLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		adLayoutParams.setMargins(0, margin10dp, 0, 0);
		
		// The ad view is hidden only on the first build in stream mode; on a rebuild it stays
		// visible even when it is not started.
		if(!adLayoutState && this.adLayout == null)
		{
			adLayout.setVisibility(View.GONE);
		}
		
		widthRestrictedLinearLayout.addView(adLayout, adLayoutParams);
		this.adLayout = adLayout;
		
		// These copies make the text and progress survive a rebuild such as a rotation; on the
		// first call all three fields are null and nothing is copied.
		if(topText != null)
		{
			topTextView.setText(topText.getText());
		}
		
		if(this.progressBar != null)
		{
			progressBar.setProgress(this.progressBar.getProgress());
		}
		
		if(bottomText != null)
		{
			bottomTextView.setText(bottomText.getText());
		}
		
		// Stores the new views for the next rebuild; onActivityCreated also hands them to the
		// handler.
		topText = topTextView;
		this.progressBar = progressBar;
		bottomText = bottomTextView;
		
		return linearLayout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		switch(mode)
		{
			case STREAM_OPEN:
				GetActivity().setTitle(Strings.TitleStreamOpen);
				break;
			case DOWNLOAD_OPEN:
				GetActivity().setTitle(Strings.TitleDownloadOpen);
				break;
			case DOWNLOAD_SAVE:
				GetActivity().setTitle(Strings.TitleDownloadSave);
				break;
            default:
                break;
		}
		
		// A retained fragment's running handler reports into the recreated views.
		if(source != null)
		{
			source.UpdateTopTextView(topText);
			source.UpdateProgressBar(progressBar);
			source.UpdateBottomTextView(bottomText);
			source.UpdateAdLayout(adLayout);
			// Returning here keeps a second handler from being created for a link that is already
			// being processed.
			return;
		}
		
		String hostClass = null;
		
		// Hosts are matched by a case-insensitive substring test, so subdomains also match, and
		// the first matching branch wins. Two different hosts map to the same handler class.
		if(url.getHost().toLowerCase().contains("180upload.com"))
		{
			hostClass = "OneEightyUpload";
		}
        else if(url.getHost().toLowerCase().contains("2shared.com"))
        {
            hostClass = "TwoShared";
        }
        else if(url.getHost().toLowerCase().contains("billionuploads.com"))
        {
            hostClass = "BillionUploads";
        }
		else if(url.getHost().toLowerCase().contains("movreel.com"))
		{
			hostClass = "Movreel";
		}
		else if(url.getHost().toLowerCase().contains("novamov.com"))
		{
			hostClass = "Novamov";
		}
		else if(url.getHost().toLowerCase().contains("putlocker.com"))
		{
			hostClass = "PutLockerAndSockShare";
		}
		else if(url.getHost().toLowerCase().contains("rapidshare.com"))
		{
			hostClass = "RapidShare";
		}
		else if(url.getHost().toLowerCase().contains("sharebees.com"))
		{
			hostClass = "ShareBees";
		}
		else if(url.getHost().toLowerCase().contains("sockshare.com"))
		{
			hostClass = "PutLockerAndSockShare";
		}
		else if(url.getHost().toLowerCase().contains("speedy.sh"))
		{
			hostClass = "SpeedyShare";
		}
		else if(url.getHost().toLowerCase().contains("uploadorb.com"))
		{
			hostClass = "UploadOrb";
		}
		else if(url.getHost().toLowerCase().contains("vidhog.com"))
		{
			hostClass = "VidHog";
		}
		
		// Each handler class must live in this package, implement Source, have a public
		// constructor taking (OpenFragment, TextView, ProgressBar, TextView, AdLayout, URL) and
		// have a public Open(OpenActivity.Mode) method. Otherwise one of the catches below fires.
		if(hostClass != null)
		{
			try
			{
				Class<?> open = Class.forName("com.obnodex.megastream.open." + hostClass);
				Constructor<?> constructor = open.getConstructor(OpenFragment.class, TextView.class, ProgressBar.class, TextView.class, AdLayout.class, URL.class);
				source = (Source)constructor.newInstance(this, topText, progressBar, bottomText, adLayout, url);
				Method method = open.getMethod("Open", OpenActivity.Mode.class);
				method.invoke(source, mode);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException("ClassNotFoundException thrown.");
			}
			catch (NoSuchMethodException e)
			{
				throw new RuntimeException("NoSuchMethodException thrown.");
			}
			catch (java.lang.InstantiationException e)
			{
				throw new RuntimeException("InstantiationException thrown.");
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException("IllegalAccessException thrown.");
			}
			catch (IllegalArgumentException e)
			{
				throw new RuntimeException("IllegalArgumentException thrown.");
			}
			catch (InvocationTargetException e)
			{
				throw new RuntimeException("InvocationTargetException thrown.");
			}
		}
		else
		{
			// Dialog id 1 is the one onAlertDialogCancel treats as closing the screen, and a
			// positive click on it also finishes the activity.
			AlertDialogFragment.CreateAndShow(this, 1, Strings.ErrorUnsupportedLink);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(adLayout != null)
    	{
    		adLayout.Resume();
    	}
		
		// PreventSleep counts as true when it was never set. A new dim-screen wake lock is created
		// and acquired on every resume, and onPause releases it.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(GetActivity());
		boolean preventSleepPreference = sharedPreferences.getBoolean("PreventSleep", true);
		
		if(preventSleepPreference)
		{
			wakeLock = ((PowerManager)GetActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "com.obnodex.megastream");
			wakeLock.acquire();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(adLayout != null)
		{
			adLayout.Pause();
		}
		
		// The field keeps the old lock object after release, so isHeld stops a second release of
		// the same lock.
		if(wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
	}
	
	@Override
	public void onDestroy()
	{
		// A retained fragment is not destroyed on a configuration change, so this cancels the ads
		// and the handler only when the screen really goes away.
		super.onDestroy();
		if(adLayout != null)
		{
			adLayout.Cancel();
		}
		
		if(source != null)
		{
			source.Cancel();
		}
	}
	
	/**
	 * Polls getActivity every 100 ms until the fragment is attached and then returns the activity.
	 * It returns null only if the waiting thread is interrupted.
	 */
	protected Activity GetActivity()
	{
		Activity activity = null;
		
		while((activity = getActivity()) == null)
		{
			try
			{
				Log.w("Mega Stream", "getActivity method returned null. Waiting 100ms before calling getActivity method again.");
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Log.d("Mega Stream", "Interrupted Exception encountered.", e);
				return null;
			}
		}
		
		return activity;
	}
	
	/**
	 * Finishes the activity for a positive click on any dialog id.
	 */
	@Override
	public void onAlertDialogPositiveClick(int id)
	{
		GetActivity().finish();
	}
	
	@Override
	public void onAlertDialogNegativeClick(int id)
	{
		
	}
	
	@Override
	public void onAlertDialogCancel(int id)
	{
		// The unsupported-link alert (id 1) and error dialogs close the screen. The two lists put
		// null into AlertDialogClickedItem so its reader receives null instead of an item index.
		switch(id)
		{
			case 1:
			case Source.DIALOG_ERROR:
				GetActivity().finish();
				break;
			case Source.DIALOG_SELECT_FILE_TYPE:
			case Source.DIALOG_SELECT_APPLICATION:
				AlertDialogClickedItem.Put(null);
				break;
            default:
                break;
		}
	}
	
	@Override
	public void onAlertDialogItemClick(int id, int selectedItemIndex)
	{
		// The same transfer serves both list dialogs, whichever id is passed.
		AlertDialogClickedItem.Put(selectedItemIndex);
	}
	
	@Override
	public ListAdapter onAlertDialogSetAdapter(int id, List<ResolveInfo> items)
	{
		// Builds the rows for a list of resolved activities: each row shows the icon, 48dp square,
		// beside the label in large text. Resource id 0 is accepted because getView builds every
		// row itself and never uses convertView.
		return new ArrayAdapter<ResolveInfo>(GetActivity(), 0, items)
		{
			@SuppressWarnings("deprecation")
			public final View getView(int position, View convertView, ViewGroup parent)
			{
				float scale = getResources().getDisplayMetrics().density;
				int margin10dp = (int)(10.0f * scale + 0.5f);
				int dimension48dp = (int)(48.0f * scale + 0.5f);
				
				LinearLayout linearLayout = new LinearLayout(GetActivity());
				linearLayout.setGravity(Gravity.CENTER_VERTICAL);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setPadding(margin10dp, margin10dp, margin10dp, margin10dp);
				
				ImageView imageView = new ImageView(GetActivity());
				LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(dimension48dp, dimension48dp);
				imageViewParams.setMargins(0, 0, margin10dp, 0);
				imageView.setImageDrawable(getItem(position).loadIcon(GetActivity().getPackageManager()));
				linearLayout.addView(imageView, imageViewParams);
				
				TextView textView = new TextView(GetActivity(), null, android.R.attr.textAppearanceLarge);
				LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				textView.setText(getItem(position).loadLabel(GetActivity().getPackageManager()));
				// Uses a fixed light-theme primary text colour instead of the current theme's;
				// getColor(int) is deprecated, hence the suppression above.
				textView.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				linearLayout.addView(textView, textViewParams);
				
				return linearLayout;
			}
		};
	}
	
	@Override
	public void onOpenSaveDialogConfirm(int id, File directory)
	{
		OpenSaveDialogPath.Put(directory);
	}
	
	@Override
	public void onOpenSaveDialogCancel(int id)
	{
		// Null tells the reader the dialog was cancelled, as opposed to a chosen directory.
		OpenSaveDialogPath.Put(null);
	}
}
