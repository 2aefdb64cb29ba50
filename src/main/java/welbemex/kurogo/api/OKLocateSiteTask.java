/*
 * Background task that sends the locatesite request as a blocking call and lets
 * OKLocatesite.handleResponse show any prompt it returns. The activity and optional parameters are
 * static fields set by the constructors, so locateSite reads whatever the latest constructor
 * stored; params is replaced only by the two-argument constructor.
 */
package welbemex.kurogo.api;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import okhttp3.Response;

public class OKLocateSiteTask extends AsyncTask {

    public static final String TAG = OKLocateSiteTask.class.getSimpleName();

    private static volatile HashMap<String, List<String>> params;

    private static volatile WeakReference<AppCompatActivity> mActivity;

    @Override
    protected Object doInBackground(Object[] objects) {
        locateSite();
        return null;
    }

    public OKLocateSiteTask(AppCompatActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    public OKLocateSiteTask(AppCompatActivity activity, HashMap<String, List<String>> requestParams) {
        params = requestParams;
        mActivity = new WeakReference<>(activity);
    }

    private static Void locateSite() {
        AppCompatActivity activity = mActivity.get();
        OKLocatesite locatesite = new OKLocatesite();
        if (params != null) {
            locatesite.mRequestParams = params;
        }
        Response response = locatesite.makeBlockingRequest(activity);
        try {
            // An IOException from reading the body is logged and swallowed, so the task ends with
            // null either way.
            locatesite.handleResponse(response);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        return null;
    }
}
