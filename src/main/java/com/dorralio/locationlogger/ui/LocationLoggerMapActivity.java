/*
 * Plots the logged locations on a Google map as markers colored by provider, then animates the
 * camera so all of them fit. onCreate finds the map fragment and requests the map asynchronously.
 * onMapReady then installs the info window adapter, reads the logs from LocationLogger, adds one
 * marker per location and builds bounds over all points. The info window adapter reuses one
 * inflated list-row view and fills it with the tapped marker's snippet, which holds the same
 * printed text the list screen shows.
 */
package com.dorralio.locationlogger.ui;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorralio.locationlogger.R;
import com.dorralio.locationlogger.data.LocationLogger;

import java.util.List;

/**
 * Displays all of the currently logged points on a map.
 */
public class LocationLoggerMapActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Kept so onMapReady can size the camera update from the fragment view's width and height.
     */
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logger_map);

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, once the map is ready, so nothing in onCreate touches the map.
        mapFragment.getMapAsync(this);
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Show the logged details in the marker info windows.
        MyInfoWindowAdapter adapter = new MyInfoWindowAdapter();
        googleMap.setInfoWindowAdapter(adapter);

        List<Location> list = LocationLogger.getInstance(this).getLogs();

        // Returning here also matters because a LatLngBounds.Builder with no included points
        // cannot build bounds.
        if (list.isEmpty()) {
            // There are no points to display.
            return;
        }

        // Add markers to the map for all points logged.
        for (Location location : list) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(location.getLatitude(), location.getLongitude()));
            // The provider name becomes the title, and the snippet carries the full printed text
            // that getInfoContents displays.
            markerOptions.title(location.getProvider());
            markerOptions.snippet(LocationPrinter.printLocation(location));

            // Change the color of the marker depending on the provider used.
            BitmapDescriptor bitmapDescriptor;
            // Names are matched exactly, so any provider other than these three gets a red marker.
            switch (location.getProvider()) {
                case "gps":
                    bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
                    break;
                case "network":
                    bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
                    break;
                case "passive":
                    bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    break;
                default:
                    bitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
            }
            markerOptions.icon(bitmapDescriptor);
            googleMap.addMarker(markerOptions);
        }

        // Figure out the boundaries of where the camera should be.
        LatLngBounds.Builder boundaryBuilder = new LatLngBounds.Builder();
        for (Location location: list) {
            // Bounds grow to the minimum and maximum coordinates; for example, points at (10, 20)
            // and (12, 25) give bounds from (10, 20) to (12, 25).
            boundaryBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
        }

        // Animate the camera to see all the logs.
        LatLngBounds bounds = boundaryBuilder.build();
        // This overload fits the bounds into the given pixel size of the fragment's view, and zero
        // padding lets edge markers touch the view border.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), 0);
        googleMap.animateCamera(update);
    }

    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView;

        MyInfoWindowAdapter(){
            // The view is inflated once and reused for every marker, and each call overwrites its
            // text before returning it.
            myContentsView = getLayoutInflater().inflate(R.layout.location_list_item, null);
        }

        /**
         * Null keeps the map's own window frame around getInfoContents.
         */
        @Override
        public final View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public final View getInfoContents(Marker marker) {
            ((TextView) myContentsView.findViewById(R.id.tvText)).setText(marker.getSnippet());
            return myContentsView;
        }
    }
}
