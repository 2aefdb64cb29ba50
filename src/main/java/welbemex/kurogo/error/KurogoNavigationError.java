/*
 * Navigation error carrying a caller-given title and description, always with code 0.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

public class KurogoNavigationError extends KurogoError {

  	public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;

  	public KurogoNavigationError(String title, String description) {
  		super(0, title, description);
  	}
}
