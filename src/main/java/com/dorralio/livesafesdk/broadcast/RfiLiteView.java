/*
 * Inflates a layout holding three TipCircle views and keeps them in a fixed-order list, so callers
 * can show up to three tip types and set one click listener on all of them.
 */
package com.dorralio.livesafesdk.broadcast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.tip.TipType;

import java.util.ArrayList;
import java.util.List;

public class RfiLiteView extends FrameLayout {

    TipCircle one;
    TipCircle two;
    TipCircle three;

    List<TipCircle> circles;

    public RfiLiteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ls_rfi_lite, this, true);

        one = (TipCircle) findViewById(R.id.circle_one);
        two = (TipCircle) findViewById(R.id.circle_two);
        three = (TipCircle) findViewById(R.id.circle_three);

        circles = new ArrayList<>();
        circles.add(one);
        circles.add(two);
        circles.add(three);
    }

    /**
     * Circle i shows types[i] when the list has more than i items and is hidden otherwise. With
     * two types the third circle is gone, an empty list hides all three, and any types after the
     * third are not shown.
     */
    public final void displayTipTypes(List<TipType> types) {
        int tipTypeCount = types.size();
        for (int i = 0; i < 3; i++) {
            TipCircle tipCircle = circles.get(i);

            if ((tipTypeCount - 1) < i) {
                tipCircle.setVisibility(GONE);
            } else {
                TipType tipType = types.get(i);
                tipCircle.setVisibility(VISIBLE);
                tipCircle.setTipType(tipType);
            }
        }
    }

    public interface ClickListener {
        void tipClicked(TipType tipType);
    }

    public void setListener(ClickListener listener) {
        // Replaces the listener on all three circles at once; passing null sets null on each.
        for (TipCircle tipCircle : circles) {
           tipCircle.clickListener = listener;
        }
    }
}
