/*
 * Starts a barcode scan as soon as the activity is created and acts on the decoded text when the
 * scanner returns. When the launching intent sets the web bridge invoke flag, the text goes back
 * to the caller as JSON under "data" and the activity finishes. Otherwise the device vibrates and
 * the text is routed by its URI scheme, with rewriteBrowserType mapping a browserType query value
 * onto the _kgourl_nativebrowser parameter before in-app opening.
 */
package com.welbemex.qrscanner;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.Set;

import welbemex.kurogo.activity.PluginActivity;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QRScannerActivity extends PluginActivity {

    public static final String TAG = QRScannerActivity.class.getSimpleName();
    
    IntentIntegrator integrator;
    /**
     * Read once in onCreate; decides in onActivityResult whether the scanned text is returned to
     * the caller or acted on here.
     */
    private boolean didInvoke;
    
    /**
     * Keys are lowercased so that rewriteBrowserType, which lowercases the query value, matches
     * case-insensitively, e.g. "AppModal" becomes "appmodal" and maps to "internal".
     */
    private static HashMap<String, String> browserTypes = new HashMap<String, String>();
    static {
        browserTypes.put("appScreen".toLowerCase(), "internal_page");
        browserTypes.put("appModal".toLowerCase(), "internal");
        browserTypes.put("systemBrowserEmbedded".toLowerCase(), "external_embedded");
        browserTypes.put("systemBrowserExternal".toLowerCase(), "external_app");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle params = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, so the flag then defaults to false.
        if (params != null) {
            this.didInvoke = params.getBoolean("webbridge.plugin.did_invoke", false);
        } else {
            this.didInvoke = false;
        }

        integrator = new IntentIntegrator(this);
        integrator.addExtra("BARCODE_IMAGE_ENABLED", true);
        integrator.addExtra("SCAN_ORIENTATION_LOCKED", false);
        String helpText = getString(R.string.help_text);
        if (helpText != null) {
            integrator.addExtra("PROMPT_MESSAGE", helpText);
        }
        integrator.initiateScan();
        // Provisional result code that stays in effect unless a later setResult in
        // onActivityResult replaces it.
        setResult(999);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult yields null for a request code that is not the integrator's, and
        // contents are null when no code was read; both cases take the cancel branch.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null && scanResult.getContents() != null) {
            String content = scanResult.getContents();

            if (this.didInvoke) {
                Intent resultIntent = new Intent();
                
                try {
                    JSONObject root = new JSONObject();
                    root.put("data", content);
                    resultIntent.putExtra("webbridge.plugin.result_data", root.toString());
                    setResult(RESULT_OK, resultIntent);
                } catch (JSONException e) {
                    // The caller then gets code 500 with an intent that holds no result data.
                    setResult(500, resultIntent);
                }
                
                finish();
                return;
            }
            
            setResult(RESULT_OK);
            
            Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500);
            }
            
            // kgo/http/https urls are rewritten and opened in the app,
            // other schemes are handed to the system,
            // anything else is shown as a dialog
            try {
                Uri contentUri = Uri.parse(content);
                // Plain text such as "hello" has no scheme and goes straight to the dialog.
                if (contentUri.getScheme() != null) {
                    String scheme = contentUri.getScheme();
                    if (scheme.equals("kgo") || scheme.equals("http") || scheme.equals("https")) {
                        Uri rewrittenContentUri = rewriteBrowserType(contentUri);
                        KGOURL newUrl = KGOURL.forString(rewrittenContentUri.toString());
                        if (newUrl != null) {
                            ActivityPlugin.menuClick(this, newUrl);
                        }
                        // Both a parsed and an unparsable URL return here without finish, so the
                        // activity stays open and no dialog is shown.
                        return;
                    } else {
                        try {
                            Intent intentViewUri = new Intent(Intent.ACTION_VIEW);
                            intentViewUri.setData(contentUri);
                            this.startActivity(intentViewUri);
                            this.finish();
                            return;
                        } catch (ActivityNotFoundException anfe) {
                            // Control continues to showResult, so an unhandled scheme is displayed
                            // as text.
                            Log.e(TAG, "scanned code is not a valid URI");
                            // fall through
                        }
                    }
                } 
                showResult(content);
            } catch (Exception ex) {
                // Any exception is logged and swallowed, leaving the activity open with no dialog.
                Log.d("LTAG", "Exception in QR Scanner onActivityResult: " + ex.toString());
            }
        } else {
            Log.e(TAG, "ERROR, no intent result");
            Toast toast = Toast.makeText(this, this.getString(android.R.string.cancel), Toast.LENGTH_SHORT);
            toast.show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }
    
    private void showResult(String result) {
        DialogUtils.showAlertWithClickListener(this, "QR Code", result, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismissing starts another scan whose result arrives through onActivityResult
                // again.
                integrator.initiateScan();
            }
        });
    }
    
    // extend kurogo partials to include QRCode browser types
    private static Uri rewriteBrowserType(Uri url) {
        
        String browserType = url.getQueryParameter("browserType");
        if (browserType != null && !browserType.isEmpty()) {
            String lcBrowserType = browserType.toLowerCase();
            if (browserTypes.containsKey(lcBrowserType)) {
                String kgoUrlNativeBrowser = browserTypes.get(lcBrowserType);
                Uri.Builder builder = url.buildUpon();

                // keep every query parameter except the browser type ones
                Set<String> paramNames = url.getQueryParameterNames();
                HashMap<String, String> keptParams = new HashMap<String, String>();
                for (String paramName : paramNames) {
                    if (paramName != null && !paramName.equals("_kgourl_nativebrowser") && !paramName.equals("browserType")) {
                        // getQueryParameter returns only the first value, so a repeated parameter
                        // keeps a single value after the rewrite.
                        String value = url.getQueryParameter(paramName);
                        keptParams.put(paramName, value);
                    }
                }

                // The query is cleared and rebuilt from keptParams; HashMap iteration order means
                // kept parameters may come out in a different order than scanned.
                builder.clearQuery();
                for (String paramName: keptParams.keySet()) {
                    builder.appendQueryParameter(paramName, keptParams.get(paramName));
                }
                // Added last so exactly one _kgourl_nativebrowser remains, replacing any value the
                // scanned URL carried.
                builder.appendQueryParameter("_kgourl_nativebrowser", kgoUrlNativeBrowser);
                url = builder.build();
                
                Log.d("LTAG", "QR Code URI rewritten to: " + url.toString());
            }
        }
        
        return url;
    }
}
