package com.welbemex.zensarix;

import static com.dorralio.livesafesdk.SdkRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.login.RegisterUserActivity;
import com.dorralio.livesafesdk.login.VerifyPhoneNumberActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zensarix.analytics.AnalyticsManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import me.philio.pinentry.PinEntryView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.rest.RestServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

/** The README start's setup for SDK flows, and sign-up as a user goes through its screens. */
final class ZensaRixRun {

    /**
     * Static helpers only.
     */
    private ZensaRixRun() {}

    /**
     * The app starts with the REST stand-in running; the plug-in service PluginManager bound
     * (created here: Robolectric only records the binding) starts the session.
     */
    static void startSession() {
        KurogoApplication application = (KurogoApplication) RuntimeEnvironment.getApplication();
        // Singletons are cleared first so the session starts from the state of a new process.
        SdkRun.clearSingletons();
        // The analytics manager is reached statically and outlives each test. Its wrappers are
        // emptied so nothing from an earlier test stays registered.
        AnalyticsManager.Companion.getAnalyticsManager().getWrappers().clear();
        // Location is granted before the app starts, as on a device where the user already allowed
        // it.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(ModuleActivity.class).setup();
        Intent bound = shadowOf(application).getNextStartedService();
        Robolectric.buildService(ZensaRixService.class, bound).create().bind();
        // Returns only once the service reports its session as started.
        waitFor(() -> ZensaRixService.sInitialized);
    }

    /** Stops the stand-in and leaves no session behind for the next test's app, as a new process would. */
    static void stop(RestServer server) {
        // Null when startServer threw in @Before; JUnit still runs @After.
        if (server != null) server.stop();
        SdkRun.clearSingletons();
        // The service's push receiver stays registered with the process-wide manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static JsonElement get(RestServer server, String path) throws Exception {
        try (InputStream in = new URL(server.getUrl() + path).openStream()) {
            // The path is appended to the server URL as given, so it takes no leading slash. The
            // whole body is parsed as UTF-8 JSON.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The code the stand-in last "sent" by SMS. */
    static String lastCode(RestServer server) throws Exception {
        JsonArray sms = get(server, "standin/sms").getAsJsonArray();
        // Last entry, so after a resend this is the newest code. It fails when no SMS has been
        // sent.
        return sms.get(sms.size() - 1).getAsJsonObject().get("code").getAsString();
    }

    /** Opens the number's verification screen from RegisterUserActivity, once its request is done. */
    static ShadowActivity.IntentForResult submitPhone(RegisterUserActivity register, String number) {
        EditText phone = register.findViewById(R.id.phoneNumber);
        phone.setText(number);
        // A dialog recorded before submitting tells whether the submit opened a new progress
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        register.onSubmitPhoneNumber(phone);
        Dialog progress = ShadowDialog.getLatestDialog();
        // If the input was refused no new dialog appears and nothing is awaited. Otherwise it
        // waits until the progress dialog is dismissed.
        waitFor(() -> progress == before || !progress.isShowing());
        // Null when no screen was started, as after a refused number.
        return shadowOf(register).getNextStartedActivityForResult();
    }

    /** Enters the PIN; waits for the name page, or the PIN cleared after a refusal. */
    static void enterPin(VerifyPhoneNumberActivity verify, String code) throws Exception {
        PinEntryView pin = verify.findViewById(R.id.pin_entry_simple);
        pin.setText(code);
        // Returns on either outcome. Callers check which one happened.
        waitFor(() -> ((ViewAnimator) verify.findViewById(R.id.viewAnimator)).getDisplayedChild() == 1
                || pin.getText().length() == 0);
    }

    /**
     * A new user signs up in the screens the intent opens: number, the code the stand-in sent,
     * a name; the verification screen's result goes back to RegisterUserActivity.
     */
    static RegisterUserActivity signUp(RestServer server, Intent intent, String number, String firstName, String lastName)
            throws Exception {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult verifyIntent = submitPhone(register, number);
        assertEquals(VerifyPhoneNumberActivity.class.getName(), verifyIntent.intent.getComponent().getClassName());
        VerifyPhoneNumberActivity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class, verifyIntent.intent).setup().get();
        enterPin(verify, lastCode(server));
        // enterPin also returns after a refusal, so this confirms the code was accepted.
        assertEquals(1, ((ViewAnimator) verify.findViewById(R.id.viewAnimator)).getDisplayedChild());
        ((EditText) verify.findViewById(R.id.firstName)).setText(firstName);
        ((EditText) verify.findViewById(R.id.lastName)).setText(lastName);
        verify.onSubmitName(null);
        waitFor(verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        // The verification screen's result carries no data; RegisterUserActivity then finishes
        // with RESULT_OK.
        shadowOf(register).receiveResult(verifyIntent.intent, Activity.RESULT_OK, null);
        return register;
    }
}
