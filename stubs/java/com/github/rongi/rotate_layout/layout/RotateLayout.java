/*
 * Stand-in for RotateLayout (com.github.rongi, not served): a layout that shows its child turned by
 * its angle, 0 to 359 degrees. A child turned near 90 or 270 is measured with the sides swapped.
 */
package com.github.rongi.rotate_layout.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RotateLayout extends ViewGroup {
	private int angle = 0;

	public RotateLayout(Context context) {
		super(context);
	}

	public int getAngle() {
		return angle;
	}

	public void setAngle(int angle) {
		this.angle = (angle % 360 + 360) % 360;
		requestLayout();
	}

	private boolean sideways() {
		return (angle + 45) % 180 >= 90;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		View child = getChildAt(0);
		if (child != null) {
			if (sideways()) measureChild(child, heightSpec, widthSpec);
			else measureChild(child, widthSpec, heightSpec);
		}
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = getChildAt(0);
		if (child == null) return;
		int x = (r - l - child.getMeasuredWidth()) / 2;
		int y = (b - t - child.getMeasuredHeight()) / 2;
		child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		child.setPivotX(child.getMeasuredWidth() / 2f);
		child.setPivotY(child.getMeasuredHeight() / 2f);
		child.setRotation(angle);
	}
}
