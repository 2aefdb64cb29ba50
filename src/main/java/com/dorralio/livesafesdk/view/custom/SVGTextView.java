/*
 * Text view that reads four compound-drawable attributes from XML and shows them as left, top,
 * right and bottom icons at their intrinsic sizes. On Lollipop and later the drawables come
 * straight from the styled attributes. On older versions each resource id is loaded through
 * AppCompatResources, which lets vector drawables inflate there.
 */
package com.dorralio.livesafesdk.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dorralio.livesafesdk.R;

public class SVGTextView extends AppCompatTextView {

    public SVGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Without an attribute set nothing is read, and the view is left as the superclass built
        // it.
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SVGTextView);

            Drawable drawableLeft = null;
            Drawable drawableRight = null;
            Drawable drawableBottom = null;
            Drawable drawableTop = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = array.getDrawable(R.styleable.SVGTextView_drawableLeftCompat);
                drawableRight = array.getDrawable(R.styleable.SVGTextView_drawableRightCompat);
                drawableBottom = array.getDrawable(R.styleable.SVGTextView_drawableBottomCompat);
                drawableTop = array.getDrawable(R.styleable.SVGTextView_drawableTopCompat);
            } else {
                // -1 marks an attribute that is not set; that side stays null and gets no
                // drawable.
                int drawableLeftId = array.getResourceId(R.styleable.SVGTextView_drawableLeftCompat, -1);
                int drawableRightId = array.getResourceId(R.styleable.SVGTextView_drawableRightCompat, -1);
                int drawableBottomId = array.getResourceId(R.styleable.SVGTextView_drawableBottomCompat, -1);
                int drawableTopId = array.getResourceId(R.styleable.SVGTextView_drawableTopCompat, -1);

                if (drawableLeftId != -1) {
                    drawableLeft = AppCompatResources.getDrawable(context, drawableLeftId);
                }

                if (drawableRightId != -1) {
                    drawableRight = AppCompatResources.getDrawable(context, drawableRightId);
                }

                if (drawableBottomId != -1) {
                    drawableBottom = AppCompatResources.getDrawable(context, drawableBottomId);
                }

                if (drawableTopId != -1) {
                    drawableTop = AppCompatResources.getDrawable(context, drawableTopId);
                }
            }

            // The setter's argument order is left, top, right, bottom, which differs from the
            // order the locals are declared in.
            setCompoundDrawablesWithIntrinsicBounds(
                    drawableLeft,
                    drawableTop,
                    drawableRight,
                    drawableBottom
            );

            // Recycling returns the TypedArray for reuse, so it must come after the last read from
            // it.
            array.recycle();
        }
    }

}
