package com.welbemex.zensarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * ZensaRixRestartServiceReceiver is a class that implements BroadcastReceiver.  Its only purpose is
 * to start ZensaRixService when it receives a broadcast.
 */
public class ZensaRixRestartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // This uses startService, so it is subject to the platform's background-start limits.
        context.startService(new Intent(context, ZensaRixService.class));
    }
}
