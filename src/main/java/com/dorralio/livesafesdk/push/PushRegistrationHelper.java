/*
 * Sends the device push token to the server for the signed-in user. It fills a body with the
 * token, app version, OS release and a fixed SDK version. The request runs on the io scheduler and
 * its result is observed on the main thread. Success is ignored and failures are only printed.
 */
package com.dorralio.livesafesdk.push;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.login.UserWebService;
import com.dorralio.livesafesdk.utils.Validate;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class PushRegistrationHelper {
    /**
     * Sends the device push token to the server.
     * @param token the device push token
     */
    public static void sendRegistrationToServer(String token, Context context) {
        // With no user the token is dropped, not kept for later, and the token check below never
        // runs.
        if (ZensaRixSDK.getInstance().user != null) {
            UserWebService webService = new UserWebService(context);
            Validate.bool(!TextUtils.isEmpty(token), "deviceToken cannot be null or empty!");
            UserWebService.CreateUserBody body = new UserWebService.CreateUserBody();
            body.deviceToken = token;
            body.appVersion = webService.appVersion;
            body.os = new UserWebService.OS();
            body.os.version = Build.VERSION.RELEASE;
            // The SDK version comes from a fixed string, not from build data.
            body.sdkVersionNumber = UserWebService.SdkVersion.fromString("5.0.0");

            webService.userService.updateDeviceToken(ZensaRixSDK.getInstance().user.id, body).subscribeOn(
                    Schedulers.io()
            ).observeOn(
                    AndroidSchedulers.mainThread()
            ).subscribe(new Action1<Void>() {
                @Override
                public void call(Void response) {

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // There is no retry, so a failed update leaves the server with the previous
                    // token until this method is called again.
                    throwable.printStackTrace();
                }
            });
        }
    }
}
