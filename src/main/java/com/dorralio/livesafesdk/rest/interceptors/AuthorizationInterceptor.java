/*
 * OkHttp interceptor that rebuilds every outgoing request with an LVSF-Vendor header holding
 * Base64 of "key:token" from the SDK auth. When the SDK has a user, it also adds a Bearer
 * Authorization header. The SDK singleton is read on each call, so credentials changed there apply
 * from the next request on.
 */
package com.dorralio.livesafesdk.rest.interceptors;

import android.util.Base64;

import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.utils.Validate;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class AuthorizationInterceptor implements Interceptor {

    public AuthorizationInterceptor() {
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Access the SDK
        ZensaRixSDK sdk = ZensaRixSDK.getInstance();

        Validate.sdk();
        ZensaRixAuth sdkAuth = sdk.getSdkAuth();

        // Add the sdk auth credentials as base64 "key:token"
        Request.Builder builder = request.newBuilder().header("LVSF-Vendor",
                Base64.encodeToString(String.format("%s:%s", sdkAuth.key, sdkAuth.token).getBytes("UTF-8"), Base64.NO_WRAP))
                .method(request.method(), request.body());

        // Not guaranteed to always have a user
        if (ZensaRixSDK.getInstance().user != null) {
            builder.header("Authorization", "Bearer " + ZensaRixSDK.getInstance().user.authToken);
        }

        // Only the rebuilt request is passed on; header() replaces any earlier value with the same
        // name rather than adding a second one.
        return chain.proceed(builder.build());
    }
}
