package com.dorralio.livesafesdk.common;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * A Table whose rows are uploaded; it announces inserts and each upload's start, success and
 * failure. Subscribers touch views, so they are called on the main thread.
 */
public class UploadTable<T> extends Table {
	/**
	 * PublishSubject replays nothing, so a subscriber sees only events emitted after it
	 * subscribes.
	 */
	protected final PublishSubject<T> uploadStartSubject = PublishSubject.create();
	protected final PublishSubject<T> uploadSuccessSubject = PublishSubject.create();
	protected final PublishSubject<T> uploadFailSubject = PublishSubject.create();
	protected final PublishSubject<T> onInsertSubject = PublishSubject.create();

	public Observable<T> getInsertObservable() {
		// observeOn applies per subscriber; the subject itself emits on whatever thread calls
		// onNext.
		return onInsertSubject.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<T> getUploadStartObservable() {
		return uploadStartSubject.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<T> getUploadSuccessObservable() {
		return uploadSuccessSubject.observeOn(AndroidSchedulers.mainThread());
	}

	public Observable<T> getUploadFailObservable() {
		return uploadFailSubject.observeOn(AndroidSchedulers.mainThread());
	}
}
