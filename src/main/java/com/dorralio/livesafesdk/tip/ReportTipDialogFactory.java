/*
 * Builds the tip-report screen's upload-failed and exit-confirmation alert dialogs; the caller
 * supplies the action for the positive button of each.
 */
package com.dorralio.livesafesdk.tip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorralio.livesafesdk.R;

class ReportTipDialogFactory {
  /**
   * Shared negative-button action that only closes the dialog.
   */
  private static DialogInterface.OnClickListener simpleOnClickListener = new DialogInterface.OnClickListener() {
    public final void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
    }
  };

  /**
   * Its only button runs the caller's listener, so the caller decides what happens after the
   * failure is shown.
   */
  static AlertDialog tipSubmitFailed(Context context, DialogInterface.OnClickListener listener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
      .setTitle(R.string.activity_report_tip_upload_failed_popup_title)
      .setMessage(R.string.activity_report_tip_upload_failed_popup_message)
      .setCancelable(true)
      .setPositiveButton(R.string.activity_report_tip_upload_failed_popup_dismiss_button, listener);
    return builder.create();
  }

  /**
   * Exit runs the caller's listener, and Cancel only dismisses.
   */
  static AlertDialog exitWarning(Context context, DialogInterface.OnClickListener listener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context)
      .setMessage(R.string.activity_report_tip_popup_exit_msg)
      .setCancelable(true)
      .setPositiveButton(R.string.exit, listener)
      .setNegativeButton(R.string.cancel, simpleOnClickListener);

    return builder.create();
  }
}
