/*
 * Shows a message, with an optional title, above a tappable list of button labels, and reports
 * which label was tapped. newInstance packs the title, message, labels and a callback id into the
 * fragment arguments. onCreateDialog reads them back to build an AlertDialog around the list.
 * onItemClick sends the tapped position to the hosting ModuleActivity's JavaScript callback under
 * that id and dismisses the dialog.
 */
package welbemex.kurogo.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleDialog extends AppCompatDialogFragment
        implements AdapterView.OnItemClickListener {
    public static final String TAG = SimpleDialog.class.getSimpleName();

    /**
     * An empty or null title is left out of the bundle, so onCreateDialog reads null and builds
     * the dialog without a title bar; the button labels are stored under the key TAG.
     */
    public static SimpleDialog newInstance(String title, String message, String[] buttons, int callbackId) {
        SimpleDialog dialogFrag = new SimpleDialog();

        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        args.putString("message", message);
        args.putStringArray(TAG, buttons);
        args.putInt("statusCallback", callbackId);
        dialogFrag.setArguments(args);

        return dialogFrag;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the same fragment instance across configuration changes, so the arguments and
        // callback id survive a rotation.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        super.onCreateDialog(bundle);

        Bundle arguments = getArguments();
        View contentView = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_simple_dialog, null, false);

        ListView listView = (ListView) contentView.findViewById(R.id.dlg_choices);
        FragmentActivity activity = getActivity();
        // When the fragment is not yet attached, the application's current activity is used as the
        // builder context.
        if (activity == null) {
            activity = KurogoApplication.getApplication().sCurrentActivity;
        }
        // Without arguments the list has no adapter and the dialog shows no message.
        if (arguments != null) {
            listView.setAdapter(new DLGAdapter(getContext(),
                    arguments.getStringArray(TAG)));
        }
        String title = null;
        String message = null;
        if (arguments != null) {
            title = arguments.getString("title");
            message = arguments.getString("message");
        }
        listView.setOnItemClickListener(this);

        if (title != null) {
            return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setCancelable(true).setView(contentView).create();
        }
        //no title
        return new AlertDialog.Builder(activity).setMessage(message)
                .setCancelable(true).setView(contentView).create();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The payload is the zero-based row index; for example, tapping the second label sends
        // {"button":1}.
        JSONObject data = new JSONObject();
        try {
            data.put("button", position);
            // The callback fires only while attached and with arguments, but the dialog is
            // dismissed either way unless building the JSON fails.
            if (getActivity() != null && getArguments() != null) {
                ((ModuleActivity) getActivity()).callJavascriptCallback(getArguments().getInt("statusCallback"),
                        data, null);
            }
            super.dismiss();
        } catch (JSONException e) {
            // ignored, dialog stays open
        }
    }

    /**
     * Shows each label as one row using the platform's selectable list item layout.
     */
    class DLGAdapter extends ArrayAdapter<String> {
        public DLGAdapter(Context context, String[] stringArray) {
            super(context, android.R.layout.simple_selectable_list_item,
                    stringArray);
        }
    }
}
