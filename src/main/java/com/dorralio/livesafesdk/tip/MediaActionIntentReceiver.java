/*
 * Handles the Cancel and Retry actions of a failed-upload notification. It first clears that
 * media's notification. Cancel deletes the media's MediaTable row. Retry re-uploads through
 * TipWebService, recording the start, success or failure in MediaTable and showing a progress or
 * failure notification.
 */
package com.dorralio.livesafesdk.tip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rx.functions.Action0;
import rx.functions.Action1;

public final class MediaActionIntentReceiver extends BroadcastReceiver {

    /**
     * Action and extra names are prefixed with the simple class name; MediaNotificationController
     * builds its intents from these same constants, so they must stay shared.
     */
    static final String ACTION_EVENT_RETRY = String.format("%s.%s", MediaActionIntentReceiver.class.getSimpleName(), "retry");
    static final String ACTION_EVENT_CANCEL = String.format("%s.%s", MediaActionIntentReceiver.class.getSimpleName(), "cancel");
    static final String EXTRA_MEDIA =  String.format("%s.%s", MediaActionIntentReceiver.class.getSimpleName(), "mediaExtra");

    @Override
    public void onReceive(final Context context, Intent intent) {
        // init always replaces the controller singleton with one bound to this context, so
        // getInstance on the next line is never null here.
        MediaNotificationController.init(context);
        final MediaNotificationController mediaNotificationController = MediaNotificationController.getInstance();
        final String action = intent.getAction();
        final Media media = intent.getParcelableExtra(EXTRA_MEDIA);

        mediaNotificationController.removeMediaNotification(media);

        if (action.equals(ACTION_EVENT_CANCEL)) {
            MediaTable.init(context).delete(media.rowId);
        } else if (action.equals(ACTION_EVENT_RETRY)) {

            new TipWebService(context).addMedia(media)
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            MediaTable.init(context).onUploadStart(media.rowId);
                            mediaNotificationController.showUploadProgressNotification(media);
                        }
                    })
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            MediaTable.init(context).onUploadSuccess(media, media.rowId);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            MediaTable.init(context).onUploadFail(media, media.rowId);
                            mediaNotificationController.showUploadFailNotification(media);
                        }
                    });
        }

    }
}
