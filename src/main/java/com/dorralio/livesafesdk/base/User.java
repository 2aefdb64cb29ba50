/*
 * Represents the SDK user and keeps it in preferences. create returns the saved user when
 * getSavedUser finds a stored id; otherwise it asks UserWebService for a new user and stores it
 * through saveUser as it is emitted. The auth token goes through AuthUtils' encrypted preference
 * helpers, while the id, names and org id use Prefs with plain keys, so saveUser and getSavedUser
 * must use the same key strings. clearUser wipes those preferences, and the nested RxJava
 * callbacks each hold a User, with NameSaver updating its names and saving it again.
 */
package com.dorralio.livesafesdk.base;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.common.Name;
import com.dorralio.livesafesdk.common.PhoneNumber;
import com.dorralio.livesafesdk.login.UserWebService;
import com.dorralio.livesafesdk.utils.Prefs;
import com.dorralio.livesafesdk.utils.Validate;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * A ZensaRixSDK user.
 */
public final class User {

    /**
     * Unique User id.
     */
    @SerializedName(value = "userId")
    public int id;

    /**
     * User's Auth Token.
     */
    @SerializedName(value = "token")
    public String authToken;

    /**
     * User's Firstname.
     */
    public String firstName = "";

    /**
     * User's Lastname.
     */
    public String lastName = "";

    /**
     * Stored under "user.orgId", whose lowercase prefix differs from the other keys; getSavedUser
     * falls back to -1 when it is absent.
     */
    @SerializedName(value = "organizationId")
    int orgId;

    /**
     * Private, so within this class getSavedUser is the only place that builds a User directly.
     */
    private User(int id) {
        this.id = id;
    }

    /**
     * Returns user's id
     * @return id of user
     */
    public final int getId() {
        return id;
    }

    /**
     * Determines if this user is a ZensaRix User.
     * @return {@code true} if the user has a first name, {@code false} otherwise.
     */
    public final boolean isZensaRixUser() {
        // A null or empty first name reports false, so a user saved without a name is not counted.
        return !TextUtils.isEmpty(firstName);
    }

    static User getSavedUser(Context context) {
        User savedUser = null;
        // The id doubles as the presence flag: -1 means nothing was saved and the method returns
        // null, which create treats as needing a new user.
        int userId = Prefs.with(context).read("User.id", -1);
        if (userId != -1) {
            savedUser = new User(userId);
            // Uses the same pair of key names that saveUser passes to writeEncryptedPref, so the
            // two must change together.
            savedUser.authToken = AuthUtils.readEncryptedPref(context, "pkUserAuthKey", "pkCipherText");
            savedUser.firstName = Prefs.with(context).read("User.firstName", "");
            savedUser.lastName = Prefs.with(context).read("User.lastName", "");
            savedUser.orgId = Prefs.with(context).read("user.orgId", -1);
        }

        return savedUser;
    }

    /**
     * Every call overwrites the id, org id and token, but empty names are skipped and leave any
     * earlier stored name in place.
     */
    static void saveUser(Context context, User user) {
        Prefs.with(context).write("User.id", user.id);
        if (!TextUtils.isEmpty(user.firstName)) {
            Prefs.with(context).write("User.firstName", user.firstName);
        }
        if (!TextUtils.isEmpty(user.lastName)) {
            Prefs.with(context).write("User.lastName", user.lastName);
        }
        Prefs.with(context).write("user.orgId", user.orgId);
        AuthUtils.writeEncryptedPref(context, user.authToken, "pkUserAuthKey", "pkCipherText");
    }

    /**
     * Emits the saved user at once if one exists. Otherwise the request starts only on
     * subscription, and the new user is saved in doOnNext before subscribers receive it; errors
     * are printed and still passed on.
     */
    public static Observable<User> create(final Context context, String deviceToken) {
        Validate.notNull(context, "context");

        final User savedUser = getSavedUser(context);
        if (savedUser != null) {
            return Observable.just(savedUser);
        } else {
            final UserWebService userWebService = new UserWebService(context);

            // Read once here and captured by the request, so null is sent when the SDK holds no
            // valid org id.
            final Integer orgId;
            if (ZensaRixSDK.getInstance().hasValidOrgId()) {
                orgId = ZensaRixSDK.getInstance().getOrgId();
            } else {
                orgId = null;
            }

            return Observable
                    .just(deviceToken)
                    .flatMap(new Func1<String, Observable<User>>() {
                        @Override
                        public Observable<User> call(String deviceToken) {
                            return userWebService.createPrivateKeyUser(deviceToken, orgId);
                        }
                    })
                    .doOnNext(new Action1<User>() {
                        @Override
                        public void call(User user) {
                            saveUser(context, user);
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Associates a phone number with this {@link User}.
     *
     * @param context     An Android context.
     * @param phoneNumber A {@link PhoneNumber}.
     * @return An {@link Observable} that emits a {@link Integer} server response code.
     *
     * @exception IllegalArgumentException if any of the params are invalid values.
     */
    public final Observable<Integer> setPhoneNumber(Context context, PhoneNumber phoneNumber) {
        Validate.notNull(context, "context");
        Validate.notNull(phoneNumber, "phoneNumber");
        UserWebService userWebService = new UserWebService(context);
        // The request goes through a new UserWebService; this user's own fields are neither passed
        // nor changed here.
        return userWebService.setPhoneNumber(phoneNumber)
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Afterwards getSavedUser returns null because the User.id key is gone, so the next create
     * call registers a new user.
     */
    static void clearUser(Context context) {
        // Keep the hashed key across a clear of all other preferences
        String hashedKey = Prefs.with(context).read("hashedKey");
        Prefs.with(context).clear();
        Prefs.with(context).write("hashedKey", hashedKey);
    }


    public static class StackTracePrinter implements Action1<Throwable> {

        final User user;

        public StackTracePrinter(User user) {
            this.user = user;
        }

        @Override
        public void call(Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Maps any emitted value to the user given at construction, so a chain can swap a server reply
     * for that same User.
     */
    public static class UserMapper implements Func1<Object, User> {

        final User user;

        public UserMapper(User user) {
            this.user = user;
        }

        @Override
        public final User call(Object obj) {
            return user;
        }
    }

    /**
     * Null name parts become empty strings before saving, and a null Name changes nothing; the
     * save uses the SDK's own context.
     */
    public static class NameSaver implements Action1<Name> {

        final User user;

        public NameSaver(User user) {
            this.user = user;
        }

        @Override
        public void call(Name name) {
            if (name != null) {
                if (name.firstName == null) {
                    user.firstName = "";
                } else {
                    user.firstName = name.firstName;
                }
                if (name.lastName == null) {
                    user.lastName = "";
                } else {
                    user.lastName = name.lastName;
                }
                User.saveUser(ZensaRixSDK.getInstance().getContext(), user);
            }
        }
    }
}
