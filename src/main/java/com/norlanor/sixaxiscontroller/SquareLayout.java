/*
 * LinearLayout that measures itself a second time using one dimension's spec for both axes, so it
 * comes out square when that spec is exact.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLayout extends LinearLayout {
	private final double aspectRatio;
	
	public SquareLayout(Context context) {
		super(context);
		aspectRatio = 1.0;
	}
	
	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		aspectRatio = 1.0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// After a normal pass, it re-measures with the smaller side's spec on both axes. Example:
		// a first pass of 300x500 re-measures with the width spec twice, giving 300x300 when that
		// spec is exact.
		if (getMeasuredWidth() < getMeasuredHeight()) {
			super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		} else {
			super.onMeasure(heightMeasureSpec, heightMeasureSpec);
		}
	}
}
