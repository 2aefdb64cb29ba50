package welbemex.kurogo;

import static com.dorralio.livesafesdk.SdkRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.Okio;
import okio.Source;
import okio.Timeout;

import standin.keystore.AndroidKeyStoreProvider;
import standin.site.SiteServer;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.api.OKGoCachingAuthenticator;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKGoWebviewCookieJar;
import welbemex.kurogo.api.OKLoginRequest;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.fragment.HttpAuthDialog;
import welbemex.kurogo.fragment.OKLoginFragment;
import welbemex.kurogo.fragment.OptOutDialog;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.site.KurogoSite;

/** Sign-in against the site server stand-in (user alice / wonderland in its site file). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SiteServer server;
    private String root;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port. The site file holds the pages and the user alice.
        server = new SiteServer(0, "stubs/standin/site/site.json");
        server.start();
        // Every URL in these tests is built from the site's "main/" root.
        root = server.getUrl() + "main/";
        // Points the app at this server before anything reads the site.
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(root));
        // Robolectric has no AndroidKeyStore; EncryptServiceV23 needs one to encrypt the token.
        AndroidKeyStoreProvider.install();
        SiteLocationTest.newProcess();
        // The home page a previous run's hello left (the stored token's key is taken from its host).
        KurogoSite.setHomeURL(root + "home/");
    }

    @After
    public void stopServer() throws InterruptedException {
        // Pending work is let finish while the server still answers.
        StartApp.settle();
        server.stop();
    }

    /** The in-app login page: back on the page the user came from, signed in, with the user menu of the user. */
    @Test
    public void loginPageSignsIn() throws Exception {
        ModuleActivity activity = loginPage("alice", "wonderland");
        // Waits for both the user menu title and the return to the news page, since they arrive
        // separately.
        waitFor(() -> KurogoSite.getUserMenuData() != null && "Alice Liddell".equals(KurogoSite.getUserMenuData().getTitle())
                && StartApp.page(activity) != null && StartApp.page(activity).startsWith(root + "news/"));
        assertTrue(StartApp.page(activity), StartApp.page(activity).contains("<h1>News</h1>"));
    }

    /** A wrong password: the server rejects it, the app shows the failure page and stays signed out. */
    @Test
    public void loginPageWrongPassword() throws Exception {
        ModuleActivity activity = loginPage("alice", "looking-glass");
        waitFor(() -> StartApp.page(activity) != null && StartApp.page(activity).contains("Sign-in failed"));
        // "You" is the user menu title when signed out.
        assertEquals("You", KurogoSite.getUserMenuData().getTitle());
    }

    /** Headless login: LoginActivity signs in with the stored token and returns to the app at the page asked for. */
    @Test
    public void headlessLoginWithStoredToken() throws Exception {
        saveToken();
        // Session cookies are dropped so that only the stored token can sign in.
        OKGoWebviewCookieJar.getInstance(RuntimeEnvironment.getApplication()).clearSession();
        Intent back = headlessLogin();
        assertEquals(root + "news/", back.getStringExtra("url"));
        assertTrue(signedInAs("Alice Liddell"));
    }

    /** Headless login with a token the server does not know: it rejects it, the app forgets it and opens the failure page. */
    @Test
    public void headlessLoginRejectedToken() throws Exception {
        secureDevice();
        // The server does not know this token.
        storeToken(root + "login/token.json?token=0123456789abcdef");
        Intent back = headlessLogin();
        assertEquals(root + "login/failed", back.getStringExtra("url"));
        assertTrue(back.hasExtra(LoginActivity.TAG));
        // A rejected token has its preference key removed.
        assertTrue(!AppConfig.getGlobalPreferences().contains(OptOutDialog.getPreferenceKey("main")));
    }

    /** Custom Tab login: the browser's return to the app's kurogo://auth address completes it in LoginActivity. */
    @Test
    public void customTabLogin() throws Exception {
        Intent back = tabLogin("alice", "wonderland");
        assertEquals(root + "home/", back.getStringExtra("url"));
        assertTrue(signedInAs("Alice Liddell"));
    }

    /** Custom Tab login with a wrong password: the app opens the server's failure page, still signed out. */
    @Test
    public void customTabLoginWrongPassword() throws Exception {
        Intent back = tabLogin("alice", "looking-glass");
        assertEquals(root + "login/failed", back.getStringExtra("url"));
        assertTrue(signedInAs("You"));
    }

    /** Custom Tab login whose return screen is resumed again (after a dialog, say): the sign-in is sent once. */
    @Test
    public void customTabLoginResumedAgainSendsOnce() throws Exception {
        ActivityController<LoginActivity> login = tabReturn("alice", "wonderland");
        // The first resume's return to the app is consumed here, so any later start comes from the
        // second resume.
        assertEquals(root + "home/", nextStarted(login.get(), i -> i.hasExtra("url")).getStringExtra("url"));
        login.pause().resume();
        // Once a login task the resume may have started has ended, and its request with it.
        CountDownLatch tasks = new CountDownLatch(1);
        // The serial executor runs tasks in order. This runnable runs only after any login task
        // queued by the resume.
        AsyncTask.SERIAL_EXECUTOR.execute(tasks::countDown);
        tasks.await();
        StartApp.settle();
        // Nothing started means the sign-in was not sent a second time.
        assertNull(shadowOf(login.get()).getNextStartedActivity());
    }

    /** A login API answer with a return URL but no status: the user is taken there, as after a failed sign-in. */
    @Test
    public void loginAnswerWithoutStatusReturnsUser() throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        // The return URL is URL-encoded, and there is no "status" field.
        String answer = "{\"response\":{\"returnURL\":\"" + URLEncoder.encode(root + "news/", StandardCharsets.UTF_8) + "\"}}";
        new OKLoginRequest(activity, new Bundle(), AppConfig.getGlobalPreferences())
                .onResponse(null, response(root + "login/return.json", ResponseBody.create(MediaType.get("application/json"), answer)));
        waitFor(() -> StartApp.page(activity) != null && StartApp.page(activity).startsWith(root + "news/"));
    }

    /** Token login on a device without a secure lock screen (no credential prompt): the login page opens. */
    @Test
    public void tokenLoginWithoutLockScreenOpensLoginPage() throws Exception {
        storeToken(root + "login/token.json?token=0123456789abcdef");
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        // The internal browser context keeps the login in the app's web view, not a Custom Tab.
        click(activity, root + "login/?_kgologin_action=login&_kgologin_authority=main&_kgologin_native_browser_context=internal");
        // No secure lock means no credential prompt, so the login form is shown.
        waitFor(() -> activity.getWebFragment() instanceof OKLoginFragment && StartApp.page(activity) != null
                && StartApp.page(activity).contains("<form"));
    }

    /** Token login: the device-credential prompt (request 21) passed, the stored token signs in again. */
    @Test
    public void tokenLoginWithDeviceCredential() throws Exception {
        ModuleActivity activity = saveToken();
        OKGoWebviewCookieJar.getInstance(RuntimeEnvironment.getApplication()).clearSession();
        // Idled so the cleared session takes effect before the signed-out check.
        ShadowLooper.idleMainLooper();
        assertTrue(signedInAs("You"));
        click(activity, root + "login/?_kgologin_action=login&_kgologin_authority=main&_kgologin_native_browser_context=internal");
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(21, prompt.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.getAction());
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        waitFor(() -> signedInAs("Alice Liddell"));
    }

    /** Token login with a token the server rejects: the app forgets the token and shows the failure page. */
    @Test
    public void tokenLoginRejectedToken() throws Exception {
        secureDevice();
        storeToken(root + "login/token.json?token=0123456789abcdef");
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        click(activity, root + "login/?_kgologin_action=login&_kgologin_authority=main&_kgologin_native_browser_context=internal");
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        waitFor(() -> StartApp.page(activity) != null && StartApp.page(activity).contains("Sign-in failed"));
        assertTrue(!AppConfig.getGlobalPreferences().contains(OptOutDialog.getPreferenceKey("main")));
    }

    /** The offer to save the token, turned with the device: it still asks, with no answer taken for the user. */
    @Test
    public void optOutOfferSurvivesRotation() throws Exception {
        secureDevice();
        OptOutDialog offer = optOutOffer(loginPage("alice", "wonderland"));
        // Recreated as on a rotation; the dialog fragment must come back showing.
        offer.getActivity().recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(offer.isAdded() && offer.getDialog() != null && offer.getDialog().isShowing());
    }

    /** The offer recreated by the system in a new process, where no login set its return target: No closes it. */
    @Test
    public void optOutOfferInNewProcess() throws Exception {
        secureDevice();
        OptOutDialog offer = optOutOffer(loginPage("alice", "wonderland"));
        // The static return target is nulled, as in a new process where no login set it.
        java.lang.reflect.Field returnObject = OptOutDialog.class.getDeclaredField("mReturnObject");
        returnObject.setAccessible(true);
        returnObject.set(null, null);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!offer.isAdded());
    }

    /** HTTP authentication: the Basic-guarded page after the credentials dialog. */
    @Test
    public void httpAuthBasic() throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        click(activity, root + "private/basic");
        answerAuthDialog(activity, "alice", "wonderland");
        waitFor(() -> StartApp.page(activity).contains("Staff (Basic)"));
    }

    /** HTTP authentication: the Digest-guarded page after the credentials dialog. */
    @Test
    public void httpAuthDigest() throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        click(activity, root + "private/digest");
        answerAuthDialog(activity, "alice", "wonderland");
        waitFor(() -> StartApp.page(activity).contains("Staff (Digest)"));
    }

    /** HTTP authentication with a wrong password: the server refuses, the app says so; cancelling shows the 401 page. */
    @Test
    public void httpAuthWrongPasswordAndCancel() throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        click(activity, root + "private/digest");
        answerAuthDialog(activity, "alice", "looking-glass");
        // Wrong HTTP credentials report through the fingerprint_auth_failed string.
        waitFor(() -> activity.getString(R.string.fingerprint_auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        click(activity, root + "private/basic");
        HttpAuthDialog dialog = authDialog(activity);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> StartApp.page(activity).contains("401 Authorization Required"));
    }

    /** HTTP authentication whose page breaks off while its body is read: the app says so instead of crashing. */
    @Test
    public void httpAuthPageBodyBreaksOff() throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        // The first read fails, as when a connection is reset partway through a body.
        Source brokenOff = new Source() {
            @Override public long read(Buffer sink, long byteCount) throws java.io.IOException {
                throw new java.io.IOException("connection reset");
            }
            @Override public Timeout timeout() { return Timeout.NONE; }
            @Override public void close() { }
        };
        OKGoFragmentMaker.fromHttpAuthLogin(activity, response(root + "private/basic",
                ResponseBody.create(MediaType.get("text/html"), -1, Okio.buffer(brokenOff))), server.getUrl(), "Staff");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
    }

    /** A 200 answer to a GET of the URL, with this body. */
    private static Response response(String url, ResponseBody body) {
        // OkHttp's builder needs the request, protocol, code and message set before build.
        return new Response.Builder().request(new Request.Builder().url(url).build()).protocol(Protocol.HTTP_1_1)
                .code(200).message("OK").body(body).build();
    }

    private HttpAuthDialog authDialog(ModuleActivity activity) throws Exception {
        // Waits for the fragment and also its dialog; getDialog is null until the dialog has been
        // created.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(HttpAuthDialog.TAG) != null
                && ((HttpAuthDialog) activity.getSupportFragmentManager().findFragmentByTag(HttpAuthDialog.TAG)).getDialog() != null);
        return (HttpAuthDialog) activity.getSupportFragmentManager().findFragmentByTag(HttpAuthDialog.TAG);
    }

    private void answerAuthDialog(ModuleActivity activity, String user, String password) throws Exception {
        AlertDialog dialog = (AlertDialog) authDialog(activity).getDialog();
        ((EditText) dialog.findViewById(R.id.basic_auth_username_text)).setText(user);
        ((EditText) dialog.findViewById(R.id.basic_auth_password_text)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The authenticator keeps credentials for the process; each check starts without them. */
    @Before
    public void forgetHttpCredentials() throws Exception {
        // Both maps are static, so credentials from an earlier test would skip the dialog.
        for (String name : new String[] {"mCredentialsByURL", "mCredentialsByRealm"}) {
            java.lang.reflect.Field field = OKGoCachingAuthenticator.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
    }

    private static void secureDevice() {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Both flags are set so the app offers to save the token and asks for the device
        // credential.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
    }

    /** On a secured device, signs in on the login page and accepts the offer to save the token; returns the activity. */
    private ModuleActivity saveToken() throws Exception {
        secureDevice();
        ModuleActivity activity = loginPage("alice", "wonderland");
        OptOutDialog offer = optOutOffer(activity);
        ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Other services started on the way are consumed and skipped.
        while (!service.getComponent().getClassName().equals(EncryptServiceV23.class.getName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Robolectric does not run intent services; the queued intent is handled here.
        Robolectric.buildIntentService(EncryptServiceV23.class, service).handleIntent();
        String token = EncryptServiceV23.decryptToken("main");
        assertTrue(token, token.startsWith(root + "login/token.json?token="));
        // The preference must not hold the token API URL in plain text.
        assertTrue(!AppConfig.getGlobalPreferences().getString(OptOutDialog.getPreferenceKey("main"), "").contains("token"));
        waitFor(() -> "Alice Liddell".equals(KurogoSite.getUserMenuData().getTitle()) && StartApp.page(activity).startsWith(root + "news/"));
        return activity;
    }

    /** The offer to save the token, once its dialog is up. */
    private static OptOutDialog optOutOffer(ModuleActivity activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(OptOutDialog.TAG) != null
                && ((AppCompatDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(OptOutDialog.TAG)).getDialog() != null);
        return (OptOutDialog) activity.getSupportFragmentManager().findFragmentByTag(OptOutDialog.TAG);
    }

    /** Stores an encrypted token as EncryptServiceV23 does when the user accepts the offer. */
    private static void storeToken(String tokenApi) {
        Robolectric.buildIntentService(EncryptServiceV23.class,
                EncryptServiceV23.newInstance(RuntimeEnvironment.getApplication(), "main", tokenApi)).handleIntent();
    }

    /** Runs LoginActivity for a login action from the news page; returns the ModuleActivity intent it opens. */
    private Intent headlessLogin() throws Exception {
        // The page to return to is URL-encoded into from_url; the intent back carries it as "url".
        Intent start = LoginActivity.newInstance(RuntimeEnvironment.getApplication(), root
                + "login/?_kgologin_action=login&_kgologin_authority=main&_kgologin_from_url=" + URLEncoder.encode(root + "news/", StandardCharsets.UTF_8));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        Intent back = nextStarted(login, i -> i.hasExtra("url"));
        assertEquals(ModuleActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(login.isFinishing());
        return back;
    }

    /**
     * From the home page, a login without the internal context: TabLoginActivity (request 0x1E) opens it
     * in the browser (no Custom Tabs here), the browser signs in and follows the return to the app.
     */
    private Intent tabLogin(String user, String password) throws Exception {
        return nextStarted(tabReturn(user, password).get(), i -> i.hasExtra("url"));
    }

    /** As tabLogin, up to the LoginActivity that the browser's return to the app opened. */
    private ActivityController<LoginActivity> tabReturn(String user, String password) throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        click(activity, root + "login/?_kgologin_action=login&_kgologin_authority=main");
        ShadowActivity.IntentForResult tab = shadowOf(activity).getNextStartedActivityForResult();
        // 0x1E is request code 30.
        assertEquals(0x1E, tab.requestCode);
        // A browser is registered for http VIEW intents so TabLoginActivity has something to
        // start.
        ComponentName browserApp = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browserApp);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browserApp, web);
        TabLoginActivity tabActivity = Robolectric.buildActivity(TabLoginActivity.class, tab.intent).setup().get();
        Intent browser = nextStarted(tabActivity, i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // The login page is fetched as the browser would fetch it.
        String page = new String(new URL(browser.getDataString()).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Intent appReturn = Intent.parseUri(submit(page, user, password), Intent.URI_INTENT_SCHEME);
        // Added as a browser adds it to links it hands to apps; resolveActivity has to find
        // LoginActivity with it.
        appReturn.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(appReturn, 0);
        assertEquals(LoginActivity.class.getName(), handler.activityInfo.name);
        return Robolectric.buildActivity(LoginActivity.class, appReturn).setup();
    }

    /** The next activity started (queued for the whole app) that matches, waiting for it. */
    private static Intent nextStarted(Activity activity, java.util.function.Predicate<Intent> match) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the queue. Intents that don't match are consumed and lost to later calls.
            for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(activity).getNextStartedActivity()) {
                found[0] = match.test(i) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Whether the app's own HTTP client (its cookies) gets the user menu titled so. */
    private boolean signedInAs(String title) {
        try (Response menus = OKGoConnection.blockingForceNetwork(RuntimeEnvironment.getApplication(), root + "kurogo/menus.json?menu=user")) {
            // The match is on the exact JSON text, with no spaces.
            return menus.body().string().contains("\"user\":{\"title\":\"" + title + "\"");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** From the news page, follows the user menu's Sign in link and submits the login page's form as the web view would. */
    private ModuleActivity loginPage(String user, String password) throws Exception {
        ModuleActivity activity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        click(activity, root + "news/");
        waitFor(() -> StartApp.page(activity) != null && StartApp.page(activity).startsWith(root + "news/"));
        click(activity, root + "login/?_kgologin_action=login&_kgologin_authority=main&_kgologin_native_browser_context=internal");
        waitFor(() -> activity.getWebFragment() instanceof OKLoginFragment && StartApp.page(activity) != null
                && StartApp.page(activity).contains("<form"));
        String location = submit(StartApp.page(activity), user, password);
        WebView webView = activity.getWebFragment().mWebView;
        // True means the app takes over the redirect target itself instead of the web view loading
        // it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location));
        return activity;
    }

    /** A link followed in the current web view. */
    static void click(ModuleActivity activity, String url) {
        WebView webView = activity.getWebFragment().mWebView;
        // Links the app does not take over are loaded by the web view, as in a browser.
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
    }

    /** Posts the page's form with the user's entries as a browser would; returns the answer's Location. */
    static String submit(String html, String user, String password) throws Exception {
        // The pattern needs method before action, in double quotes, as the site's pages write
        // them.
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\"").matcher(html);
        assertTrue(html, action.find());
        StringBuilder body = new StringBuilder("username=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8));
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").matcher(html);
        while (hidden.find()) {
            body.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(
                    hidden.group(2).replace("&quot;", "\"").replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
