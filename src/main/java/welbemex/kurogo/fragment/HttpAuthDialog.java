/*
 * Asks the user for HTTP basic-auth credentials for a host and an optional realm. newInstance
 * stores both in the arguments, and onCreateDialog builds the message, the title and the username
 * and password form from them. Every outcome is reported through
 * OKGoCachingAuthenticator.loginFromDialog with mNetObjects. Real credentials go with the
 * activity, while Cancel, back, outside taps and empty fields pass nulls. onDismiss then hides the
 * activity's loader and resumes a visible WebFragment.
 */
package welbemex.kurogo.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoCachingAuthenticator;
import welbemex.kurogo.utils.DialogUtils;

public class HttpAuthDialog extends AppCompatDialogFragment {

    public static final String TAG = "HttpAuthDialog";

    public static HttpAuthDialog newInstance(String host, String realm) {
        //  create bundle
        Bundle arguments = new Bundle();
        arguments.putString("host", host);
        // A null or empty realm is left out, so onCreateDialog finds no "realm" key and the dialog
        // has no title.
        if (!TextUtils.isEmpty(realm)) {
            arguments.putString("realm", realm);
        }
        // create fragment
        HttpAuthDialog dialogFragment = new HttpAuthDialog();
        dialogFragment.setArguments(arguments);

        return dialogFragment;
    }

    /**
     * Not in the arguments bundle; it lives on the instance, which setRetainInstance keeps across
     * configuration changes, and every loginFromDialog call passes it along.
     */
    public OKGoCachingAuthenticator.DialogMaker mNetObjects;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, getTheme());
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        Bundle args = getArguments();
        // Reads getArguments() without a null check, so the fragment needs to come from
        // newInstance, which always sets the bundle.
        String host = args.getString("host");
        String realm = null;
        if (args.containsKey("realm")) {
            realm = args.getString("realm");
        }
        String message;
        // With host "intranet" the message is the append_credentials string, a space, then
        // "intranet"; with a null or empty host it is the credentials string alone.
        if (TextUtils.isEmpty(host)) {
            message = getString(R.string.credentials);
        } else {
            message = getString(R.string.append_credentials) + " " + host;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (!TextUtils.isEmpty(realm)) {
            builder.setTitle(realm).setMessage(message);
        } else {
            builder.setMessage(message);
        }

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.basic_auth_form, null);
        builder.setView(layout);

        // Captured once and cast to ModuleActivity for both button handlers.
        final ModuleActivity activity = (ModuleActivity) getActivity();
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // resume the current web page when the dialog is cancelled
                WebFragment webFragment = (WebFragment) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.content_frame);
                // The web fragment is resumed only when it is in layout or visible and still has a
                // web view.
                if (webFragment != null && (webFragment.isInLayout() || webFragment.isVisible())
                        && webFragment.mWebView != null) {
                    webFragment.onResume();
                }

                // report the cancelled login without credentials
                OKGoCachingAuthenticator.loginFromDialog(null, null, null, mNetObjects);
                HttpAuthDialog.this.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // pass the entered credentials on
                EditText usernameText = (EditText) layout.findViewById(R.id.basic_auth_username_text);
                EditText passwordText = (EditText) layout.findViewById(R.id.basic_auth_password_text);
                String username = usernameText.getText().toString().trim();
                String password = passwordText.getText().toString().trim();
                // Both fields are trimmed, and both must be non-empty. If either is empty, a toast
                // asks for them and, as the button closes the dialog, the login is reported as
                // cancelled.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {

                    // The activity is passed only together with real credentials.
                    OKGoCachingAuthenticator.loginFromDialog(activity, username, password, mNetObjects);
                    HttpAuthDialog.this.dismiss();
                } else {
                    DialogUtils.showToast(getString(R.string.credentials));
                    OKGoCachingAuthenticator.loginFromDialog(null, null, null, mNetObjects);

                }
            }
        });
        return builder.create();

    }

    /**
     * The back key or a tap outside reports the cancelled login, as the Cancel button does.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        OKGoCachingAuthenticator.loginFromDialog(null, null, null, mNetObjects);
    }

    /**
     * Runs after every dismissal, whichever path closed the dialog. Unless the activity is gone or
     * finishing, it hides the loader and resumes the web fragment if it is visible.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null || activity.isFinishing()) {

            return;
        }
        activity.showLoaderView(false);
        WebFragment webFragment = activity.getWebFragment();
        if (null != webFragment) {

            if (webFragment.isVisible()) {

                webFragment.onResume();
            }
        }
    }
}
