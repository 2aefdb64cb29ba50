/*
 * Server-side error; the shared base CREATOR rebuilds it from the "Server" tag that writeToParcel
 * writes.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

public class KurogoServerError extends KurogoError {

  	public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;

  	public KurogoServerError(int code, String title, String description) {
  		super(code, title, description);
  	}
}
