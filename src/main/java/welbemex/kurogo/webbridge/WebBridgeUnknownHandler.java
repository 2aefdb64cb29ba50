package welbemex.kurogo.webbridge;

import android.content.res.Resources;
import android.util.Log;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.error.KurogoNavigationError;
import welbemex.kurogo.kgourl.KGOURL;

/**
 * WebBridgeHandler that reports an unsupported bridge url back to the web layer.
 */
public class WebBridgeUnknownHandler extends WebBridgeHandler {

    public static final String TAG = WebBridgeUnknownHandler.class.getSimpleName();

    /**
     * Creates a handler that returns a bridge error to the web layer for the current URL.
     *
     * @param kgoUrl   the url, extracted from the WebBridge caller and parsed into a KGOURL.
     * @param activity the current module activity.
     */
    protected WebBridgeUnknownHandler(KGOURL kgoUrl, ModuleActivity activity) {
        // Always reports an error; used when the bridge URL matches no supported handler.
        super(kgoUrl, activity);
    }

    /** {@inheritDoc} */
    @Override
    public final void bridgeToApp() {

        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        Resources r = activity.getResources();
        // The detail string is a format whose placeholder receives the full bridge URL.
        String detail = String.format(r.getString(R.string.error_unsupported_bridge_detail), getURL().toString());
        KurogoNavigationError error = new KurogoNavigationError(
            r.getString(R.string.error_unsupported_bridge),
            detail
        );

        // Fail and bail.
        activity.callJavascriptCallback(mCallbackId, null, error);
    }
}
