/*
 * Inflates a tip-circle layout into this frame, shows a tip type's name and icon in it, and passes
 * clicks on its container to a listener. setTipType stores the type, sets the label from its name
 * and loads its icon URL into the image with Glide. The click handler runs only when both a
 * listener and a tip type have been set, so clicks before setListener or setTipType do nothing.
 */
package com.dorralio.livesafesdk.broadcast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.tip.TipType;

/**
 * Shows a tip type as an icon with its name and reports clicks on it to the listener.
 */
public class TipCircle extends FrameLayout {
    Context context;
    RfiLiteView.ClickListener clickListener = null;
    ImageView circle;
    TextView text;
    TipType tipType;

    public TipCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is attached to this view, so the findViewById calls below find its children.
        inflater.inflate(R.layout.ls_tip_circle, this, true);
        text = (TextView) findViewById(R.id.tip_text);
        circle = (ImageView) findViewById(R.id.tip_icon);

        findViewById(R.id.container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip type is read when the click happens, so it is whatever setTipType last
                // stored.
                if (TipCircle.this.clickListener != null && TipCircle.this.tipType != null)
                    TipCircle.this.clickListener.tipClicked(tipType);
            }
        });
    }

    private void setImage(String imageURLString) {
        // Uses the context kept by the constructor and turns off Glide's animation, so the icon
        // appears without a transition.
        Glide.with(context)
                .load(imageURLString)
                .apply(new RequestOptions().dontAnimate())
                .into(circle);
    }

    private void setIconText(String text) {
        this.text.setText(text);
    }

    public void setTipType(TipType tipType) {
        this.tipType = tipType;
        setIconText(tipType.name);
        setImage(tipType.icon);
    }

    public void setListener(RfiLiteView.ClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
