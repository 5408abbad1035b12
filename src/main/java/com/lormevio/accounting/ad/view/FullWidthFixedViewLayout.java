/*
 * Measures itself at the target's measured width minus its horizontal padding, keeping the
 * parent's width mode, so a target 1080 wide with 32px padding each side gives 1016.
 */
package com.lormevio.accounting.ad.view;

import android.view.View;
import android.widget.FrameLayout;

public class FullWidthFixedViewLayout extends FrameLayout {
	private View target;

	public FullWidthFixedViewLayout(View target) {
		super(target.getContext());
		this.target = target;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = target.getMeasuredWidth() - target.getPaddingLeft() - target.getPaddingRight();
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.getMode(widthMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
