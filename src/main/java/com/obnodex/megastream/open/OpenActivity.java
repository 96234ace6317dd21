/*
 * Hosts the open screen. The activity fills the window with a layout whose id is 1. On first
 * creation only, it adds a retained OpenFragment to that layout and passes it the link and the
 * numeric mode from the launching intent as arguments.
 */
package com.obnodex.megastream.open;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obnodex.misc.LifecycleActivity;

import java.io.Serializable;

public class OpenActivity extends LifecycleActivity
{
	public enum Mode
	{
		/**
		 * These values 1 to 3 are the integers carried in the "Mode" extra. For example GetEnum(2)
		 * returns DOWNLOAD_OPEN, while any other number, including 0, returns null.
		 */
		STREAM_OPEN(1), DOWNLOAD_OPEN(2), DOWNLOAD_SAVE(3);
		
		private int value;
		
		private Mode(int value)
		{
			this.value = value;
		}
		
		public final int GetValue()
		{
			return value;
		}
		
		public static Mode GetEnum(int value)
		{
			for(Mode mode : Mode.values())
			{
				if(mode.GetValue() == value)
				{
					return mode;
				}
			}
			return null;
		}
	}
	
	public static final boolean PRO_VERSION = false;
	public static final int NON_PRO_MINIMUM_WAIT = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		LinearLayout linearLayout = new LinearLayout(this);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		linearLayout.setId(1);
		setContentView(linearLayout, layoutParams);
		
		// After recreation the fragment manager restores the retained fragment itself, so adding
		// one here would put a second fragment into container 1.
		if (savedInstanceState == null)
		{
			OpenFragment fragment = new OpenFragment();
			Bundle bundle = new Bundle();
			Intent intent = getIntent();
			String data = intent.getDataString();
			// Intent data, when present, is forwarded as a String. Otherwise the "Link" extra is
			// forwarded as a Serializable under the same key, and OpenFragment accepts either
			// form.
			if(data != null)
			{
				bundle.putString("Link", data);
			}
			else
			{
				bundle.putSerializable("Link", (Serializable)intent.getExtras().get("Link"));
			}
			bundle.putInt("Mode", intent.getExtras().getInt("Mode"));
			fragment.setArguments(bundle);
			fragment.setRetainInstance(true);
			getSupportFragmentManager().beginTransaction().add(1, fragment, "Open").commit();
		}
	}
}
