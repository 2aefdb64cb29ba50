/*
 * Drives retryWhen: each upstream error becomes either a timer that triggers resubscription after
 * a fixed delay, or the same error, which ends the retries. retryCount lives in the instance and
 * is never reset, so later subscriptions see the count reached by earlier ones.
 */
package com.dorralio.livesafesdk.rest.helpers;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final int DEFAULT_RETRIES = 3;
    private final int DEFAULT_DELAY = 2 * 1000;

    final int maxRetries;
    final int retryDelayMillis;
    int retryCount;

    /**
     * Gives 6 as maxRetries and a 30000 ms delay.
     */
    public RetryWithDelay() {
        this.maxRetries = this.DEFAULT_RETRIES * 2;
        this.retryDelayMillis = DEFAULT_DELAY * 15;
        this.retryCount = 0;
    }

    /**
     * The byte value is unused and only selects these quick settings: 3 as maxRetries and a 2000
     * ms delay.
     */
    public RetryWithDelay(byte quick) {
        this.maxRetries = this.DEFAULT_RETRIES;
        this.retryDelayMillis = this.DEFAULT_DELAY;
        this.retryCount = 0;
    }

    @Override
    public final Observable<?> call(final Observable<? extends Throwable> inputObservable) {
        return inputObservable.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public final Observable<?> call(final Throwable throwable) {
                // The pre-increment allows maxRetries - 1 retries: with 3, errors 1 and 2 retry
                // and error 3 is passed on.
                if (++retryCount < maxRetries) {
                    return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
