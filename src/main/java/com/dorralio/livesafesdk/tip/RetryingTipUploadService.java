/*
 * Uploads one stored tip and then its media files, retrying the tip request on error. It reads the
 * tip row, marks the upload as started, and submits the tip with a RetryWithDelay retry policy.
 * The server's tip id is then copied into the media, the tip is rebuilt with the local media and
 * org id, and success is recorded. Media uploads start on the io scheduler without waiting for
 * them. An error that outlasts the retries goes to onTipUploadFail.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.content.Intent;

import com.dorralio.livesafesdk.rest.helpers.RetryWithDelay;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RetryingTipUploadService extends TipUploadService {
  private final int RETRY_DELAY_MS = 30000;
  private final int RETRY_ITERATIONS = 6;

  /**
   * Carries the local tip row id under the "tipTableIdExtra" key.
   */
  public static Intent createIntent(Context context, long tipTableId) {
    Intent service = new Intent(context, RetryingTipUploadService.class);
    service.putExtra("tipTableIdExtra", tipTableId);
    return service;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    validateIntent(intent);

    // init must come before getInstance, which returns the instance that init created.
    MediaNotificationController.init(this);
    mediaNotificationController = MediaNotificationController.getInstance();
    webService = new TipWebService(this);
    final long tipTableId = getTipTableId(intent);

    // RetryWithDelay decides whether a failed submit is subscribed to again and after what wait.
    final Func1<Observable<? extends Throwable>, Observable<?>> waitOntError = new RetryWithDelay();
    TipTable tipTable = TipTable.init(this);
    final Tip tip = tipTable.get(tipTableId);
    // A missing row ends the work without any status change or callbacks.
    if (tip == null) return;
      TipTable.getInstance().onUploadStart(tipTableId);
    // blocks the service thread until the tip upload finishes
    webService.submit(tip)
      .retryWhen(waitOntError)
      .doOnNext(new Action1<Tip>() {
        @Override
        public void call(Tip serverTip) {
          // Passes the server-assigned tip id to the local media before the tip is rebuilt, so the
          // media uploads carry that id.
          tip.updateMediaTipId(serverTip.id);
        }
      })
      .map(new Func1<Tip, Tip>() {
        @Override
        public Tip call(Tip serverTip) {
          // The result combines the server's tip with the local media list and orgId.
          return new Tip.Builder(serverTip).addMedia(tip.media).setOrgId(tip.orgId).tip;
        }
      })
      .doOnNext(new Action1<Tip>() {
        @Override
        public void call(Tip serverTip) {
          // Success is recorded before any media upload begins.
          onTipUploadSuccess(serverTip, tipTableId);
        }
      }).toBlocking().subscribe(
        new Action1<Tip>() {
          @Override
          public void call(Tip tip) {
            // Runs on the io scheduler and is not awaited, so onHandleIntent can return while
            // media is still uploading; media errors are only printed.
            uploadMediaFiles(tip)
              .subscribeOn(Schedulers.io())
              .subscribe(new Action1<Object>() {
                         @Override
                         public void call(Object o) {
                           // nothing to do on next
                         }
                       },
                       new Action1<Throwable>() {
                         @Override
                         public void call(Throwable throwable) {
                           throwable.printStackTrace();
                         }
                       });
          }
        },
        new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            // Reached only when submit still fails after retryWhen stops retrying.
            onTipUploadFail(throwable, tip, tipTableId);
          }
        }

      );
  }
}
