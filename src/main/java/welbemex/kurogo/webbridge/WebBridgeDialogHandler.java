/*
 * Handles the dialog /alert and /action bridge calls by showing a native dialog built from the
 * URL's title, message and button parameters, then reporting the tapped button to the page's
 * JavaScript callback. bridgeToApp chooses between an AlertDialog, which has up to three buttons
 * or a list of items, and a SimpleDialog fragment for several extra buttons with a message.
 * getCallbackListener makes the button listeners that send a fixed key and value.
 */
package welbemex.kurogo.webbridge;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.SimpleDialog;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeDialogHandler extends WebBridgeHandler {
    public static final String TAG = "WebBridgeDialogHandler";
    
    protected WebBridgeDialogHandler(KGOURL url, ModuleActivity activity) {
        super(url, activity);
    }

    @Override
    public final void bridgeToApp() {
        final ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        // Any other path is logged and ignored without calling back.
        if (!mAction.equals("/alert") && !mAction.equals("/action")) {
            Log.e(TAG, "bad parameters for dialog webbridge: " + mAction);
            return;
        }
        // An empty or missing cancelButtonTitle falls back to the platform's localized Cancel
        // label.
        String cancelBtnTitle = !TextUtils.isEmpty(getURL().getParam("cancelButtonTitle")) ? getURL().getParam("cancelButtonTitle") : activity.getString(android.R.string.cancel);
        String title = getURL().getParam("title");
        String message = getURL().getParam("message");
        String destructiveBtnTitle = getURL().getParam("destructiveButtonTitle");
        String[] entries = null;
        
        String otherBtnTitles = getURL().getParam("otherButtonTitles");
        if (!TextUtils.isEmpty(otherBtnTitles)) {
            // Titles are comma separated, so a title cannot itself contain a comma; "Yes,No" gives
            // two entries.
            entries = otherBtnTitles.split(",");
        }

        // Use an AlertDialog unless otherButtonTitles contains more than one
        // title and there is a message; in that case put up a SimpleDialog
        // with the other buttons followed by the cancel button.
        int otherBtnCount = (entries != null && entries.length > 0 ? entries.length : -1);
        // otherBtnCount is -1 when no titles were given. For example, "A,B" with an empty message
        // stays in this branch and shows a tappable list, while "A,B" with a message goes to the
        // SimpleDialog branch.
        if (otherBtnCount <= 1 || TextUtils.isEmpty(message)) {
            AlertDialog.Builder builder = DialogUtils.getBuilderBack(activity, title, message);
            
            int count = 0;
            OnClickListener listener;
            // The destructive button takes the positive slot and reports {"button":
            // "destructive"}; count records that the slot is taken.
            if (!TextUtils.isEmpty(destructiveBtnTitle)) {
                listener = getCallbackListener(activity, "button", "destructive");
                builder.setPositiveButton(getURL().getParam("destructiveButtonTitle"), listener);
                count ++;
            }
            
            // Cancel reports its own title text as the button value, for example {"button":
            // "Cancel"}.
            listener = getCallbackListener(activity, "button", cancelBtnTitle);
            builder.setNegativeButton(cancelBtnTitle, listener);
            
            // This is reached only with an empty message, since more than one title with a message
            // takes the other branch. The list reports the tapped item's index as a number.
            if (otherBtnCount > 1) {
                listener = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("button", which);
                            activity.callJavascriptCallback(mCallbackId, result, null);
                            dialog.dismiss();
                        } catch (JSONException e) {
                        }
                    }
                                        
                };
                builder.setItems(entries, listener);
            } else if (otherBtnCount == 1) {
                // A single extra button uses the positive slot when it is free, and the neutral
                // slot otherwise; either way it reports the string "0".
                if (count == 0) {
                    listener = getCallbackListener(activity, "button", "0");
                    builder.setPositiveButton(entries[0], listener);
                } else {
                    listener = getCallbackListener(activity, "button", "0");
                    builder.setNeutralButton(entries[0], listener);
                }
            }
                        
            builder.create().show();
        } else {
            // Sized as the extra titles plus cancel, so "A,B" gives ["A", "B", "Cancel"] with
            // cancel last.
            String[] btnTitles = new String[otherBtnCount + 1];
            for (int i = 0; i < entries.length; i ++) {
                btnTitles[i] = entries[i];
            }
            
            btnTitles[entries.length] = cancelBtnTitle;

            SimpleDialog dialog = SimpleDialog.newInstance(title, message, btnTitles, mCallbackId);
            dialog.show(activity.getSupportFragmentManager(), SimpleDialog.TAG);
        }

    }
    
    /**
     * Each listener reports {key: value} to this handler's callback and dismisses the dialog; a
     * JSONException while building the result skips both steps.
     */
    private OnClickListener getCallbackListener(final ModuleActivity activity, final String key, final String value) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject result = new JSONObject();
                    result.put(key, value);
                    activity.callJavascriptCallback(mCallbackId, result, null);
                    dialog.dismiss();
                } catch (JSONException e) {
                }
            }
            
        };
        return listener;
    }
}
