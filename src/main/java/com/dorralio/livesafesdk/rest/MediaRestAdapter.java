package com.dorralio.livesafesdk.rest;

/**
 * A version of the rest adapter for media uploads. It disables retrying for failed uploads,
 * so that calling code decides how failed uploads are handled.
 */
public class MediaRestAdapter extends ZensaRixRestAdapter {

    /**
     * Media uploads must not be resent automatically by OkHttp after a connection failure.
     */
    @Override
    final boolean retryOnConnectionFailure() {
        return false;
    }
}
