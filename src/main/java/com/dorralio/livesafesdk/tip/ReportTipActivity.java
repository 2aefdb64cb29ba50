package com.dorralio.livesafesdk.tip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.common.ThemedActivity;

/**
 * Reports a tip of one type, or sends an emergency message, with the description the user
 * writes. Media, location and emergency tracking are not handled here yet (issue 13).
 */
public final class ReportTipActivity extends ThemedActivity {
    private static final String TIP_TYPE_EXTRA = "tipType";
    private static final String EMERGENCY_MESSAGE_EXTRA = "emergencyMessage";

    public static Intent createIntent(Context context, TipType tipType) {
        return new Intent(context, ReportTipActivity.class).putExtra(TIP_TYPE_EXTRA, tipType);
    }

    public static Intent createEmergencyMessageIntent(Context context, String message) {
        return new Intent(context, ReportTipActivity.class).putExtra(EMERGENCY_MESSAGE_EXTRA, message);
    }

    private EditText etDescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ls_activity_report_tip);
        etDescription = (EditText) findViewById(R.id.etDescription);
        etDescription.setText(getIntent().getStringExtra(EMERGENCY_MESSAGE_EXTRA));
    }

    /**
     * Sends the tip through the retrying upload service and closes with RESULT_OK.
     */
    public void onSubmit(View view) {
        Tip.Builder builder = new Tip.Builder().setDescription(etDescription.getText().toString());
        TipType tipType = getIntent().getParcelableExtra(TIP_TYPE_EXTRA);
        if (tipType != null) {
            builder.setType(tipType);
        }
        builder.tip.submitTipWithRetry(new Result<Tip>() {
            @Override
            public void call(Tip tip) {
            }
        }, new Result<Tip>() {
            @Override
            public void call(Tip tip) {
            }
        });
        setResult(Activity.RESULT_OK);
        finish();
    }
}
