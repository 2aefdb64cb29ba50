package com.dorralio.livesafesdk.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastCheckInActivityTest {
    @Rule
    public final SessionRun run = new SessionRun();

    private BroadcastCheckInActivity open() throws Exception {
        // Each call builds a new activity on the same session, so a second open shows what the
        // first one left behind.
        BroadcastCheckInActivity activity = Robolectric.buildActivity(BroadcastCheckInActivity.class,
                BroadcastCheckInActivity.createIntent(run.app, 500)).setup().get();
        // setup only starts the load; the broadcast field is filled later, so the looper is pumped
        // until it is set.
        SdkRun.waitFor(() -> activity.broadcast != null);
        return activity;
    }

    /**
     * HELP is sent with the last known location and confirmed; opened again, the screen shows
     * that earlier answer instead of the buttons.
     */
    @Test
    public void sendsHelpThenShowsEarlierAnswer() throws Exception {
        // Permission and a last known GPS fix at 42.36, -71.06, stamped with the current time, are
        // set before the activity opens.
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.36);
        here.setLongitude(-71.06);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        BroadcastCheckInActivity activity = open();
        assertEquals(run.app.getString(R.string.check_in_title), ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(0, activity.vaResponse.getDisplayedChild());
        // Waits until the response builder holds a location, so the check-in sent by the tap
        // carries the latitude checked below.
        SdkRun.waitFor(() -> activity.checkInBuilder.checkInResponse.latLng != null);
        activity.findViewById(R.id.bHelp).performClick();
        SdkRun.waitFor(() -> activity.vaResponse.getDisplayedChild() == 1);
        String helpSent = run.app.getString(R.string.you_responded) + " " + run.app.getString(R.string.respond_help);
        assertEquals(helpSent, activity.tvCheckInResponse.getText().toString());

        JsonObject checkIn = run.state().getAsJsonArray("checkIns").get(0).getAsJsonObject();
        assertEquals("Help", checkIn.get("statusCodeType").getAsString());
        assertEquals(42.36, checkIn.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);

        BroadcastCheckInActivity again = open();
        assertEquals(1, again.vaResponse.getDisplayedChild());
        assertEquals(helpSent, again.tvCheckInResponse.getText().toString());
    }

    /**
     * A second answer (OK then Help, each tap sends one) arriving after the first keeps the
     * confirmation showing, with the answer that came last.
     */
    @Test
    public void secondAnswerKeepsConfirmation() throws Exception {
        // No location is set here; the test only checks the confirmation child and its text.
        BroadcastCheckInActivity activity = open();
        activity.findViewById(R.id.bOk).performClick();
        SdkRun.waitFor(() -> activity.vaResponse.getDisplayedChild() == 1);
        activity.findViewById(R.id.bHelp).performClick();
        String helpSent = run.app.getString(R.string.you_responded) + " " + run.app.getString(R.string.respond_help);
        // Waits on the text rather than the child index, because the child is already 1 after the
        // OK answer.
        SdkRun.waitFor(() -> helpSent.equals(activity.tvCheckInResponse.getText().toString()));
        assertEquals(1, activity.vaResponse.getDisplayedChild());
    }
}
