package com.dorralio.livesafesdk.auth;

import android.content.Context;
import android.util.Base64;

import com.dorralio.livesafesdk.R;

import java.nio.charset.StandardCharsets;

/**
 * The SDK credentials: the access key and the secret token sent with every request.
 */
public final class ZensaRixAuth {
    public final String key;
    public final String token;

    /**
     * Base64 of the key, the same encoding ZensaRixSDK stores as "hashedKey".
     */
    public final String hashedKey;

    public boolean isProduction;

    public ZensaRixAuth(String accessKey, String secretKey) {
        this.key = accessKey;
        this.token = secretKey;
        // NO_WRAP keeps the result on one line with no trailing newline. A null accessKey throws
        // here.
        this.hashedKey = Base64.encodeToString(accessKey.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The REST base URL, a setting.
     */
    public String getUrl(Context context) {
        // Read on every call, so it follows the current resource configuration.
        return context.getString(R.string.zensarix_api_url);
    }
}
