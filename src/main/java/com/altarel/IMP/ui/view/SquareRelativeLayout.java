/*
 * RelativeLayout that measures itself square by passing the same measure spec for both width and
 * height. When the attribute is 0 or not given in XML, the width spec is used for both; any other
 * value, or no attributes at all, uses the height spec.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.altarel.RealPlayerCloud.R;

public final class SquareRelativeLayout extends RelativeLayout
{
	private boolean square;
	
	
	public SquareRelativeLayout(Context context)
	{
		this(context, null);
	}
	
	
	public SquareRelativeLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareRelativeLayout);
			
			try
			{
				// Attribute value 0, also the default, selects the width spec.
				square = (a.getInt(0, 0) == 0);
			}
			finally
			{
				a.recycle();
			}
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int size = (square) ? widthMeasureSpec : heightMeasureSpec;
		
		// Both dimensions get the same spec, so a matching width and height come out of the
		// RelativeLayout measurement.
		super.onMeasure(size, size);
	}
}
