/*
 * Routes the launch intent's extras to a ZensaRix SDK screen. The keys are checked in a fixed
 * order: register (onboarding after a location permission check), history, emergencyMessage,
 * sidekick, and otherwise a tip report of the chosen type. Screens that need a registered user
 * launch registration first. onActivityResult then uses the request code to resume the original
 * route and finish. The permission answer arrives in onRequestPermissionsResult, which starts
 * ZensaRixService if permission was granted and continues to onboarding either way.
 */
package com.welbemex.zensarix;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.ArrayMap;

import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.login.RegisterUserActivity;
import com.dorralio.livesafesdk.sidekick.Feature;
import com.dorralio.livesafesdk.sidekick.ZensaRixFeature;
import com.dorralio.livesafesdk.sidekick.ZensaRixFeatureManager;
import com.dorralio.livesafesdk.tip.ReportTipActivity;
import com.dorralio.livesafesdk.tip.TipHistoryActivity;
import com.dorralio.livesafesdk.tip.TipType;

import java.util.List;

public class ZensaRixWrapperActivity extends Activity {
    public static final String TAG = "ZensaRixWrapperActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // "0" is used when there are no extras or no tipType key, and it selects the type whose
        // value is 0 if one exists.
        String tipTypeString = "0";
        if (extras != null) {
            if (extras.containsKey("register")) {
                // Only fine location is checked. If it is missing, both location permissions are
                // requested under code 3, and onboarding waits for onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                            3);
                    return;  // attempt startOnBoardingActivity in permission-grant callback
                } else {
                    startOnBoardingActivity();
                }
                return;
            } else if (extras.containsKey("history")) {
                // An unregistered user goes to registration under code 4, and onActivityResult
                // opens history only if that returns RESULT_OK.
                if (!ZensaRixSDK.isUserRegistered()) {
                    Intent registerIntent = RegisterUserActivity.createIntent(this);
                    this.startActivityForResult(registerIntent, 4);
                    return;
                }
                this.startActivity(TipHistoryActivity.createIntent(this));
                this.finish();
                return;
            } else if (extras.containsKey("emergencyMessage")) {
                // The request code depends on notification settings: 5 when notifications are
                // enabled, 6 when they are not. Only code 6 with RESULT_OK stops emergency
                // tracking in onActivityResult.
                this.startActivityForResult(
                        ReportTipActivity.createEmergencyMessageIntent(this,
                                this.getString(R.string.users_location_will_be_shared)),
                        NotificationManagerCompat.from(this).areNotificationsEnabled() ?
                                5 :
                                6);
                // result comes back in onActivityResult
                return;
            } else if (extras.containsKey("sidekick")) {
                // Lowercasing lets "Inbox" or "INBOX" match the lowercase keys of the sidekick
                // map.
                showSidekick(extras.getString("sidekick").toLowerCase());
                return;
            }
            // This point is reached only when none of the route keys matched.
            tipTypeString = extras.getString("tipType", "0");
        }
        // Parsing is base 10, so a non-numeric tipType throws NumberFormatException.
        int tipTypeValue = Integer.parseInt(tipTypeString, 10);
        List<TipType> tipTypes = ZensaRixSDK.getInstance().organization.eventTypes;
        // The first event type is the fallback, so the organization needs at least one. The loop
        // has no break, so the last match wins: with types of value 1 and 3, "3" picks the second
        // type and "9" keeps the first.
        TipType tipType = tipTypes.get(0);
        for (TipType foundTipType : tipTypes) {
            if (tipTypeValue == foundTipType.value) {
                tipType = foundTipType;
            }
        }
        // Code 1 has no case in onActivityResult, so any result for it returns there without
        // further action.
        this.startActivityForResult(
                ReportTipActivity.createIntent(this, tipType),
                1);
        this.finish();
    }

    /**
     * Registration runs under code 7, and case 7 calls this method again whatever the result code
     * was, so a user who is still unregistered is sent to registration again.
     */
    private void showSidekick(String sidekickString) {
        if (!ZensaRixSDK.isUserRegistered()) {
            Intent registerIntent = RegisterUserActivity.createIntent(this);
            this.startActivityForResult(registerIntent, 7);
            return;
        }

        // Map of sidekick link names to ZensaRix SDK features
        ArrayMap<String, Feature> sidekickMap = new ArrayMap<>();
        sidekickMap.put("inbox", Feature.INBOX);
        sidekickMap.put("resources", Feature.ORG_RESOURCES);
        sidekickMap.put("profile", Feature.PROFILE);
        sidekickMap.put("safewalk", Feature.SAFE_WALK);

        if (sidekickMap.containsKey(sidekickString)) {
            // The mapped feature is started with this activity as context, and the activity then
            // finishes without waiting for the ignored callback.
            ZensaRixFeatureManager.start(new ZensaRixFeature(
                            sidekickMap.get(sidekickString),
                            0),
                    new Result() {
                        @Override
                        public void call(Object o) {
                            // no-op
                        }
                    },
                    ZensaRixWrapperActivity.this);
            this.finish();
        } else {
            // For an unknown link name, the activity stays open until the dialog is confirmed or
            // cancelled, and both paths finish it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This Sidekick link is invalid.")
                    .setCancelable(true)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ZensaRixWrapperActivity.this.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            ZensaRixWrapperActivity.this.finish();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * An unregistered user gets registration under code 2, and the activity finishes at once. Code
     * 2 has no case in onActivityResult, so nothing resumes after it. A registered user sees a
     * dialog that finishes the activity when dismissed.
     */
    private void startOnBoardingActivity() {
        if (!ZensaRixSDK.isUserRegistered()) {
            Intent registerIntent = RegisterUserActivity.createIntent(this);
            this.startActivityForResult(registerIntent, 2);
            this.finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Already Registered!")
                    .setCancelable(true)
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ZensaRixWrapperActivity.this.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            ZensaRixWrapperActivity.this.finish();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 5 needs no extra work and simply finishes.
            case 5:
                break;
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    // stop tracking session
                    ZensaRixSDK.getInstance().stopEmergencyTracking();
                }
                break;
            case 7:
                // The extras are read again from the launch intent, because the sidekick name is
                // not kept in a field.
                Bundle extras = this.getIntent().getExtras();
                if (extras.containsKey("sidekick")) {
                    showSidekick(extras.getString("sidekick").toLowerCase());
                }
                break;
            // A registration that is not confirmed returns before finish(), and history opens only
            // on RESULT_OK.
            case 4:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                startActivity(TipHistoryActivity.createIntent(this));
                break;
            // This default covers codes 1 and 2, along with any unknown code, and it returns
            // without calling finish().
            default:
                return;
        }

        // This line is reached by codes 5 and 6, by code 7, and by code 4 with RESULT_OK.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 3 matches the request made for the register route in onCreate.
        if (requestCode == 3) {
            // grantResults[0] belongs to fine location, the first permission requested. An empty
            // array, as when the request is interrupted, counts as denied.
            boolean locationPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (locationPermissionGranted) {
                // start ZensaRixService to ensure workflow can proceed
                startService(new Intent(getApplicationContext(), ZensaRixService.class));
            }
            // Onboarding continues even when permission is denied, so registration is never
            // blocked by the location answer.
            startOnBoardingActivity();
        }
    }
}
