package com.brabevel.analogmetaldetector;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu whose items lie on an arc around a control button at its centre. The control opens and
 * closes the arc, the items show only while it is open, and tapping an item closes the arc and
 * runs that item's listener.
 */
public class ArcMenu extends FrameLayout {
	private final TextView control;
	private final List<View> items = new ArrayList<View>();
	private boolean open;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		control = new TextView(context);
		control.setText("Menu");
		control.setPadding(16, 12, 16, 12);
		control.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setOpen(!open);
			}
		});
		addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Sets the closed colours on the control; no items exist yet.
		setOpen(false);
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes first, so the arc is closed even if the listener throws.
				setOpen(false);
				listener.onClick(v);
			}
		});
		items.add(item);
		addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Without this a new item would stay visible on a closed arc.
		setOpen(open);
	}

	private void setOpen(boolean open) {
		this.open = open;
		// Orange with black text while open, slate with white text while closed.
		control.setBackgroundColor(open ? Color.rgb(255, 152, 0) : Color.rgb(69, 90, 100));
		control.setTextColor(open ? Color.BLACK : Color.WHITE);
		for (View item : items) {
			item.setVisibility(open ? VISIBLE : INVISIBLE);
		}
	}

	// Square: the height follows the width, so the arc has room above the control.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	// Moves the items from the centre onto a flattened arc above it, from left to right.
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < items.size(); i++) {
			// With four items the angles are pi, 2pi/3, pi/3 and 0, from left to right; max keeps
			// a single item from dividing by zero and puts it at pi.
			double angle = Math.PI - Math.PI * i / Math.max(1, items.size() - 1);
			// The offsets add to the centred place super.onLayout just gave, so they never build
			// up across passes. At width 600, x is -200, -100, 100, 200 and y is 0, -130, -130, 0.
			items.get(i).offsetLeftAndRight((int) Math.round(getWidth() / 3 * Math.cos(angle)));
			items.get(i).offsetTopAndBottom((int) -Math.round(getWidth() / 4 * Math.sin(angle)));
		}
	}
}
