/*
 * Handles the people /add bridge call by opening the system's insert-contact screen, prefilled
 * from the URL's parameters. bridgeToApp builds the intent and launches it through the activity,
 * which later hands the screen's result to returnFromActivity. When that result is a success, the
 * page's JavaScript callback is notified.
 */
package welbemex.kurogo.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.kgourl.KGOURL;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeContactHandler extends WebBridgeHandler{
    public static final String TAG = "WebBridgeContactHandler";
    
    protected WebBridgeContactHandler(KGOURL url, ModuleActivity activity) {
        super(url, activity);
    }

    @Override
    public final void returnFromActivity(int resultCode, Intent data) {
        // Only RESULT_OK reports {"added": true}; a cancelled or failed insert, or a gone
        // activity, sends no callback at all.
        if (resultCode == Activity.RESULT_OK && mActivity.get() != null) {
            JSONObject result = new JSONObject();
            try {
                result.put("added", true);
                mActivity.get().callJavascriptCallback(mCallbackId, result, null);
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
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // A full name parameter takes priority over the split first and last name parts.
        if (getURL().hasParam("name")) {
            String name = getURL().getParam("name");
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        } else {
            String first = getURL().getParam("firstname");
            String last = getURL().getParam("lastname");
            // Joins the parts with one space, so firstname Ada and lastname Lovelace give "Ada
            // Lovelace". With only one part, that part is used; with neither, the name extra is
            // put as null.
            if (first != null) {
                if (last != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, first + " " + last);
                } else {
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, first);
                }
            } else {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, last);
            }
        }
        
        if (getURL().hasParam("email")) {
            String email = getURL().getParam("email");
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        
        if (getURL().hasParam("phone")) {
            String phone = getURL().getParam("phone");
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }

        if (getURL().hasParam("title")) {
            String title = getURL().getParam("title");
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        }

        // Return to the app once the contact has been saved
        intent.putExtra("finishActivityOnSaveCompleted", true);
        
        // The activity is given this handler so the screen's result comes back to
        // returnFromActivity.
        activity.startActivityForHandler(intent, this, 8);
    }

}
