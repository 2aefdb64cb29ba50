/*
 * Wraps the Retrofit UserService built through ZensaRixRestAdapter and supplies the request and
 * reply bodies for user registration and phone verification. createPrivateKeyUser builds a
 * CreateUserBody from the device token, the app version read at construction, the OS release and a
 * fixed SDK version. setPhoneNumber posts a number for the SDK's current user and reduces the
 * reply to its verification id. Screens call userService directly for name updates and code
 * verification.
 */
package com.dorralio.livesafesdk.login;

import android.content.Context;
import android.os.Build;

import com.dorralio.livesafesdk.base.User;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Name;
import com.dorralio.livesafesdk.common.PhoneNumber;
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;
import com.dorralio.livesafesdk.utils.ActivityHelper;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class UserWebService {
    private static final String TAG = UserWebService.class.getSimpleName();

    /**
     * Built in the constructor; callers use it directly for the endpoints that have no wrapper
     * method here.
     */
    public final UserService userService;

    public String appVersion;

    public UserWebService(Context context) {
        final ZensaRixRestAdapter restAdapter = new ZensaRixRestAdapter();
        userService = restAdapter.build(context).create(UserService.class);
        // Public and mutable; each CreateUserBody built later copies whatever value it holds at
        // that moment.
        this.appVersion = ActivityHelper.getAppVersion(context);
    }

    /**
     * Registers a new user for this device, in the given organization when one is known.
     */
    public final Observable<User> createPrivateKeyUser(String deviceToken, Integer orgId) {
        CreateUserBody body = new CreateUserBody();
        body.deviceToken = deviceToken;
        body.appVersion = appVersion;
        body.os = new OS();
        body.os.version = Build.VERSION.RELEASE;
        body.organizationId = orgId;
        // "5.0.0" splits into 5, 0 and 0, which gives the same value as the parse fallback.
        body.sdkVersionNumber = SdkVersion.fromString("5.0.0");
        return userService.createUser(body);
    }

    /**
     * Adds the phone number to the session user; emits the verification id the server sends.
     */
    public final Observable<Integer> setPhoneNumber(PhoneNumber phoneNumber) {
        // ZensaRixSDK's user must already be set, because its id fills the path. subscribeOn(io)
        // runs the request off the main thread wherever it sits in the chain, and observeOn
        // delivers the id on the main thread so subscribers can touch views.
        return userService.addPhone(ZensaRixSDK.getInstance().user.id, phoneNumber).map(new VerificationIdMapper(this))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

    public static class SdkVersion {
        private int major, minor, patch;

        public static SdkVersion fromString(String sdkVersionString) {
            final String[] version = sdkVersionString.split("\\.");
            try {
                return new SdkVersion(
                        Integer.parseInt(version[0]),
                        Integer.parseInt(version[1]),
                        Integer.parseInt(version[2]));
            } catch (Exception e) {
                // Malformed number, fall back
                return new SdkVersion(5, 0, 0);
            }
        }

        /**
         * Equal only when major, minor and patch all match, so any string that falls back equals a
         * parsed "5.0.0".
         */
        @Override
        public boolean equals(Object o) {
            // Null and wrong type
            if (!(o instanceof SdkVersion)) return false;
            final SdkVersion other = (SdkVersion) o;

            // Check properties
            return (this.major == other.major) &&
                    (this.minor == other.minor) &&
                    (this.patch == other.patch);
        }

        private SdkVersion (int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }
    }

    public static class OS {
        @SuppressWarnings("unused")
        private String type = "android";
        public String version;
    }

    /**
     * Reply body of addPhone; VerificationIdMapper takes out the int.
     */
    static class VerificationId {
        int verificationId;
    }

    public static class VerificationCodeBody {
        /**
         * VerifyPhoneNumberActivity sets it to the four characters typed into the pin view.
         */
        String code;

        public VerificationCodeBody() {}
    }

    public static class CreateUserBody {
        public String deviceToken;
        public String appVersion;
        public OS os;
        /**
         * An Integer, so createPrivateKeyUser can pass on a null organization id.
         */
        public Integer organizationId;
        public SdkVersion sdkVersionNumber;
    }

    public interface UserService {
        @POST("users")
        Observable<User> createUser(@Body final CreateUserBody createUserBody);

        @DELETE("users/{userId}")
        Observable<Void> delete(@Path("userId") int userId);

        @POST("users/{userId}/organizations/{orgId}")
        Observable<Void> setOrganization(
                @Path("userId") int userId,
                @Path("orgId") int orgId);

        @POST("users/{userId}/phone")
        Observable<VerificationId> addPhone(
                @Path("userId") final int id,
                @Body final PhoneNumber phone);

        @POST("users/{userId}/phone/verify/{verificationId}")
        Observable<Name> verifyPhone(
                @Path("userId") final int id,
                @Path("verificationId") final int verificationId,
                @Body final VerificationCodeBody verificationCodeBody);

        @PUT("users/{userId}")
        Observable<Void> updateName(
                @Path("userId") final int id,
                @Body Name name);

        @PUT("users/{userId}/devices")
        Observable<Void> updateDeviceToken(
                @Path("userId") final int id,
                @Body CreateUserBody createUserBody);
    }
}
