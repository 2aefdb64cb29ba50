/*
 * Runs an app login with no UI beyond a loader. It starts either with an action URL under the TAG
 * extra from newInstance, or with other extras that OKLoginRequest.prepLoginRequest checks. Each
 * resume checks the input and then runs a LoginTask in the background. The task decrypts the
 * stored token for the authority and copies the origin and referer URLs from the action URL into
 * the extras. It then sends an OKLoginRequest with this activity as its FinishLogin callback.
 * handleErrorReturnToAppHome leaves the screen by opening the next URL.
 */
package welbemex.kurogo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import welbemex.kurogo.R;
import welbemex.kurogo.api.OKLoginRequest;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.fragment.OptOutDialog;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.utils.LoginUtils;

public class LoginActivity extends KGOCallbacksSuperActivity
        implements OKLoginRequest.FinishLogin {

    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Static, so it is shared by all instances and read by LoginTask on the background thread.
     * handleErrorReturnToAppHome clears it.
     */
    private static String mActionUrl;
    /**
     * Taken from the action URL's "_kgologin_authority" parameter; LoginTask uses it to choose
     * which token to decrypt.
     */
    private String mAuth;
    private SharedPreferences mPrefs;
    /**
     * Stops the path without an action URL from sending again on later resumes. onNewIntent resets
     * it.
     */
    private boolean mLoginRequested = false;

    public static Intent newInstance(Context ctx, String actionUrl) {
        Intent intent = new Intent(ctx, LoginActivity.class);
        intent.putExtra(TAG, actionUrl);
        return intent;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        if (extra != null) {
            // New extras are merged into the current intent so onResume sees them; keys already
            // present are overwritten.
            getIntent().putExtras(extra);
        }
        mLoginRequested = false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login);
    }

    @SuppressWarnings("unchecked")
    public void onResume() {
        // Reloaded on every resume, before the checks below and LoginTask read it.
        mPrefs = AppConfig.getGlobalPreferences();
        super.onResume();

        if (findViewById(R.id.loginLoader) != null) {
            findViewById(R.id.loginLoader).setVisibility(View.VISIBLE);
        }
        Bundle bundle = getIntent().getExtras();
        KGOURL kgoURL;

        // With an action URL, an empty URL sends the user home with a toast. If the URL fails to
        // parse, mAuth keeps its previous value and the task still runs.
        if (bundle != null && bundle.containsKey(TAG)) {
            mActionUrl = bundle.getString(TAG);
            if (TextUtils.isEmpty(mActionUrl)) {
                handleErrorReturnToAppHome(null, false);
                return;
            }
            kgoURL = KGOURL.forString(mActionUrl);
            if (kgoURL != null) {
                mAuth = kgoURL.getParam("_kgologin_authority");
                // Login goes on only if global preferences already hold the key OptOutDialog
                // derives for this authority. Otherwise the user is sent home.
                if (!mPrefs.contains(OptOutDialog.getPreferenceKey(mAuth))) {
                    handleErrorReturnToAppHome(null, false);
                    return;
                }
            }
        } else {
            if (mLoginRequested) {
                return;
            }
            // One login attempt per intent; a later resume does not send it again.
            mLoginRequested = true;
            // If the check fails, no task starts, and mLoginRequested stays true. So later resumes
            // do not retry until a new intent arrives.
            if (!OKLoginRequest.prepLoginRequest(KGONavigationManager.encryptionCheck(this), this, bundle, mPrefs)) {
                return;
            }
        }
        new LoginTask(bundle).execute(this);
    }

    /**
     * A static nested class holds no hidden reference to the activity; the activity is passed as
     * the execute argument instead.
     */
    static class LoginTask extends AsyncTask< LoginActivity, Void, Void> {
        private final Bundle extras;

        public LoginTask(Bundle extra) {
            this.extras = extra;
        }

        @Override
        protected Void doInBackground(LoginActivity... params) {

            LoginActivity loginActivity = params[0];
            KGONavigationManager.clearLoginRedirect();

            // Only the action-URL path fills in the decrypted token and the decoded origin and
            // referer URLs. On the other path the extras go as they were prepared.
            if (extras.containsKey(TAG)) {

                // From API 23 (M) the token is decrypted from the authority alone; older versions
                // use EncryptService, which also needs the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    extras.putString("_kgologin_return_api", EncryptServiceV23.decryptToken(loginActivity.mAuth));
                } else {
                    extras.putString("_kgologin_return_api", EncryptService.decryptToken(loginActivity, loginActivity.mAuth));
                }


                // The static mActionUrl is parsed again instead of the bundle; onResume set both
                // from the same extra.
                KGOURL kURL = KGOURL.forString(mActionUrl);

                if (kURL != null && kURL.hasParam("_kgologin_from_url")) {
                    String origUrl = LoginUtils.decodeUrl(kURL, "_kgologin_from_url");
                    extras.putString("_kgologin_from_url", origUrl);
                }
                if (kURL != null && kURL.hasParam("_kgologin_referer_url")) {
                    String refUrl = LoginUtils.decodeUrl(kURL, "_kgologin_referer_url");
                    extras.putString("_kgologin_referer_url", refUrl);
                }
            }

            OKLoginRequest okLoginReq =
                    new OKLoginRequest(loginActivity, extras, loginActivity.mPrefs);
            okLoginReq.send();

            return null;
        }
    }

    /**
     * Navigation is posted to the UI thread, so background callers can use this method. An empty
     * or null parameter shows a toast and opens the home URL as a login failure. Otherwise
     * loggedIn chooses between openKGOURL and openKGOURLLoginFail. mActionUrl is cleared at once
     * on the calling thread, before the runnable runs.
     */
    public final void handleErrorReturnToAppHome(final String openKGOParameter, final boolean loggedIn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(openKGOParameter)) {
                    Toast.makeText(LoginActivity.this, R.string.generic_error_description,
                            Toast.LENGTH_SHORT).show();
                    KGONavigationManager.openKGOURLLoginFail(LoginActivity.this, KurogoSite.getHomeUrl());
                } else {
                    if (loggedIn) {
                        KGONavigationManager.openKGOURL(LoginActivity.this, openKGOParameter);
                    } else  {
                        KGONavigationManager.openKGOURLLoginFail(LoginActivity.this, openKGOParameter);
                    }
                }
            }
        });
        mActionUrl = null;
    }

    @Override
    public void finish() {
        // The screen leaves with a fade instead of the default transition.
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
