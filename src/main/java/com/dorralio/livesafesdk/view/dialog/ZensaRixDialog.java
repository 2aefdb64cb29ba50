/*
 * Base dialog whose constructor inflates the subclass's getLayoutId layout into root, sets it as
 * the unpadded view, and lets outside taps cancel.
 */
package com.dorralio.livesafesdk.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

abstract class ZensaRixDialog extends AlertDialog {
    ViewGroup root;

    ZensaRixDialog(Context context) {
        super(context);

        root = (ViewGroup) LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
        setCanceledOnTouchOutside(true);
        setView(root, 0, 0, 0, 0);
    }

    abstract protected int getLayoutId();
}
