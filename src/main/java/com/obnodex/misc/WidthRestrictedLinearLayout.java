/*
 * Caps the width this LinearLayout measures at 400dp in portrait, 600dp in landscape and 500dp in
 * other orientations, keeping the parent's measure mode, then lets LinearLayout measure as usual.
 */
package com.obnodex.misc;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class WidthRestrictedLinearLayout extends LinearLayout
{	
	public WidthRestrictedLinearLayout(Context context)
	{
		super(context);
	}

	public WidthRestrictedLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		int desiredWidth = 0;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			desiredWidth = (int) (400 * getResources().getDisplayMetrics().density + 0.5f);
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			desiredWidth = (int) (600 * getResources().getDisplayMetrics().density + 0.5f);
		}
		else
		{
			desiredWidth = (int) (500 * getResources().getDisplayMetrics().density + 0.5f);
		}
		
		// The cap only narrows the width. At density 2 in portrait, a parent width of 1080px
		// becomes 800px, while 700px stays 700px.
		if(maxWidth > desiredWidth)
			maxWidth = desiredWidth;
		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, maxWidthMode);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
