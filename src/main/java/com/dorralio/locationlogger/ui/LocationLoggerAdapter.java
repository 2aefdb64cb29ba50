/*
 * Feeds a RecyclerView with one text row per logged location. The constructor takes the list from
 * the LocationLogger singleton once and never fetches it again. The view holders cache each row's
 * text view, and binding fills it with the LocationPrinter text for the location at that position.
 */
package com.dorralio.locationlogger.ui;

import android.content.Context;
import android.location.Location;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorralio.locationlogger.R;
import com.dorralio.locationlogger.data.LocationLogger;

import java.util.ArrayList;
import java.util.List;

public class LocationLoggerAdapter extends RecyclerView.Adapter {
    Context context;
    List<Location> locationList = new ArrayList<>();

    public LocationLoggerAdapter(Context context) {
        this.context = context;
        this.locationList = LocationLogger.getInstance(context).getLogs();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this ViewHolder type.
        ViewHolder vh = (ViewHolder) holder;

        // RecyclerView only binds positions from 0 to getItemCount() - 1, so get stays within the
        // list.
        Location location = locationList.get(position);

        vh.textView.setText(LocationPrinter.printLocation(location));
    }

    @Override
    public final int getItemCount() {
        return locationList.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // The parent is passed so the row's layout params resolve, but attachToRoot is false
        // because RecyclerView adds the view itself.
        View view = layoutInflater.inflate(R.layout.location_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public final long getItemId(int position) {
        // Items have no stable ids.
        return -1;
    }

    /**
     * Holds the row's text view so that binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public ViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.tvText);
        }
    }
}
