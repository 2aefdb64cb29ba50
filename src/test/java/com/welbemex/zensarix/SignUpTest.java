package com.welbemex.zensarix;

import static com.dorralio.livesafesdk.SdkRun.waitFor;
import static com.welbemex.zensarix.ZensaRixRun.enterPin;
import static com.welbemex.zensarix.ZensaRixRun.get;
import static com.welbemex.zensarix.ZensaRixRun.lastCode;
import static com.welbemex.zensarix.ZensaRixRun.signUp;
import static com.welbemex.zensarix.ZensaRixRun.startSession;
import static com.welbemex.zensarix.ZensaRixRun.submitPhone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.PhoneNumber;
import com.dorralio.livesafesdk.login.RegisterUserActivity;
import com.dorralio.livesafesdk.login.SelectCountryActivity;
import com.dorralio.livesafesdk.login.VerifyPhoneNumberActivity;
import com.dorralio.livesafesdk.utils.Prefs;
import com.google.gson.JsonObject;

import me.philio.pinentry.PinEntryView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * The Robolectric application, used for permission shadows, string resources and building
     * intents in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew in start() for each test. If startServer throws, it stays null and ZensaRixRun.stop
     * skips stopping it.
     */
    private RestServer server;

    @Before
    public void start() throws Exception {
        server = SdkRun.startServer();
        startSession();
    }

    @After
    public void stop() throws Exception {
        ZensaRixRun.stop(server);
    }

    private JsonObject user() throws Exception {
        return get(server, "standin/state").getAsJsonObject().getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /**
     * "register": the location permission is asked, the service started and a new user signs up
     * by phone, code and name; the stand-in holds them, the token is kept encrypted. Asked again,
     * the wrapper says the user is registered. Back with the number typed otherwise, the user is
     * known by name.
     */
    @Test
    public void registerThroughWrapper() throws Exception {
        // Location is denied first, so the wrapper has to ask for it. The answer is then given by
        // hand further down.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, ZensaRixWrapperActivity.class).putExtra("register", true);
        ZensaRixWrapperActivity wrapper = Robolectric.buildActivity(ZensaRixWrapperActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(wrapper).getLastRequestedPermission();
        assertEquals(3, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);
        // Robolectric does not deliver a permission answer itself, so calling the callback
        // directly stands for the user granting both permissions.
        wrapper.onRequestPermissionsResult(3, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ZensaRixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowActivity.IntentForResult register = shadowOf(wrapper).getNextStartedActivityForResult();
        assertEquals(RegisterUserActivity.class.getName(), register.intent.getComponent().getClassName());
        // The wrapper finishes once it has handed off. From here on, only register.intent carries
        // the flow.
        assertTrue(wrapper.isFinishing());

        RegisterUserActivity registerActivity = signUp(server, register.intent, "5551234567", "Ada", "Lovelace");
        assertEquals(Activity.RESULT_OK, shadowOf(registerActivity).getResultCode());
        assertTrue(registerActivity.isFinishing());
        assertTrue(ZensaRixSDK.isUserRegistered());
        JsonObject user = user();
        // The number was typed without a country code and comes back with +1, so "5551234567"
        // becomes "+15551234567".
        assertEquals("+15551234567", user.get("phone").getAsString());
        assertEquals("Ada", user.get("firstName").getAsString());
        assertEquals("Lovelace", user.get("lastName").getAsString());
        // Saved encrypted, read back by a new SDK instance.
        String token = user.get("token").getAsString();
        // The stored cipher text must not contain the plain token.
        assertFalse(Prefs.read("pkCipherText").contains(token));
        // A fresh SDK instance has to recover the token and name from prefs alone, which proves
        // the encrypted copy decrypts.
        ZensaRixSDK.create(app, new ZensaRixAuth("demo-access-key", "demo-secret-key"));
        assertEquals(token, ZensaRixSDK.getInstance().user.authToken);
        assertEquals("Ada", ZensaRixSDK.getInstance().user.firstName);

        // Location is granted now, so the second wrapper skips the permission request and goes
        // straight to the registered check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(ZensaRixWrapperActivity.class, intent).setup();
        assertEquals("Already Registered!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Back as a new user of this device, typed with punctuation, the number finds the name.
        Prefs.with(app).clear();
        SdkRun.startSession(app);
        RegisterUserActivity again = Robolectric.buildActivity(RegisterUserActivity.class,
                RegisterUserActivity.createIntent(app)).setup().get();
        VerifyPhoneNumberActivity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class,
                submitPhone(again, "(555) 123-4567").intent).setup().get();
        ((PinEntryView) verify.findViewById(R.id.pin_entry_simple)).setText(lastCode(server));
        waitFor(verify::isFinishing);
        assertEquals("Ada", ZensaRixSDK.getInstance().user.firstName);
    }

    /** A chosen country comes back as "countryExtra" and its code goes with the number. */
    @Test
    public void selectCountry() throws Exception {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class,
                RegisterUserActivity.createIntent(app)).setup().get();
        register.findViewById(R.id.countryNameTextView).performClick();
        ShadowActivity.IntentForResult select = shadowOf(register).getNextStartedActivityForResult();
        SelectCountryActivity countries = Robolectric.buildActivity(SelectCountryActivity.class, select.intent).setup().get();
        RecyclerView list = countries.findViewById(R.id.countriesRecyclerView);
        assertEquals(8, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(6).findViewById(R.id.tvCountry);
        assertEquals("United Kingdom", row.getText().toString());
        list.getChildAt(6).performClick();
        assertTrue(countries.isFinishing());
        Intent result = shadowOf(countries).getResultIntent();
        assertEquals("GB", SelectCountryActivity.getCountry(result).countrycode);

        // Robolectric does not route activity results, so the chosen country is handed to the
        // register screen by hand.
        shadowOf(register).receiveResult(select.intent, Activity.RESULT_OK, result);
        assertEquals("+44", ((TextView) register.findViewById(R.id.countryCodeTextView)).getText().toString());
        assertEquals("United Kingdom", ((TextView) register.findViewById(R.id.countryNameTextView)).getText().toString());
        submitPhone(register, "7700900123");
        JsonObject sms = get(server, "standin/sms").getAsJsonArray().get(0).getAsJsonObject();
        // The +44 dial code is joined to the national number: "7700900123" becomes
        // "+447700900123".
        assertEquals("+447700900123", sms.get("to").getAsString());
        assertEquals("GB", sms.getAsJsonObject("phone").get("isoCountryCode").getAsString());
    }

    /** An empty or short number and an empty first name show their messages and send nothing. */
    @Test
    public void emptyOrShortInput() throws Exception {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class,
                RegisterUserActivity.createIntent(app)).setup().get();
        String phoneMessage = app.getString(R.string.activity_add_phone_number_empty_edit_text_toast);
        // The empty number and the three-digit one are both refused with the same toast.
        for (String number : new String[]{"", "123"}) {
            // The reset ensures each round checks its own toast, not one left from the previous
            // round.
            ShadowToast.reset();
            // When no activity is started, submitPhone returns null. With no progress dialog
            // shown, it does not wait either.
            assertNull(submitPhone(register, number));
            assertEquals(phoneMessage, ShadowToast.getTextOfLatestToast());
        }
        // Neither refused number recorded an SMS.
        assertEquals(0, get(server, "standin/sms").getAsJsonArray().size());

        // The verification screen is opened directly with a PhoneNumber, skipping the code
        // request.
        VerifyPhoneNumberActivity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class,
                VerifyPhoneNumberActivity.createIntent(app, 1, new PhoneNumber("US", "1", "5551234567"))).setup().get();
        // The name fields were never filled, so they are empty.
        verify.onSubmitName(null);
        assertEquals(app.getString(R.string.activity_verify_phone_number_not_first_name_message), ShadowToast.getTextOfLatestToast());
        assertEquals("", user().get("firstName").getAsString());
    }

    /** A wrong code is refused: the PIN is cleared, an error shows, the phone stays unverified. */
    @Test
    public void wrongCode() throws Exception {
        RegisterUserActivity register = Robolectric.buildActivity(RegisterUserActivity.class,
                RegisterUserActivity.createIntent(app)).setup().get();
        Intent verifyIntent = submitPhone(register, "5551234567").intent;
        VerifyPhoneNumberActivity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class, verifyIntent).setup().get();
        // The wrong code is the real one plus 1, wrapped at 10000 and zero-padded. For example,
        // "0412" gives "0413" and "9999" gives "0000". For any four-digit code, the result differs
        // from the real one.
        String wrong = String.format("%04d", (Integer.parseInt(lastCode(server)) + 1) % 10000);
        enterPin(verify, wrong);
        // A cleared PIN marks the refusal. It is also one of the two conditions enterPin waits
        // for.
        assertEquals(0, ((PinEntryView) verify.findViewById(R.id.pin_entry_simple)).getText().length());
        // Child 0 is the PIN page. The name page, child 1, is never reached.
        assertEquals(0, ((ViewAnimator) verify.findViewById(R.id.viewAnimator)).getDisplayedChild());
        assertEquals(app.getString(R.string.activity_verify_phone_number_verify_call_failed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The user gets no phone field, because verification failed.
        assertFalse(user().has("phone"));
        assertFalse(ZensaRixSDK.isUserRegistered());
    }
}
