/*
 * Plugin error with its own parcel format of code then title only; the description is not written
 * and is rebuilt as "".
 */
package welbemex.kurogo.error;

import android.os.Parcel;
import android.os.Parcelable;

public class KurogoPluginError extends KurogoError {

	public static final Parcelable.Creator<KurogoError> CREATOR = new Parcelable.Creator<KurogoError>() {
		public KurogoError createFromParcel(Parcel in) {
		    return new KurogoPluginError(in.readInt(), in.readString(), "");
		}
		public KurogoError[] newArray(int size) {
			return new KurogoError[size];
		}
	};

	/**
	 * These private fields shadow the base fields of the same name. The constructor gives both
	 * copies the same values, and the base getters read the base copies.
	 */
	private final int mCode;
  	private String mTitle = "";
  	
	public KurogoPluginError(int code, String title, String desc) {
		super(code, title, desc);
	    mCode = code;
	    mTitle = title;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must stay in the order that this class's CREATOR reads back: int code, then title.
		dest.writeInt(mCode);
		dest.writeString(mTitle);
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
}
