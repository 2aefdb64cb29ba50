/*
 * Reads the Tip from the extra that createIntent set and hands it to the ChatView. When the tip
 * has no type, it is first fetched using the current user's id and the tip's id, and only then
 * shown.
 */
package com.dorralio.livesafesdk.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.ThemedActivity;
import com.dorralio.livesafesdk.tip.Tip;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Shows the chat about one tip. A tip that carries only its id, as a push does, is loaded from
 * the server first.
 */
public final class ChatActivity extends ThemedActivity {
    private static final String TIP_EXTRA = "tip";

    public static Intent createIntent(Context context, Tip tip) {
        return new Intent(context, ChatActivity.class).putExtra(TIP_EXTRA, tip);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ls_activity_chat);
        final ChatView view = (ChatView) findViewById(R.id.chat_view);
        Tip tip = getIntent().getParcelableExtra(TIP_EXTRA);
        // The type is the test for a complete tip; without one, the tip cannot be shown as it
        // stands.
        if (tip.type != null) {
            view.addTip(tip);
        } else {
            // The fetch runs on the IO scheduler and delivers on the main thread, because addTip
            // touches the view.
            new ChatWebService(this).webService.getTip(ZensaRixSDK.getInstance().user.id, tip.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Tip>() {
                        @Override
                        public void call(Tip loadedTip) {
                            view.addTip(loadedTip);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On failure the error is only logged, and the chat view is left
                            // without a tip.
                            throwable.printStackTrace();
                        }
                    });
        }
    }
}
