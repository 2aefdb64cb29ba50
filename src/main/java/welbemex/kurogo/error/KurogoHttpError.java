/*
 * HTTP error with code 0 and null title and description, constructible only from its package or
 * subclasses.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

public class KurogoHttpError extends KurogoError {
  	
  	public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;

	protected KurogoHttpError() {
		super(0, null, null);
	}
}
