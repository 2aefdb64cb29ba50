package com.dorralio.livesafesdk.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.utils.Validate;

@SuppressWarnings("unused")
public final class PhoneNumber implements Parcelable {
	/**
	 * The JSON keys differ from the field names, so renaming the fields is safe, but changing
	 * these annotations changes the wire format.
	 */
	@SerializedName("phone")
	private final String phoneNumber;
	@SerializedName("isoCountryCode")
	private final String isoCode;
	/**
	 * Has no serialized name, so Gson uses the field name itself as the key.
	 */
	private final String countryCode;

	/**
	 * Construct a PhoneNumber object.
	 * @param isoCode A two digit (alpha-2) country code with ISO 3166-1 capitalization. E.g., "US", "CA", "PR".
	 * @param countryCode The numeric country code. This should NOT include any characters that are not digits (e.g., 1 (US/CA), 1 (PR), 44 (UK), 61 (AU), 49 (DE), etc.)
	 * @param phoneNumber The phone number digits (e.g., 2125551234)
	 */
	public PhoneNumber(String isoCode, String countryCode, String phoneNumber) {
		Validate.notNull(isoCode, "isoCode");
		Validate.notNull(countryCode, "countryCode");
		Validate.notNull(phoneNumber, "number");
		// A leading "+" is stripped so "+44" and "44" are stored the same; only "+" characters are
		// removed, and any other non-digit stays.
		this.countryCode = countryCode.replace("+", "");
		this.phoneNumber = phoneNumber;
		this.isoCode = isoCode;
	}

	/**
	 * Reads fields in the same order writeToParcel writes them: phone number, ISO code, then
	 * country code. Reordering either side swaps values silently.
	 */
	protected PhoneNumber(Parcel in) {
		phoneNumber = in.readString();
		isoCode = in.readString();
		countryCode = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phoneNumber);
		dest.writeString(isoCode);
		dest.writeString(countryCode);
	}

	public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
		@Override
		public PhoneNumber createFromParcel(Parcel in) {
			return new PhoneNumber(in);
		}

		@Override
		public PhoneNumber[] newArray(int size) {
			return new PhoneNumber[size];
		}
	};
}
