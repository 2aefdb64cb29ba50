/*
 * Location error whose only way to be created is timeout(). timeout() builds a code-253 error with
 * a localized title and detail text from resources.
 */
package welbemex.kurogo.error;

import android.os.Parcelable;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;

public class KurogoLocationError extends KurogoError {
    
    public static final Parcelable.Creator<KurogoError> CREATOR = KurogoError.CREATOR;

    private KurogoLocationError(String title, String description) {
        super(253, title, description);
    }
    
    public static KurogoLocationError timeout() {
        String title = KurogoApplication.getApplication().getResources().getString(R.string.error_location_timeout);
        String description = KurogoApplication.getApplication().getResources().getString(R.string.error_location_timeout_detail);
        return new KurogoLocationError(title, description);
    }
}
