/*
 * Supplies a Picasso Downloader that adds the Kurogo headers to each image request and sends it
 * through the shared static okHttpClient. That client must be assigned elsewhere before the first
 * load.
 */
package welbemex.kurogo.api;

import com.squareup.picasso.Downloader;

import java.io.IOException;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.site.KurogoSite;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKPicasso {

    public static final String TAG = "OKPicasso";
    /**
     * Public, static and never assigned in this class; load uses it for every image.
     */
    public static OkHttpClient okHttpClient;
    /**
     * Inner class, so an instance needs an enclosing OKPicasso.
     */
    public class OKPicassoDownloader implements Downloader {

        public OKPicassoDownloader() {
        }

        @Override
        public final Response load(Request request) throws IOException {
            // Works on a builder copy, so the Request that Picasso passed in is left as it was.
            Request.Builder builder = request.newBuilder();

            if (KurogoSite.getBaseUrl() != null) {
                builder.header(
                        "X-Kurogo-BaseURL", KurogoSite.getBaseUrl()
                );
            }
            if (KurogoSite.getDeviceString() != null) {
                builder.header(
                        "X-Kurogo-Device", KurogoSite.getDeviceString()
                );
            }
            // header() replaces any earlier value of the same name, so setting these two headers
            // again leaves one value each.
            if (KurogoSite.getBaseUrl() != null) {
                builder.header(
                        "X-Kurogo-BaseURL", KurogoSite.getBaseUrl()
                );
                if (KurogoSite.getDeviceString() != null) {
                    builder.header(
                            "X-Kurogo-Device", KurogoSite.getDeviceString()
                    );
                }
            }
            builder
                    .header("User-Agent", AppConfig.getApplicationUserAgent())
                    .header(
                            "X-Kurogo-Navigation-Version",
                            "3"
                    )
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

            // Runs synchronously on the calling thread and hands the open response to Picasso.
            return okHttpClient.newCall(builder.build()).execute();
        }

        /**
         * Nothing to release: the client is the app's shared one.
         */
        @Override
        public final void shutdown() {
        }
    }
}
