package com.dorralio.livesafesdk.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorralio.livesafesdk.R;

/**
 * A small 'powered by' bar that can be inserted into many portions of the SDK. This bar does not show up on the actual ZensaRix app
 */
public class PoweredByBar extends RelativeLayout {
	public PoweredByBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ls_powered_by_bar, this, true);
	}

	/**
	 * Layout params are replaced on attach, so any size or position set in XML is overridden; the
	 * parent is assumed to be a RelativeLayout for the bottom-align rule.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// 40dp converted to pixels for this screen's density, e.g. 80px at a density of 2.0.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, px);
		params.addRule(ALIGN_PARENT_BOTTOM);
		setLayoutParams(params);

		setBackgroundColor(ContextCompat.getColor(getContext(), R.color.powered_by_gray));

		// Hidden inside the ZensaRix app builds and shown everywhere else.
		if(ThemedActivity.isZensaRixApp(getContext())) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
	}
}
