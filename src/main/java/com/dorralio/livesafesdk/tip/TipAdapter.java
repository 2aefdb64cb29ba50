/*
 * Binds a list of Tip objects to RecyclerView rows. Each row shows the type icon, loaded with
 * Glide over a theme-tinted circle, the type name, and a date. The date is a time of day for
 * today's tips and a calendar date otherwise. setData swaps the whole list and redraws it, and
 * taps go to an optional listener that the hosting activity assigns directly.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.Theme;

import java.util.ArrayList;
import java.util.List;

public class TipAdapter extends RecyclerView.Adapter {

    private ArrayList<Tip> tipList;
    private Context mContext;
    /**
     * One drawable instance is tinted once in the constructor and set as the background of every
     * row's icon.
     */
    private Drawable circleBackground;
    private Theme theme;
    /**
     * Package-private and set directly by the activity; while it is null, taps do nothing.
     */
    OnTipClickListener onTipClickListener;

    public interface OnTipClickListener {
        void onTipClicked(Tip tip);
    }

    public TipAdapter(Theme theme, Context context) {
        this.theme = theme;
        this.mContext = context;
        this.circleBackground = mContext.getResources()
                .getDrawable(R.drawable.ls_blue_circle);
        this.circleBackground.setColorFilter(theme.primaryColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setData(@NonNull List<Tip> tipList) {
        // The caller must pass an ArrayList because the list is cast, not copied. The adapter
        // keeps the caller's own list.
        this.tipList = (ArrayList<Tip>) tipList;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Before the first setData there are zero rows.
        if (tipList != null) {
            return tipList.size();
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.ls_cell_tip_history, parent, false);
        final ViewHolder vh = new ViewHolder(cell);
        return vh;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // Kept final so the click handler reports the tip bound at this position.
        final Tip tip = (tipList.get(position));
        Glide
            .with(mContext)
            .load(tip.type.icon)
            .apply(
                new RequestOptions().dontAnimate()
            )
            .into(viewHolder.ivTypeIcon);
        viewHolder.ivTypeIcon.setBackground(circleBackground);
        viewHolder.tvTypeName.setText(tip.type.name);

        // The platform DateUtils tests for today, and the project's DateUtils formats the date. A
        // tip from today at 14:05 shows "02:05 PM", and one from an earlier day shows something
        // like "03/09/2024".
        if (DateUtils.isToday(tip.getDateCreated().getTime())) {
            viewHolder.tvTipDate.setText(com.dorralio.livesafesdk.utils.DateUtils.dateToString(tip.getDateCreated(), "hh:mm aa"));
        } else {
            viewHolder.tvTipDate.setText(com.dorralio.livesafesdk.utils.DateUtils.dateToString(tip.getDateCreated(), "MM/dd/yyyy"));
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTipClickListener != null) {
                    onTipClickListener.onTipClicked(tip);
                }
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Returns -1, the value of RecyclerView.NO_ID, for every position.
        return -1;
    }

    /**
     * Looks up the three row views once per inflated cell, so binding does not repeat the lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivTypeIcon;
        TextView tvTypeName;
        TextView tvTipDate;

        public ViewHolder(View itemView) {
            super(itemView);
            ivTypeIcon = itemView.findViewById(R.id.ivTypeIcon);
            tvTypeName = itemView.findViewById(R.id.tvTypeName);
            tvTipDate = itemView.findViewById(R.id.tvTipDate);
        }
    }
}
