/*
 * Shows the current user's tip history in a vertical list with dividers and a title colored by the
 * theme. The stored tips from TipTable are shown first. The SDK is then asked for all of the
 * user's tips, and when they arrive they replace the displayed list and are written back to
 * TipTable on an I/O thread. Tapping a tip opens broadcast details for three type values and a
 * chat screen for every other type.
 */
package com.dorralio.livesafesdk.tip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.broadcast.BroadcastDetailsActivity;
import com.dorralio.livesafesdk.chat.ChatActivity;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.common.ThemedActivity;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class TipHistoryActivity
    extends ThemedActivity
    implements TipAdapter.OnTipClickListener {

    RecyclerView rvTips;
    TipAdapter tipAdapter;

    public static Intent createIntent(Context ctx) {
        Intent intent = new Intent(ctx, TipHistoryActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks that a user exists before any layout or data work happens.
        Validate.userExists();
        setContentView(R.layout.ls_tip_history_activity);
        rvTips = findViewById(R.id.rvTips);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvTips.setLayoutManager(layoutManager);
        rvTips.addItemDecoration(
                new DividerItemDecoration(
                        rvTips.getContext(),
                        layoutManager.getOrientation())
        );
        tipAdapter = new TipAdapter(theme, this);
        // The activity itself receives row taps through onTipClicked.
        tipAdapter.onTipClickListener = this;
        rvTips.setAdapter(tipAdapter);

        // The span covers the whole title, from 0 to its length, in the theme's secondary color.
        Spannable tipHistoryTitle = new SpannableString(getString(R.string.activity_tip_history_title));
        tipHistoryTitle.setSpan(new ForegroundColorSpan(theme.secondaryColor), 0,
                tipHistoryTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(tipHistoryTitle);

        // getAll() is evaluated here, as the argument to just, on the calling thread. subscribeOn
        // applies only to emitting the ready result, and delivery happens on the main thread.
        Observable.just(
                TipTable.init(this).getAll()
        ).subscribeOn(
                Schedulers.io()
        ).observeOn(
                AndroidSchedulers.mainThread()
        ).subscribe(
                new Action1() {
                    @Override
                    public void call(Object o) {
                        List<Tip> tips = (List<Tip>) o;
                        // Stored tips are shown immediately, before the SDK request starts.
                        tipAdapter.setData(tips);
                        final ZensaRixSDK zensaRixSDK = ZensaRixSDK.getInstance();
                        Result<List<Tip>> tipsResult = new Result<List<Tip>>() {
                            @Override
                            public void call(final List<Tip> tips) {
                                tipAdapter.setData(tips);
                                Observable.fromCallable(
                                        new Callable<Object>() {
                                            @Override
                                            public Object call() throws Exception {
                                                return TipTable.getInstance().bulkReplace(tips);
                                            }
                                        }
                                ).subscribeOn(Schedulers.io()).subscribe();
                            }
                        };
                        zensaRixSDK.getAllUserTips(tipsResult, null);
                    }
                },
                new Action1() {
                    @Override
                    public void call(Object o) {
                        // If loading the stored tips fails, the error is only printed, the list
                        // stays empty, and no SDK request is made.
                        Throwable t = (Throwable) o;
                        t.printStackTrace();
                    }
                }
        );
    }

    @Override
    public void onTipClicked(Tip tip) {
        // broadcast tip types open the broadcast details, everything else the chat
        if (tip.type.value == 20
                || tip.type.value == 1004
                || tip.type.value == 1005) {
            // Broadcast details receive only the tip id, while the chat screen receives the whole
            // Tip.
            startActivity(BroadcastDetailsActivity.createIntent(this, tip.id));
        } else {
            startActivity(ChatActivity.createIntent(this, tip));
        }
    }
}
