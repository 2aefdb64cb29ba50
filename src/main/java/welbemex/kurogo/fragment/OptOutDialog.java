package welbemex.kurogo.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;

import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.api.OKLoginRequest;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.site.KurogoSite;

/**
 * Present an opt in or out dialog after a login
 */

public class OptOutDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "OptOutDialog";
    /**
     * Static and weak, so the return target is shared by every instance and the last newInstance
     * call replaces it. It may be cleared before onDismiss runs, and is null in a new process where
     * the system recreated the dialog.
     */
    private static WeakReference<OKLoginRequest.FinishLogin> mReturnObject;

    public OptOutDialog() {

    }

    public static OptOutDialog newInstance(String authority, String loginToken, String returnURL, OKLoginRequest.FinishLogin returnObject) {
        OptOutDialog fragment = new OptOutDialog();
        Bundle args = new Bundle();
        // The authority is stored under the TAG key. onClick reads it back with that same key.
        args.putString(TAG, authority);
        args.putString("loginTokenAPI", loginToken);
        args.putString("returnURL", returnURL);
        fragment.setArguments(args);
        mReturnObject = new WeakReference<>(returnObject);
        return fragment;
    }

    /**
     * Generate the preference key for a credential identifier
     *
     * @param keyFromServerResponse the cred identifier
     * @return the identifier with the site home host appended
     */
    public static String getPreferenceKey(String keyFromServerResponse) {
        return keyFromServerResponse + Uri.parse(KurogoSite.getHomeUrl()).getHost();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained so that the dialog and its arguments survive rotation.
        this.setRetainInstance(true);
        setStyle(STYLE_NORMAL, getTheme());
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        int title;
        int prompt;

        if (FingerprintDialog.gotFingerprint((this.getContext()))) {
            title = R.string.fingerprint_optin_title;
            prompt = R.string.fprint_optin_prompt;
        } else {
            title = R.string.opt_title;
            prompt = R.string.opt_body;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(prompt)
                .setCancelable(true)
                .setNegativeButton(R.string.no, this)
                .setPositiveButton(R.string.yes, this);

        // Routing dismissal to this fragment makes onDismiss run for both buttons and for cancel
        // alike.
        builder.setOnDismissListener(this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Bundle args = this.getArguments();// args from dialog creator
                Intent serviceIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On M and above, the V23 encrypt service is used. OKLoginFragment clears the
                    // stored value under the same key prefix for each SDK level.
                    serviceIntent = EncryptServiceV23.newInstance(this.getContext(), args.getString(TAG), args.getString("loginTokenAPI"));
                } else {
                    serviceIntent = EncryptService.newInstance(this.getContext(), args.getString(TAG), args.getString("loginTokenAPI"));
                }

                this.getContext().startService(serviceIntent);

                dismiss();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;

        }
    }

    /**
     * The retained dialog's view teardown (rotation) dismisses the dialog with no choice made:
     * that dismissal is not reported.
     */
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Every dismissal, whether yes, no or cancel, returns through handleErrorReturnToAppHome
        // with the fallback URL.
        if (mReturnObject != null && mReturnObject.get() != null) {
            mReturnObject.get().handleErrorReturnToAppHome(this.getArguments().getString("returnURL"), true);
        } else {
            Log.e(TAG, "calling object is null");
        }

    }
}
