/*
 * Downloads a URL through the system DownloadManager and opens the file when it completes. The
 * AsyncTask path fetches the URL with OKGoConnection off the main thread, checks the response URL
 * and MIME type, and hands calendar data to handleICAL and anything else to downloadToFileSystem.
 * downLoadUrl does the same synchronously, but only for PDFs and calendars. Both enqueue through
 * runRequestSetCallback, which records the download ID in the static sDownloadIds list and
 * registers the shared fileDLListener receiver. When DownloadManager broadcasts completion for a
 * tracked ID, the receiver opens the file in an external app, first moving a file: URI behind the
 * FileProvider.
 */
package welbemex.kurogo.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.burgstaller.okhttp.digest.Credentials;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoCachingAuthenticator;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKGoInterceptor;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;

import okhttp3.Headers;
import okhttp3.Response;

/**
 * Raw AsyncTask: the execute arguments are ignored, and the result Object is the file name String
 * or null.
 */
public class DownloadTask extends AsyncTask {

    public static final String TAG = DownloadTask.class.getSimpleName();

    /**
     * Shared by every task and the receiver. An ID is added at each enqueue and removed when its
     * completion broadcast arrives; once the list is empty, the receiver unregisters.
     */
    private static final ArrayList<Long> sDownloadIds = new ArrayList<>();
    final String mDownloadUrl;
    /**
     * Held weakly so a pending download does not keep a closed activity alive; each step reads it
     * and checks for null.
     */
    final WeakReference<ModuleActivity> mActivity;

    @Override
    protected void onPostExecute(Object aObject) {
        // The result is the file name returned by doInBackground, or null when nothing was
        // enqueued or the calendar path took the file. The toast comes only for a non-empty name;
        // the loader that onPreExecute showed for a calendar URL goes in either case.
        super.onPostExecute(aObject);
        final ModuleActivity activity = mActivity.get();
        // No UI work after cancellation, or when the activity is gone or finishing.
        if(!isCancelled() && activity != null && !activity.isFinishing()){
            if ((!TextUtils.isEmpty((String) aObject))) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getResources().getString(R.string.toast_starting_download), Toast.LENGTH_SHORT).show();
                        activity.showLoaderView(false);
                    }
                });
            } else {
                activity.showLoaderView(false);
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] objs) {
        String filename = null;
        ModuleActivity activity = mActivity.get();
        if(activity != null) {

            // This blocking call is allowed here because doInBackground runs off the main thread.
            Response response = OKGoConnection.blockingForceNetwork(activity, mDownloadUrl);
            // On a rejected response nothing is enqueued and the result stays null, so
            // onPostExecute only hides the loader.
            if (OKGoInterceptor.cancelResponse(response)) {
                Log.e(TAG, "bad response: " + mDownloadUrl);
            } else {
                String[] pageData = OKGoFragmentMaker.getDataFromResponse(response);

                // pageData[0] is treated as the URL and [2] as the MIME type. An ICS extension
                // only counts when the MIME type is non-null.
                if (pageData[2] != null && (pageData[2].equals("text/calendar") || pageData[0].endsWith(".ics"))) {
                    // Passes the URL from the response data, whereas downLoadUrl passes the URL it
                    // was given.
                    handleICAL(activity, pageData[0]);
                    // handleICAL has DownloadManager fetch the file again by URL, so this response
                    // is closed here; downloadToFileSystem closes its own response.
                    response.close();
                } else {
                    filename = downloadToFileSystem(activity, response, pageData[2]);
                }
            }
        }
        return filename;
    }

    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        if (TextUtils.isEmpty(mDownloadUrl)) {
            Log.e(TAG, "Download task without mPageAddress parameter");
            // Cancels the task and returns before any loader is shown.
            cancel(true);
            return;
        }
        
        ModuleActivity activity = mActivity.get();
        if (KurogoApplication.appIsActive() && activity != null) {
                // The loader appears only for calendar URLs and only while the app is active;
                // onPostExecute hides it.
                if(UrlUtils.isCalendarUrl(mDownloadUrl)) {
                    activity.showLoaderView(true);
                }
        }
    }

    public DownloadTask( String aDownloadUrl, ModuleActivity activity) {
        mDownloadUrl = aDownloadUrl;
        mActivity = new WeakReference<>(activity);
    }

    public static String downLoadUrl(Context context, String aDownloadUrl) {
        Response response = OKGoConnection.blockingForceNetwork(context,aDownloadUrl);
        if (!OKGoInterceptor.cancelResponse(response)) {
            String[] pageData = OKGoFragmentMaker.getDataFromResponse(response);
            if(pageData[2] != null) {
                if (pageData[2].equals("application/pdf")) {
                    return downloadToFileSystem(context, response, pageData[2]);
                } else if ((pageData[2].equals("text/calendar")) || (pageData[0].endsWith(".ics"))) {
                    handleICAL(context, aDownloadUrl);
                    return Uri.parse(aDownloadUrl).getLastPathSegment();
                }
            }
        } else {
            Log.e(TAG, "bad response: "+ aDownloadUrl);
        }
        return null;
    }

    public static void handleICAL(Context context, String aDownloadUrl){
        Uri uri = Uri.parse(aDownloadUrl);
        String calendarUrl = aDownloadUrl;
        if((uri != null ) && ( "webcal".equals(uri.getScheme()))) {
            calendarUrl = aDownloadUrl.replace("webcal" , "https");
        }
        DownloadManager.Request request = makeDLoadRequest(calendarUrl);

        // The file name comes from the URI parsed before the rewrite; the last segment is the same
        // either way.
        String shortFileName = uri.getLastPathSegment();
        runRequestSetCallback(context, shortFileName, request);
    }

    /**
     * The notification shows while the download runs. The app's user agent and the WebView cookies
     * for this URL go along so the system downloader's request carries them too.
     */
    private static DownloadManager.Request makeDLoadRequest(String aDownloadUrl){
        Uri uri = Uri.parse(aDownloadUrl);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);
        request.addRequestHeader("User-Agent", AppConfig.getApplicationUserAgent());
        CookieManager cookieManager = CookieManager.getInstance();
        request.addRequestHeader("Cookie", cookieManager.getCookie(aDownloadUrl));
        return request;
    }

    /**
     * Derives a file name, copies the request headers, adds stored credentials, enqueues, and then
     * closes the response and returns the name.
     */
    private static String downloadToFileSystem(Context context, Response aResponse, String aMimeType) {
        String urlString = aResponse.request().url().toString();
        // These are the headers of the request OkHttp sent, not the response headers.
        Map<String, List<String>> headerMap = aResponse.request().headers().toMultimap();
        String filename = null;
        Uri uri = Uri.parse(urlString);
        DownloadManager.Request request = makeDLoadRequest(urlString);

        // copy available headers
        if((headerMap != null) && (!headerMap.isEmpty())){
            for (String key : headerMap.keySet()){
                // Only headers with a single value are copied; headers with several values are
                // skipped here.
                if ((!TextUtils.isEmpty(key)) && (headerMap.get(key).size() == 1)){
                    request.addRequestHeader(key, headerMap.get(key).get(0));
                }
            }
            headerMap.clear();
        }

        String contentDisposition = null;
        if(!TextUtils.isEmpty(aResponse.header("Content-Disposition"))){
            contentDisposition = aResponse.header("Content-Disposition");
            // without a recognizable file name the header value itself is used
            filename = contentDisposition;
            // Example: attachment; filename="report.pdf" contains filename= and no *=, so it
            // splits into a part holding "report.pdf" and the quotes are stripped, giving
            // report.pdf.
            if(contentDisposition.contains("filename")){
                // The extended filename*= form is not parsed; the URL's last path segment is used
                // instead.
                if(contentDisposition.contains("*=")) {
                    filename = uri.getLastPathSegment();
                } else {
                    String[] segString = contentDisposition.split("filename=");
                    if (segString.length > 1) {
                        filename = segString[1];
                        filename = filename.replace("filename", "");
                        filename = filename.replace("\"", "");
                        filename = filename.trim();
                    } else {
                        // heuristics for servers that do not follow the header format
                        int eqPosition = contentDisposition.lastIndexOf("=");
                        if (eqPosition >= 0) {
                            filename = contentDisposition.substring(eqPosition + 1);
                            filename = filename.replace("\"", "");
                            filename = filename.trim();
                        } else {
                            // No = at all: the word after the last space is taken, e.g. attachment
                            // filename a.txt gives a.txt.
                            int fileNameStartPosition = contentDisposition.lastIndexOf(" ");
                            if (fileNameStartPosition >= 0) {
                                filename = contentDisposition.substring(fileNameStartPosition + 1);
                                filename = filename.replace("\"", "");
                                filename = filename.trim();
                            }
                        }
                    }
                }
            }
        }
        if(TextUtils.isEmpty(filename)) {
            // Example: a URL ending in /docs/report gives report.
            filename = uri.getLastPathSegment();
        }
        if(!TextUtils.isEmpty(aMimeType)) {
            if (aMimeType.equals("application/pdf")) {
                // If both the header and the URL give no name, filename stays null.
                if (filename != null && !filename.endsWith(".pdf")) {
                    // Example: report becomes report.pdf, while report.pdf is left as it is.
                    filename += ".pdf";
                }
            }
        }
        // When OKGoCachingAuthenticator holds a credential for this URL, a Basic Authorization
        // header is set on a copy of the request headers. Every value of every header in that
        // copy, multi-valued ones included, is added to the DownloadManager request.
        Credentials credential = OKGoCachingAuthenticator.getCredential(urlString,"");
        if(credential != null) {
            Headers.Builder builder = aResponse.request().headers().newBuilder();
            Headers headers = builder.set("Authorization",
                okhttp3.Credentials.basic(credential.getUserName(), credential.getPassword()))
                .build();
            Map<String, List<String>> credentialMap = headers.toMultimap();

            if((credentialMap != null) && (!credentialMap.isEmpty())){
                for (String key : credentialMap.keySet()){
                    List<String> values = credentialMap.get(key);
                    for (String value : values){
                        request.addRequestHeader(key, value);
                    }
                }
                credentialMap.clear();
            }
        }

        runRequestSetCallback(context, filename, request);
        // Closed only after enqueueing; DownloadManager fetches the file again itself.
        aResponse.close();
        return filename;
    }

    /**
     * Title and description use the short name, and the MIME type is guessed from its extension,
     * so it may be null. A toast follows each enqueue.
     */
    private static void runRequestSetCallback(Context context, String aShortFilename, DownloadManager.Request request) {
        request.setTitle(aShortFilename);
        request.setMimeType(getMimeType(aShortFilename));
        request.setDescription(context.getString(R.string.toast_starting_download) + " " + aShortFilename);

        // A receiver is registered for every enqueue. The receiver unregisters itself once no
        // download it tracks is left.
        context.registerReceiver(fileDLListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the ID that the completion broadcast will carry in EXTRA_DOWNLOAD_ID.
        long enqueue = dm.enqueue(request);
        sDownloadIds.add(enqueue);
        DialogUtils.showToast(context.getString(R.string.toast_starting_download));
    }


    public static final BroadcastReceiver fileDLListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A missing extra reads as -1, which the downloadId > 0 check below rejects.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (sDownloadIds.contains(downloadId) && downloadId > 0) {
                    sDownloadIds.remove(downloadId);
                    DownloadManager dm = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                    // The row must exist and match the ID. Only STATUS_SUCCESSFUL opens the file;
                    // a failed download is removed from tracking with no message.
                    if (c.moveToFirst() && downloadId == c.getInt(0)) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                            Uri downloadedFile = dm.getUriForDownloadedFile(downloadId);
                            // The MIME type is guessed again from the downloaded file's path, not
                            // taken from the request.
                            openDownloadedFile(context.getApplicationContext(), downloadedFile
                                    , getMimeType(downloadedFile.getPath()));
                        }
                    }
                    c.close();
                } else {
                    Log.e(TAG, "File download broadcast, ID_KEY mismatch");
                    DialogUtils.showToast(context.getString(R.string.generic_error_description));
                }
                // This is a single shared receiver instance, so it stays registered while any
                // download it tracks is still running, mismatched IDs or not.
                if (sDownloadIds.isEmpty()) {
                    context.unregisterReceiver(this);
                }
            } else {
                Log.e(TAG, "File download broadcast, unexpected action: " + action);
            }

        }
    };

    /**
     * A null URI does nothing. A file: URI is moved into files/shared and replaced by a content
     * URI from the FileProvider whose authority is the package name plus .FileAuthority.
     */
    static void openDownloadedFile(Context context, Uri downloadedFile, String mimeType) {
        if (downloadedFile != null) {

            if( "file".equals(downloadedFile.getScheme()) ) {
                // move file: downloads into the shared dir so they can be served through the FileProvider
                File file = new File(downloadedFile.getPath());
                File dirShared = new File(context.getFilesDir(), "shared");
                if(!dirShared.exists()) {
                    dirShared.mkdirs();
                }
                File newFile = new File(dirShared, file.getName());
                file.renameTo(newFile);
                downloadedFile = FileProvider.getUriForFile(context, AppConfig.getAppPackageName() + ".FileAuthority", newFile);
            }

            //set the intent to open the file via external apps
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(downloadedFile, mimeType);
            // NEW_TASK is required because the receiver passes the application context, not an
            // activity. The read grant lets the viewing app open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "unable_to_open_file");
                DialogUtils.showToast(context.getString(R.string.generic_error_description));
            }
        }
    }

    /**
     * Uses only the extension, e.g. report.pdf gives application/pdf. A URL with no extension or
     * an unknown one gives null.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

}
