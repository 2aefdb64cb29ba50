/*
 * Tip is a tip record that Gson fills from JSON, Android can pass as a Parcel, and callers
 * assemble through Builder. submit stores the tip through TipTable only if it has no row id yet.
 * It then listens on TipTable's shared upload success and failure streams, and reacts only to
 * events whose row id matches this tip. After the first match it calls the matching callback and
 * unsubscribes both listeners. submitTipWithRetry runs submit first, so the row id is set before
 * it starts RetryingTipUploadService with that id.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.location.LatLng;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public final class Tip implements Parcelable {

	@NonNull
	@SerializedName("description")
	public String   description;

	@NonNull
	@SerializedName(value = "eventTypeId")
	public TipType type;

	@NonNull
	@SerializedName(value = "location")
	public LatLng   latLng;

	@SerializedName(value = "anonymous")
	boolean			isAnonymous;

	@SerializedName(value = "eventId")
	public int 		id;

	@SerializedName(value = "organizationId")
	int 			orgId;

	/**
	 * Stored in seconds, so getDateCreated multiplies by 1000 in long arithmetic; for example,
	 * 1,500 gives a Date at 1,500,000 ms.
	 */
	@SerializedName(value = "dateCreated")
	private long 	dateCreatedInSeconds;

	@NonNull
	public Date getDateCreated(){
		return new Date(dateCreatedInSeconds * 1000);
	}

	/**
	 * Starts empty and is never null after construction; Builder.addMedia appends to it.
	 */
	@NonNull
	public List<Media> media = new ArrayList<>();

	/**
	 * Gson skips this transient field, and writeToParcel never writes it. A value of -1 means the
	 * tip has no TipTable row yet, and a tip rebuilt from a Parcel is back at -1.
	 */
	transient long tipTableId = -1;
	private transient Subscription onTipUploadSuccessSubscription;
	private transient Subscription onTipUploadFailSubscription;

	/**
	 * Writes the same id into the tipId of every attached Media item; with no media it does
	 * nothing.
	 */
	public final void updateMediaTipId(int newId) {
		for (Media m : media) {
			m.tipId = newId;
		}
	}

	final void submit(final Result<Tip> onTipUploadSuccess, final Result<Tip> onTipUploadFail) {

		// Inserting only when no row id exists keeps a resubmitted tip on its existing row, so
		// later events still match this id.
		boolean hasTipTableId = tipTableId != -1;
		if(!hasTipTableId) {
			tipTableId = TipTable.init(ZensaRixSDK.getInstance().getContext()).insert(this);
		}

		// The stream is shared by all tips, so the handler filters by tipTableId and then
		// unsubscribes both listeners. Each submit therefore reports at most one outcome, once.
		onTipUploadSuccessSubscription =
				TipTable.getInstance().getUploadSuccessObservable()
						.subscribe(
								new Action1() {
									@Override
									public void call(Object o) {
										Tip tip = (Tip) o;
										if(tip.tipTableId == tipTableId) {
											onTipUploadSuccess.call(tip);
											if(onTipUploadFailSubscription != null && !onTipUploadFailSubscription.isUnsubscribed()) {
												onTipUploadFailSubscription.unsubscribe();
											}
											if(onTipUploadSuccessSubscription != null && !onTipUploadSuccessSubscription.isUnsubscribed()) {
												onTipUploadSuccessSubscription.unsubscribe();
											}
										}
									}
								},
								new Action1() {
									@Override
									public void call(Object o) {
										// Stream errors are only printed, and neither user
										// callback is called for them.
										Throwable t = (Throwable) o;
										t.printStackTrace();
									}
								}
						);

		// Mirrors the success listener: it uses the same row-id filter and the same unsubscribe of
		// both listeners, but calls onTipUploadFail.
		onTipUploadFailSubscription =
				TipTable.getInstance().getUploadFailObservable()
						.subscribe(
								new Action1() {
									@Override
									public void call(Object o) {
										Tip tip = (Tip) o;
										if(tip.tipTableId == tipTableId) {
											onTipUploadFail.call(tip);
											if(onTipUploadFailSubscription != null && !onTipUploadFailSubscription.isUnsubscribed()) {
												onTipUploadFailSubscription.unsubscribe();
											}
											if(onTipUploadSuccessSubscription != null && !onTipUploadSuccessSubscription.isUnsubscribed()) {
												onTipUploadSuccessSubscription.unsubscribe();
											}
										}
									}
								},
								new Action1() {
									@Override
									public void call(Object o) {
										Throwable t = (Throwable) o;
										t.printStackTrace();
									}
								}
						);
	}

	/**
	 * submit must run first because it may assign tipTableId, which the service intent carries.
	 */
	public final void submitTipWithRetry(final Result<Tip> onTipUploadSuccess, final Result<Tip> onTipUploadFail) {
		submit(onTipUploadSuccess, onTipUploadFail);

		Intent uploadServiceIntent = RetryingTipUploadService.createIntent(
				ZensaRixSDK.getInstance().getContext(),
				tipTableId
		);
		ZensaRixSDK.getInstance().getContext().startService(uploadServiceIntent);
	}

	/**
	 * A private constructor means instances come only from Builder or from CREATOR.
	 */
	private Tip() { }

	/* START Parcelable components */

	public static final Creator<Tip> CREATOR = new Creator<Tip>() {
		@Override
		public Tip createFromParcel(Parcel in) {
			return new Tip(in);
		}

		@Override
		public Tip[] newArray(int size) {
			return new Tip[size];
		}
	};

	/**
	 * Reads must follow exactly the field order that writeToParcel writes; reordering either side
	 * corrupts every field after the change.
	 */
	protected Tip(Parcel in) {
		description = in.readString();
		type = in.readParcelable(TipType.class.getClassLoader());
		latLng = in.readParcelable(LatLng.class.getClassLoader());
		isAnonymous = in.readByte() != 0;
		id = in.readInt();
		orgId = in.readInt();
		dateCreatedInSeconds = in.readLong();
		// Loads the list elements with Tip's class loader; this replaces the empty list set by the
		// field initializer.
		media = in.readArrayList(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeParcelable(type, flags);
		dest.writeParcelable(latLng, flags);
		dest.writeByte((byte) (isAnonymous ? 1 : 0));
		dest.writeInt(id);
		dest.writeInt(orgId);
		dest.writeLong(dateCreatedInSeconds);
		dest.writeList(media);
	}

	/* END Parcelable components */

	/*
	 * Builder
	 */

	public static class Builder {
		/**
		 * Setters change this tip in place, and callers read the field directly because there is
		 * no build step.
		 */
		public Tip tip;

		/**
		 * Call this for builder with orgId
		 */
		public Builder() {
			tip = new Tip();
			ZensaRixSDK zensaRixSDK = ZensaRixSDK.getInstance();
			Validate.sdk();
			tip.orgId = zensaRixSDK.getOrgId();
		}

		/**
		 * Wraps an existing tip, for example so that setTipTableId can attach a known row id.
		 */
		Builder(Tip tip) {
			this.tip = tip;
		}

		Builder setTipTableId(long tipTableId){
			tip.tipTableId = tipTableId;
			return this;
		}

		public Builder setType(@NonNull TipType t) {
			tip.type = t;
			return this;
		}

		public Builder setDescription(@NonNull String description) {
			tip.description = description;
			return this;
		}

		public Builder setLatLng(@NonNull LatLng latLng) {
			tip.latLng = latLng;
			return this;
		}

		public Builder setOrgId(int id) {
			tip.orgId = id;
			return this;
		}

		public Builder setAnonymous(boolean isAnonymous) {
			tip.isAnonymous = isAnonymous;
			return this;
		}

		public Builder setId(int id) {
			tip.id = id;
			return this;
		}

		/**
		 * Appends to any media already present, so calling it twice adds both lists.
		 */
		public Builder addMedia(@NonNull List<Media> l) {
			tip.media.addAll(l);
			return this;
		}

		public Builder setDateCreatedInSeconds(long dateCreatedInSeconds) {
			tip.dateCreatedInSeconds = dateCreatedInSeconds;
			return this;
		}
	}
}
