package com.jaltevo.scamera.ui.stitching;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Subclass of text view that supports alpha changes below API 11 - under
 * API 11, always call setAlpha(float) and not animate().alpha(float)
 * 
 */
public class AlphaTextView extends TextView
{


	public AlphaTextView(Context context)
	{
		super(context);
	}

	public AlphaTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AlphaTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Below API 11 alpha is applied by tinting text, hint and link colors. Returning true tells
	 * the framework the view handled alpha itself.
	 */
	@Override
	protected boolean onSetAlpha(int alpha)
	{
		boolean result = true;

		// This works only for API 11 and up.
		if(Build.VERSION.SDK_INT >= 11)
		{
			result = super.onSetAlpha(alpha);
		}
		else
		{
			setTextColor(getTextColors().withAlpha(alpha));
			setHintTextColor(getHintTextColors().withAlpha(alpha));
			setLinkTextColor(getLinkTextColors().withAlpha(alpha));
		}

		return result;
	}

	@Override
	public void setAlpha(float alpha)
	{

		// This works only for API 11 and up.
		if(Build.VERSION.SDK_INT >= 11)
		{
			super.setAlpha(alpha);
		}
		else
		{
			// Maps 0.0 to 1.0 onto 0 to 255, e.g. 0.5 gives 127 after truncation.
			int newAlpha = (int) (255.0f * alpha);
			this.onSetAlpha(newAlpha);
		}
	}
}
