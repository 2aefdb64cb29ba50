/*
 * Lists the logged locations on one screen, one row each, in a vertical scrolling list with
 * dividers. It inflates the layout, gives the RecyclerView a vertical LinearLayoutManager and a
 * divider decoration, and attaches an adapter that loads the logs through this context.
 */
package com.dorralio.locationlogger.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dorralio.locationlogger.R;

public class LocationLoggerListActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_logger_list_activity);

        // Set up the RecyclerView to display our items.
        RecyclerView recyclerView = findViewById(R.id.rvLocations);
        // Without a layout manager RecyclerView lays out no items.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Add dividers between the items.
        DividerItemDecoration divider = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // Attach the adapter
        recyclerView.setAdapter(new LocationLoggerAdapter(this));
    }
}
