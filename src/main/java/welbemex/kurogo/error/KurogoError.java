/*
 * Base error type carrying a code, title and description, parcelled with a type tag so the shared
 * CREATOR can rebuild the right subclass. Its static helpers handle request failures. When the
 * device is offline they send a local CONNECTIVITY_ACTION broadcast. When it is online they post a
 * generic error alert on the UI thread, and networkFailGoHome can also pop a ModuleActivity back
 * home.
 */
package welbemex.kurogo.error;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.utils.DialogUtils;

public abstract class KurogoError implements Parcelable {
	
	public static final String TAG = KurogoError.class.getSimpleName();

	public final int mCode;
	public String mTitle = "";
	public Object mUserData;
	private String mDescription = "";

	
	/**
	 * Only the "Server" and "Native" tags map to a subclass; any other tag yields null.
	 */
	public static final Parcelable.Creator<KurogoError> CREATOR = new Parcelable.Creator<KurogoError>() {
		public KurogoError createFromParcel(Parcel in) {
		    // same order as writeToParcel: type, code, title, description
		    String errorType = in.readString();
		    int code = in.readInt();
		    String title = in.readString();
		    String desc = in.readString();
		    if (errorType.equals("Server")) {
		    	return new KurogoServerError(code, title, desc);
		    } else if (errorType.equals("Native")){
		    	return new KurogoConnectionError(code, title, desc);
		    }
		    return null;
		}

		public KurogoError[] newArray(int size) {
			return new KurogoError[size];
		}
	};
	
    
    /**
     * Runs only for a non-null context while the app is active. The two instanceof checks are
     * independent, so a context matching both types gets both the error handling and the pop back
     * home.
     */
    public static void networkFailGoHome(final Context ctx) {
    	if (ctx != null && KurogoApplication.appIsActive()) {
    		
            if (ctx instanceof KGOCallbacksSuperActivity) {
            	if (!KurogoApplication.isOnline(ctx)) {
            		LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            	} else {
                    genericFailError((KGOCallbacksSuperActivity)ctx);   
            	}
            }

            if (ctx instanceof ModuleActivity) {
                ((ModuleActivity) ctx).runOnUiThread(new Runnable() {
                        public void run() {
                            KGONavigationManager.popBackHome((ModuleActivity) ctx);
                        }        	
                    });            	
            }
        }
    }
    
    /**
     * Like networkFailGoHome but without the app-active check and without navigating home.
     */
    public static void handleOnFailureCallback(Context context) {
    	if (context != null && context instanceof KGOCallbacksSuperActivity) {
        	if (!KurogoApplication.isOnline(context)) {
        		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        	} else {        		
        		genericFailError((KGOCallbacksSuperActivity)context);
        	}
        }
    }
    
    public static void genericFailError(final AppCompatActivity activity) {
    	// Finishing activities are skipped here, and again inside the runnable, because the
    	// activity may start finishing between posting and running.
    	if (activity == null || activity.isFinishing()) {
    		return;
    	}
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing()) {
					return;
				}
        		if (activity instanceof ModuleActivity) {
                    ModuleActivity ma = (ModuleActivity)activity; 
                    ma.showLoaderView(false);
        		} 
                // Connectivity is checked again when the runnable runs, so it can differ from the
                // check the caller made.
                if (!KurogoApplication.isOnline((Context)activity)) {
                    if ((activity instanceof ModuleActivity) && (((ModuleActivity) activity).getWebFragment() != null)) {	
                    	// for webFragment, we just pop up the network alert directly
                        KGOCallbacksSuperActivity.showNetworkAlert();	
                        Log.e(TAG, "network error");
                    } else if (activity instanceof ModuleActivity) {
                    	// for native fragment, we show a standard network error dialog that finishes the activity
                        KGOCallbacksSuperActivity.networkErrorAtLaunch((ModuleActivity)activity);
                        Log.e(TAG, "network error, site start, show dialog");
                    } else {
                    	// for other activities, just show a toast
                    	Log.e(TAG, "generic error, activity is not main");
                        Toast.makeText((Context)activity, R.string.generic_error_description, Toast.LENGTH_LONG).show();
                    }    
                    // Returning here keeps the offline cases from also showing the generic alert
                    // below.
                    return;
                }
        		DialogUtils.showAlertWithNoOptions(activity, activity.getString(R.string.generic_error_page_title), 
        				activity.getString(R.string.generic_error_description));
			}  			
    	});    	
    }
	
	/**
	 * Title and description may be null, as KurogoHttpError passes; getDescription hides a null
	 * description but getTitle does not.
	 */
	public KurogoError(int code, String title, String description) {
		mCode = code;
		mTitle = title;
		mDescription = description;
	}

    public final int getCode() {
        return mCode;
    }

    public final String getTitle() {
        return mTitle;
    }

    public final String getDescription() { 
        return (mDescription != null) ? mDescription : "";
    }

    @Override
    public String toString() {
        StringBuilder error = new StringBuilder();
        error.append("Error (");
        error.append(mCode);
        error.append(")");

        if (mTitle != null) {
            error.append(": ");
            error.append(mTitle);
        }
        if (mDescription != null) {
            error.append(" - ");
            error.append(mDescription);
        }
        return error.toString();
    }
    

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (this instanceof KurogoServerError) {
			dest.writeString("Server");
		} else if (this instanceof KurogoConnectionError) {
			dest.writeString("Native");
		}
		dest.writeInt(mCode);
		dest.writeString(mTitle);
		dest.writeString(mDescription); 
	}
}
