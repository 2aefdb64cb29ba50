/*
 * Finishes a successful fingerprint check once its success animation ends: it hands the dialog's
 * "url" argument to the hosting ModuleActivity's runAPITask, then dismisses the dialog.
 */
package welbemex.kurogo.fragment;

import android.animation.Animator;

import welbemex.kurogo.activity.ModuleActivity;

class FingerprintAnimationEndListener implements Animator.AnimatorListener {

    final FingerprintDialog fingerprintDialog;

    FingerprintAnimationEndListener(FingerprintDialog fingerprintDialog) {

        this.fingerprintDialog = fingerprintDialog;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (fingerprintDialog.getActivity() != null) {

            if (fingerprintDialog.getArguments() != null) {

                ((ModuleActivity) fingerprintDialog.getActivity()).runAPITask(fingerprintDialog.getArguments().getString("url"));
            }
        }
        // This call sits outside both checks, so the dialog closes even when there is no activity
        // or no arguments to pass the url on from.
        fingerprintDialog.dismiss();
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
