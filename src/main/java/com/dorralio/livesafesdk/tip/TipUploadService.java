/*
 * Uploads one locally stored tip on the IntentService worker thread. The intent carries the local
 * row id; the row is read back from TipTable and posted through TipWebService, and the server's
 * reply drives TipTable's status changes to in progress, succeeded or failed. Once the tip itself
 * succeeds, its media files are uploaded one at a time. Each file is tracked in MediaTable and
 * shown through MediaNotificationController progress and failure notifications. The service must
 * be started with createIntent, since onHandleIntent rejects intents without the row id extra.
 */
package com.dorralio.livesafesdk.tip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.dorralio.livesafesdk.base.ZensaRixSDK;

import java.io.File;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Uploads User tip with pictures or videos to server on background thread.
 */
public class TipUploadService extends IntentService {

    /** Retrieves local Tip ID from the specified intent. */
    protected static long getTipTableId(Intent intent) {
        // Returns -1 when the extra is absent, the same value TipTable.insert returns on a failed
        // insert, so validateIntent rejects both cases.
        return intent.getLongExtra("tipTableIdExtra", -1);
    }

    /**
     * Service is started with a tip ID which is
     * retrieved from the Tip in TipTable
     */
    public static Intent createIntent(Context context, long tipTableId) {
        Intent intent = new Intent(context, TipUploadService.class);
        intent.putExtra("tipTableIdExtra", tipTableId);
        return intent;
    }

    /**
     * Checks for a valid Tip ID in the param intent
     */
    protected static void validateIntent(Intent intent) {
        if (getTipTableId(intent) == -1) {
            throw new IllegalStateException("Invalid intent used to start service! " +
                    "Did you forget to call createIntent?");
        }
    }

    protected TipWebService webService;
    protected MediaNotificationController mediaNotificationController;

    public TipUploadService() {
        super(TipUploadService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fails fast with IllegalStateException, before any table or notification setup, if the
        // row id is missing.
        validateIntent(intent);
        MediaNotificationController.init(this);
        mediaNotificationController = MediaNotificationController.getInstance();
        webService = new TipWebService(this);
        final long tipTableId = getTipTableId(intent);
        // init opens the table if this process has not done so yet, so the getInstance calls later
        // in this method and in the static callbacks pass Validate.notNull.
        final Tip tip = TipTable.init(this).get(tipTableId);

        // If the row was never written or has been removed, there is nothing to upload and no
        // status is changed.
        if (tip == null) {
            return;
        }


        // Marks the row IN_PROGRESS and publishes the reloaded tip to upload-start subscribers
        // before the network call begins.
        TipTable.getInstance().onUploadStart(tipTableId);

        // submit subscribes on the io scheduler and observes on the main thread, so the steps
        // below run on the main thread and onHandleIntent returns without waiting for the reply.
        webService.submit(tip)
                .doOnNext(new Action1<Tip>() {
                    @Override
                    public void call(Tip serverTip) {
                        // before uploading media, update the tip id received from server
                        tip.updateMediaTipId(serverTip.id);
                    }
                })
                .map(new Func1<Tip, Tip>() {
                    // Besides the media list, orgId is also copied from the local tip, so the
                    // success record and the media uploads both see the local values.
                    @Override
                    public Tip call(Tip serverTip) {
                        // add media back to the tip pulled in from the server,
                        // because it is not returned
                        return new Tip.Builder(serverTip)
                                .addMedia(tip.media)
                                .setOrgId(tip.orgId)
                                .tip;
                    }
                })
                .doOnNext(new Action1<Tip>() {
                    @Override
                    public void call(Tip serverTip) {
                        // Stores the server tipId and dateCreated on the local row with SUCCEEDED
                        // before any media upload starts, so the tip counts as uploaded even if
                        // every file later fails.
                        TipUploadService.onTipUploadSuccess(serverTip, tipTableId);
                    }
                })
                .subscribe(new Action1<Tip>() {
                    @Override
                    public void call(Tip serverTip) {
                        // Media uploads run on the io scheduler in a separate subscription.
                        // Per-file responses are ignored here because uploadMediaFiles already
                        // records each outcome in MediaTable and in notifications.
                        uploadMediaFiles(serverTip)
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Action1<MediaRsp>() {
                                    @Override
                                    public void call(MediaRsp mediaRsp) {
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                });
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors from submit or from the doOnNext and map steps above land here.
                        // They mark the row FAILED and pass the local tip, not a server reply, to
                        // fail subscribers.
                        TipUploadService.onTipUploadFail(throwable, tip, tipTableId);
                    }
                });
    }

    /**
     * Relies on TipTable having been initialized, which onHandleIntent does before it subscribes.
     */
    protected static void onTipUploadSuccess(final Tip serverTip, final long tipTableId) {
        TipTable.getInstance().onUploadSuccess(serverTip, tipTableId);
    }

    protected static void onTipUploadFail(final Throwable throwable, final Tip failTip, final long tipTableId) {
        throwable.printStackTrace();
        TipTable.getInstance().onUploadFail(failTip, tipTableId);
    }

    /**
     * Uploads all files of the provided Tip with its own notifications.
     *
     * @param serverTip The tip whose media files are uploaded
     * @return An Observable emitting the server response for each uploaded file
     */
    protected final Observable<MediaRsp> uploadMediaFiles(final Tip serverTip) {
        // MediaTable is opened with the context held by the SDK singleton, not with this service.
        final MediaTable mediaTbl = MediaTable.init(ZensaRixSDK.getInstance().getContext());
        // Each media item is inserted into MediaTable as it is emitted, before its upload is set
        // up, so every file gets a row even if its upload then fails.
        return Observable.from(serverTip.media)
                .doOnNext(new Action1<Media>() {
                    @Override
                    public void call(Media media) {
                        mediaTbl.insert(media);
                    }
                })
                .concatMap(new Func1<Media, Observable<MediaRsp>>() {
                    // concatMap subscribes to a file's upload only after the previous one
                    // completes, so files go up in list order and progress notifications appear
                    // one file at a time.
                    @Override
                    public Observable<MediaRsp> call(final Media media) {
                        return webService.addMedia(media)
                                .doOnNext(new Action1<MediaRsp>() {
                                    @Override
                                    public void call(MediaRsp mediaRsp) {
                                        // On a response, the progress notification is removed, the
                                        // server media id from the first list entry is stored, and
                                        // the row is marked succeeded. The local file is deleted
                                        // only after its row has been updated.
                                        mediaNotificationController.removeMediaNotification(media);
                                        mediaTbl.updateMediaId(media.rowId,
                                                (mediaRsp.mediaList.isEmpty() ? null
                                                        : mediaRsp.mediaList.get(0)).mediaId);
                                        mediaTbl.onUploadSuccess(media, media.rowId);
                                        new File(media.filePath).delete();
                                    }
                                })
                                .doOnError(new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        mediaTbl.onUploadFail(media, media.rowId);
                                        mediaNotificationController.showUploadFailNotification(
                                                media);
                                    }
                                })
                                .doOnSubscribe(new Action0() {
                                    // doOnSubscribe fires when concatMap reaches this file, so the
                                    // progress notification and the IN_PROGRESS status start only
                                    // when this file's upload actually begins.
                                    @Override
                                    public void call() {
                                        mediaNotificationController.showUploadProgressNotification(
                                                media);
                                        mediaTbl.onUploadStart(media.rowId);
                                    }
                                })
                                // A failed file ends only its own upload, so the later files
                                // still go.
                                .onErrorResumeNext(Observable.<MediaRsp>empty());
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    // Because each inner error is replaced by an empty stream, this handler sees
                    // only failures outside the per-file requests, such as ones thrown by the
                    // MediaTable insert or while a file's request is being built.
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }
}
