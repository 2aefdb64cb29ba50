/*
 * Connection-level error with factories for a bare code-112 error and for JSON parse failures.
 * Parceling reuses the base creator, which rebuilds it from the "Native" tag.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;

public class KurogoConnectionError extends KurogoError {
  	
  	public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;
  	
  	public KurogoConnectionError(int code, String title, String description) {
  		super(code, title, description);
  	}
    public static KurogoConnectionError fromErrorCode()
    {
        return new KurogoConnectionError(112,"","");
    }
  	
  	/**
  	 * The title comes from a string resource; the description is the exception message, which
  	 * getDescription turns into "" when null.
  	 */
  	public static KurogoConnectionError fromJSONException(Exception e) {
  		return new KurogoConnectionError(6938, 
  				KurogoApplication.getApplication().getResources().getString(R.string.error_json_parse), 
  				e.getMessage());
  	}
}
