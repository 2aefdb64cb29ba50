package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.View;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.kgourl.KGOURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the system calendar insert screen filled from the bridge URL, and reports back to the page
 * when an event was added.
 */
public class WebBridgeAddToCalendarHandler extends WebBridgeHandler{
    public static final String TAG = "WebBridgeAddToCalendarHandler";
    
    protected WebBridgeAddToCalendarHandler(KGOURL url, ModuleActivity activity) {
        super(url, activity);
    }

    @Override
    public final void returnFromActivity(int resultCode, Intent data) {
        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        View refreshBtn = activity.getToolbar();
        // Tags the toolbar so the page is refreshed once the user comes back from the calendar.
        refreshBtn.setTag(R.string.refresh, true);
        // Only a non-null result is taken as an added event; the result code is not checked.
        if (data != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("added", true);
                activity.callJavascriptCallback(mCallbackId, result, null);
            } catch (JSONException e) {
            }
        }
    }
    
    @Override
    public final void bridgeToApp() {
        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        if (getURL().hasParam("start")) {
            // The start parameter is in seconds. For example 1500000000 becomes 1500000000000 ms.
            // Zero or negative values, and values that are not whole numbers, are left out.
            try {
                long startTime = Long.valueOf(getURL().getParam("start"));
                if (startTime > 0) {
                    // convert seconds to milliseconds
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 1000L * startTime);
                }
            } catch (NumberFormatException e) {
            }
        }

        if (getURL().hasParam("end")) {
            // Same rule as start: seconds, skipped when not above zero or not a whole number.
            try {
                long endTime = Long.valueOf(getURL().getParam("end"));
                if (endTime > 0) {
                    // convert seconds to milliseconds
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, 1000L * endTime);
                }
            } catch (NumberFormatException e) {
            }
        }
                
        if (getURL().hasParam("location")) {
            String location = getURL().getParam("location");
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }
        
        if (getURL().hasParam("title")) {
            String title = getURL().getParam("title");
            intent.putExtra(CalendarContract.Events.TITLE, title);
        }

        // allday parameter takes boolean as Strings, "true" or "1"
        String allDay = getURL().getParam("allday");
        // Any other value, or a missing parameter, leaves the event not all day.
        if (allDay != null && (allDay.equals("true") || allDay.equals("1"))) {
            intent.putExtra(CalendarContract.Events.ALL_DAY, true);
        }

        // description and url are appended together into the event's description field
        StringBuilder sb = new StringBuilder(0);
        if (getURL().hasParam("description")) {
            sb.append(getURL().getParam("description"));
        }
        if (getURL().hasParam("url")) {
            // A blank line goes between description and url only when both are present.
            if (sb.length() > 0) {
                sb.append("\n\n");
            }
            sb.append(getURL().getParam("url"));
        }
        if (sb.length() > 0) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, sb.toString());
            sb.setLength(0);
        }
        
        // Request code 88 sends the result back to this handler.
        activity.startActivityForHandler(intent, this, 88);
    }

}
