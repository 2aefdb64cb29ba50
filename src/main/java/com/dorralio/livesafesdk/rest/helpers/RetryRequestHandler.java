/*
 * Subscribes to a request and, on error, shows an alert dialog with the given message. The
 * dialog's retry button resubscribes to the same Observable, and a failed retry shows the dialog
 * again, so retrying continues until success, cancel or the activity is gone. The activity is held
 * weakly, and once it is gone or finishing the error is only printed. Whether a retry repeats the
 * work depends on the Observable re-running when subscribed.
 */
package com.dorralio.livesafesdk.rest.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.dorralio.livesafesdk.R;

import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.internal.operators.OperatorDoAfterTerminate;

/**
 * Runs requests and offers the user a retry dialog when they fail
 */
public class RetryRequestHandler {

    /**
     * A weak reference lets the activity be collected while a request is still pending.
     */
    WeakReference<Activity> activity;

    public RetryRequestHandler(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * @param request      the request to retry
     * @param onSuccess    the action to run when the request succeeds
     * @param failureMessage the message to display when the request fails
     */
    public final <T> void make(final Observable<T> request, final Action1<T> onSuccess,
                               final String failureMessage) {
        // onSuccess runs for each emitted item and errors go to handleFailure; completion has no
        // action.
        request.subscribe(onSuccess, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleFailure(throwable, request, onSuccess, failureMessage);
            }
        });
    }

    private void handleFailure(Throwable throwable, final Observable request, final Action1 onSuccess,
                               final String failureMessage) {
        throwable.printStackTrace();
        // Without a live, non-finishing activity, the failure ends here after the stack trace.
        if(activity != null && activity.get() != null && !activity.get().isFinishing()) {
            new AlertDialog.Builder(activity.get())
                    .setMessage(failureMessage)
                    .setPositiveButton(R.string.error_contacting_server_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // Dismissal is deferred until the retried request terminates, with
                            // success or error; on error, the recursive handleFailure builds a
                            // fresh dialog.
                            request.lift(new OperatorDoAfterTerminate<Object>(new Action0() {
                                @Override
                                public void call() {
                                    dialog.dismiss();
                                }
                            })).subscribe(onSuccess, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    handleFailure(throwable, request, onSuccess, failureMessage);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        }
    }
}
