package welbemex.kurogo.webbridge;

import android.content.Intent;
import android.util.Log;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.kgourl.KGOURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the system share chooser with the title and URL the page supplied in the "_nativeAPI" JSON
 * parameter.
 */
public class WebBridgeShareHandler extends WebBridgeHandler {

    public static final String TAG = WebBridgeShareHandler.class.getSimpleName();

    /**
     * Creates a handler that reads the share url and title supplied by the current webpage and prompts the user
     * to share it.
     *
     * @param kgoUrl   the url, extracted from the WebBridge caller and parsed into a KGOURL.
     * @param activity the current module activity.
     */
    protected WebBridgeShareHandler(KGOURL kgoUrl, ModuleActivity activity) {
        super(kgoUrl, activity);
    }

    /** {@inheritDoc} */
    @Override
    public final void bridgeToApp() {

        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "web bridge activity reference is null");
            return;
        }

        JSONObject sharingTags = null;
        try {
            // A missing or malformed "_nativeAPI" value leaves sharingTags null, and the handler
            // returns without sharing or calling back.
            if (getURL().getParam("_nativeAPI") != null) {
                sharingTags = new JSONObject(getURL().getParam("_nativeAPI"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (sharingTags == null) {
            return;
        }

        // Create a plain text share intent.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        // Include the share title as subject and title.
        if (!sharingTags.isNull("shareTitle") &&
                sharingTags.optString("shareTitle", null) != null) {
            String shareTitle = sharingTags.optString("shareTitle", null);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            sendIntent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        }

        // Add the supplied share url.
        if (!sharingTags.isNull("shareURL") &&
                sharingTags.optString("shareURL", null) != null) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, sharingTags.optString("shareURL", null));
        }

        // Show a native dialog as the result, applying the title if supplied.
        String dialogTitle = getURL().getParam("title") != null ? getURL().getParam("title")
                : activity.getResources().getString(R.string.share_dialog_title);
        activity.startActivity(Intent.createChooser(sendIntent, dialogTitle));
    }

    /** {@inheritDoc} */
    @Override
    public final void returnFromActivity(int resultCode, Intent intent) {

        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Set the flag to refresh the page on return.
        activity.getToolbar().setTag(R.string.refresh, Boolean.TRUE);
    }
}
