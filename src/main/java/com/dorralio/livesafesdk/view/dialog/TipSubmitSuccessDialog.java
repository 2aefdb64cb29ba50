/*
 * Shows a dialog with a caller-supplied message and button text, in which one button only closes
 * the dialog and the other closes both the dialog and the activity that opened it. The base
 * constructor has already inflated root before this constructor looks up the views and routes both
 * clicks to onClick, which branches on the view id.
 */
package com.dorralio.livesafesdk.view.dialog;

import android.app.Activity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;

public class TipSubmitSuccessDialog extends ZensaRixDialog implements View.OnClickListener {
    /**
     * Kept so the back-to-home click can finish the screen; the base class only keeps a Context.
     */
    private Activity activity;

    public TipSubmitSuccessDialog(Activity activity, String buttonStringText, String messageStringText) {
        super(activity);
        this.activity = activity;
        // The lookups are valid only because super(activity) has already inflated root.
        final AppCompatButton btnSubmitTip = (AppCompatButton) root.findViewById(R.id.btnChat);
        final TextView message = (TextView) root.findViewById(R.id.message);
        final View btnBackToHome = root.findViewById(R.id.backToHome);

        btnSubmitTip.setOnClickListener(this);
        btnBackToHome.setOnClickListener(this);
        btnSubmitTip.setText(buttonStringText);
        message.setText(messageStringText);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.ls_tip_submit_success_dialog;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.btnChat) {
            dismiss();
        } else if (viewId == R.id.backToHome) {
            // The isFinishing check skips a second dismiss and finish when the activity is already
            // closing.
            if (!activity.isFinishing()){
                dismiss();
                activity.finish();
            }
        }
    }
}
