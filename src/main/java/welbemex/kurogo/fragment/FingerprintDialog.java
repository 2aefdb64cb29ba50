/*
 * Shows a fingerprint prompt and routes its outcome. newInstance stores the target url in the
 * arguments, where the cancel listener, the password button and FingerprintAnimationEndListener
 * all read it back. onResume starts a scan tied to a fresh CancellationSignal, and onPause cancels
 * that signal, so the sensor listens only while the fragment is resumed. AuthCallbacks turns scan
 * events into icon, text and colour changes. On success, the end of the animation passes the url
 * on. The password button switches to password login, and the Cancel button cancels the dialog,
 * which sends navigation to a backup url or back.
 */
package welbemex.kurogo.fragment;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.utils.LoginUtils;

/**
 * The annotation only silences lint for calls that need API 23, such as Resources.getColor with a
 * theme in the callbacks; it adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "FingerprintDialog";
    protected TextView mTextViewStatus;
    protected ImageView mImageViewStatus;
    /**
     * Replaced in each onResume and cancelled in onPause; a cancelled CancellationSignal stays
     * cancelled, so a new one is needed for every scan.
     */
    private CancellationSignal mCancellationSignal;


    public static FingerprintDialog newInstance(String url) {

        FingerprintDialog dialog = new FingerprintDialog();
        Bundle arguments = new Bundle();
        arguments.putString("url", url);
        dialog.setArguments(arguments);

        return dialog;
    }

    /**
     * Returns true only when fingerprint hardware is detected and at least one fingerprint is
     * enrolled; enrollment is checked only once hardware is found.
     */
    public static boolean gotFingerprint(Context context) {

        FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
        boolean hasFingerPrint = fingerprintManager.isHardwareDetected();

        if (hasFingerPrint) {

            return fingerprintManager.hasEnrolledFingerprints();
        }

        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Retaining the instance keeps this object, and any state set on it, across configuration
        // changes; the scan still stops in onPause and restarts in onResume.
        setRetainInstance(true);
        setStyle(STYLE_NO_TITLE, getTheme());

    }

    @Override
    public final void onResume() {

        super.onResume();
        // Each resume builds a new callback and signal, so a scan started before a pause is not
        // tied to the new signal.
        FingerprintManagerCompat.AuthenticationCallback callbacks = new AuthCallbacks();
        mCancellationSignal = new CancellationSignal();
        // Without a context no scan starts, but the cancel listener below is still installed.
        if (getContext() != null) {

            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(getContext());
            // No crypto object is passed, so a success only means an enrolled finger matched; it
            // is not bound to any key.
            fingerprintManager.authenticate(null, 0, mCancellationSignal, callbacks, null);
        }

        // This listener runs when the dialog is cancelled, for example through dialog.cancel()
        // from the positive (Cancel) button, and decides where navigation goes.
        this.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                ModuleActivity activity = (ModuleActivity)getActivity();
                if (activity == null) {
                    return;
                }

                // While a login is loading, the site fallback may take over the cancel.
                Object loginLoaderTag = activity.getToolbar().getTag(R.id.loginLoader);
                // When the toolbar carries a loginLoader tag and checkSiteFallback returns true,
                // that fallback handles the cancel and nothing below runs.
                if (loginLoaderTag != null) {
                    if (KGONavigationManager.checkSiteFallback(activity)) {
                        return;
                    }
                }

                if (activity == null || getArguments() == null) { return; }

                KGOURL loginUrl = KGOURL.forString(getArguments().getString("url"));
                // The pending login redirect is cleared whichever branch follows.
                KGONavigationManager.clearLoginRedirect();
                // A parsable url with a backup url navigates to the backup. A parsable url without
                // one does nothing more. A missing or unparsable url pops the back stack and logs
                // an error.
                if (loginUrl != null) {
                    KGOURL loginBackupUrl = KGONavigationManager.getLoginBackUrl(loginUrl);
                    if (null != loginBackupUrl) {
                        KGONavigationManager.navigateToUrl(activity, loginBackupUrl);

                        return;
                    }
                } else {
                    KGONavigationManager.popBackStack(activity);
                    Log.e(TAG, "no login refer params, no site backup url");
                }
            }
        });
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops listening while the dialog is not in front; the next onResume starts a new scan
        // with a new signal.
        mCancellationSignal.cancel();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        View content = LayoutInflater.from(getContext()).inflate(R.layout.fragment_fingerprint, null, false);
        mTextViewStatus = content.findViewById(R.id.fin_textViewStatus);
        mImageViewStatus = content.findViewById(R.id.fin_imageViewFingerprint);

        // Before the fragment is attached, the current activity held by KurogoApplication gives
        // the builder its context.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            activity = KurogoApplication.getApplication().sCurrentActivity;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The negative button carries the password label and the positive button the platform
        // Cancel label; onClick below tells them apart by which.
        builder.setTitle(R.string.fingerprint_optin_title).setView(content).setCancelable(false)
                .setNegativeButton(R.string.pwd, this)
                .setPositiveButton(android.R.string.cancel, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            // Switches to password login for the stored url. With no arguments, an unparsable url
            // or no activity, this branch does nothing itself.
            case DialogInterface.BUTTON_NEGATIVE:
                if (getArguments() != null) {

                    KGOURL loginUrl = KGOURL.forString(getArguments().getString("url"));
                    ModuleActivity activity = (ModuleActivity) getActivity();
                    if (loginUrl == null || activity == null) {
                    } else {

                        // A login fragment is told to use its password field; any other login url
                        // opens TabLoginActivity for LOGIN_REQUEST_CODE, and the dialog is
                        // dismissed only after that start.
                        if (LoginUtils.isLoginFragment(loginUrl)) {
                            dialog.dismiss();
                            KGONavigationManager.setLoginFragmentUsePassword(activity, loginUrl);
                        } else{

                            KGONavigationManager.startActivity(activity,
                                    TabLoginActivity.newInstance(activity, loginUrl), TabLoginActivity.LOGIN_REQUEST_CODE);
                            dialog.dismiss();
                        }
                    }
                }
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // cancel() rather than dismiss(), so the OnCancelListener set in onResume runs and
                // picks the destination.
                dialog.cancel();
                break;
        }

    }

    /**
     * Each callback first checks getActivity(), because the scan can report after the fragment has
     * detached, when its views and resources are no longer usable.
     */
    class AuthCallbacks extends FingerprintManagerCompat.AuthenticationCallback {

        @Override
        public final void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);

            if (getActivity() != null) {

                mImageViewStatus.setImageResource(R.drawable.ic_fingerprint_error);
                mTextViewStatus.setText(errString);
                mTextViewStatus.setTextColor(getResources().getColor(R.color.warning_color, getActivity().getTheme()));

                // rotationBy adds to the current angle, so repeated warnings keep turning the
                // icon: two of them leave it at 180 degrees, three at 270.
                mImageViewStatus.animate().rotationBy(90f).setInterpolator(new OvershootInterpolator(1.4f)).setDuration(500);
            }
        }

        @Override
        public final void onAuthenticationFailed() {
            super.onAuthenticationFailed();

            if (getActivity() != null) {
                CharSequence failed = getString(R.string.fingerprint_auth_failed);

                mImageViewStatus.setImageResource(R.drawable.ic_fingerprint_error);
                mTextViewStatus.setText(failed);
                mTextViewStatus.setTextColor(getResources().getColor(R.color.warning_color, getActivity().getTheme()));
                mImageViewStatus.animate().rotationBy(90f).setInterpolator(new OvershootInterpolator(1.4f)).setDuration(500);
            }
        }


        @Override
        public final void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);

            if (getActivity() != null) {

                mImageViewStatus.setImageResource(R.drawable.ic_fingerprint_error);
                mTextViewStatus.setText(helpString);
                mTextViewStatus.setTextColor(getResources().getColor(R.color.warning_color, getActivity().getTheme()));
                mImageViewStatus.animate().rotationBy(90f).setInterpolator(new OvershootInterpolator(1.4f)).setDuration(500);
            }
        }

        @Override
        public final void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);

            if (getActivity() != null) {

                mImageViewStatus.setImageResource(R.drawable.ic_fingerprint_success);
                mTextViewStatus.setText(getString(R.string.fingerprint_auth_success));
                mTextViewStatus.setTextColor(getResources().getColor(R.color.success_color, getActivity().getTheme()));
                mImageViewStatus.setRotation(60f);
                // Only this animation gets the end listener, which passes the url on and dismisses
                // the dialog.
                mImageViewStatus.animate().rotation(0f)
                        .setInterpolator(new DecelerateInterpolator(1.4f))
                        .setDuration(500)
                        .setListener(new FingerprintAnimationEndListener(FingerprintDialog.this));
            }
        }
    }
}
