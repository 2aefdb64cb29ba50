/*
 * Holds the primary and secondary colors and an optional title used to style screens; a Theme is
 * made only through its Builder, which seeds the dark blue and white color resources.
 */
package com.dorralio.livesafesdk.common;

import android.content.Context;

import com.dorralio.livesafesdk.R;

public final class Theme {
	@SuppressWarnings("unused") public int primaryColor;
	@SuppressWarnings("unused") public int secondaryColor;
	String title = null;


	public static class Builder {
		public final Theme theme;

		public Builder(Context context) {
			theme = new Theme(context);
		}
	}

	private Theme(Context context) {
		this.primaryColor = context.getResources().getColor(R.color.dark_blue);
		this.secondaryColor = context.getResources().getColor(R.color.white);
	}
}
