/*
 * Runs the last steps of phone login on one screen whose ViewAnimator holds a code page and a name
 * page. createIntent packs the phone number and verification id, and onCreate checks and unpacks
 * them. When four digits are entered, afterTextChanged calls verifyPhone, then either finishes
 * with RESULT_OK or moves on to the name page, where onSubmitName sends the name and finishes.
 * onResendVerificationCode asks for a new code and stores its new id in the verificationId field,
 * which the next verification reads. Each network call shows a dialog the user cannot cancel, and
 * failures show the same dismiss-only alert.
 */
package com.dorralio.livesafesdk.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.base.User;
import com.dorralio.livesafesdk.common.Name;
import com.dorralio.livesafesdk.common.PhoneNumber;
import com.dorralio.livesafesdk.common.ThemedActivity;
import com.dorralio.livesafesdk.utils.AnalyticsUtils;
import com.dorralio.livesafesdk.utils.Validate;

import me.philio.pinentry.PinEntryView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Reads the code the user enters, verifies it, and asks for a name when the verified user is not
 * yet a ZensaRix user.
 */
public final class VerifyPhoneNumberActivity extends ThemedActivity implements TextWatcher {
    /**
     * Kept so that a resend can post the same number again.
     */
    private PhoneNumber phoneNumber;
    /**
     * Starts as the id from the launching Intent and is replaced after each successful resend;
     * afterTextChanged copies it when the fourth digit arrives.
     */
    private int verificationId;
    private PinEntryView pinEntryView;

    /**
     * The Validate calls fail before any Intent is built, so onCreate can count on both extras. An
     * id of 0 or less is refused, which matches onCreate, where -1 stands for a missing extra.
     */
    public static Intent createIntent(Context context, int verificationId,
                                      PhoneNumber phoneNumber) {
        Validate.notNull(context, "context");
        Validate.bool(verificationId > 0,
                "invalid verification id: " + verificationId);
        Validate.notNull(phoneNumber, "phoneNumber");

        Intent intent = new Intent(context, VerifyPhoneNumberActivity.class);
        intent.putExtra("phoneNumberExtra", phoneNumber);
        intent.putExtra("verificationIdExtra", verificationId);
        return intent;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ls_activity_verify_phone_number);
        PhoneNumber phoneNumberExtra = (PhoneNumber) getIntent().
                getParcelableExtra("phoneNumberExtra");
        // Checked again here because the activity can be started by an Intent that did not come
        // from createIntent.
        Validate.bool(phoneNumberExtra != null,
                "invalid intent! Did you forget to call createIntent()?");
        phoneNumber = phoneNumberExtra;
        int verificationIdExtra = getIntent().getIntExtra("verificationIdExtra", -1);
        Validate.bool(verificationIdExtra > 0,
                "invalid intent! Did you forget to call createIntent()?");
        verificationId = verificationIdExtra;
        pinEntryView = (PinEntryView) findViewById(R.id.pin_entry_simple);
        // Registering this activity as the TextWatcher makes afterTextChanged the only trigger for
        // verification; nothing else submits the code.
        pinEntryView.addTextChangedListener(this);
        // The keyboard is forced open only when the pin view actually takes focus.
        if (pinEntryView.requestFocus()) {
            VerifyPhoneNumberActivity.this.getWindow().
                    setSoftInputMode(WindowManager.LayoutParams.
                            SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        AnalyticsUtils.trackScreen("SDK_verifyPhone");
    }

    public final void onResendVerificationCode(View view) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final String snackbarText = getString(R.string.activity_verify_phone_number_snackbar_text);
        // Goes through User.setPhoneNumber, so the SDK user must already exist. On success, both
        // doOnNext steps run before the subscriber stores the new id: the old code is cleared,
        // then a snackbar confirms. doOnTerminate closes the dialog after either success or error.
        ZensaRixSDK.getInstance().user
                .setPhoneNumber(VerifyPhoneNumberActivity.this, phoneNumber)
                .doOnNext(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        ((PinEntryView) findViewById(R.id.pin_entry_simple)).
                                getText().clear();
                    }
                })
                .doOnNext(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        Snackbar.make(findViewById(R.id.rootView), snackbarText,
                                Snackbar.LENGTH_SHORT).show();
                    }
                })
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        progressDialog.cancel();
                    }
                })
                .subscribe(new Action1<Integer>() {
                               @Override
                               public void call(Integer i) {
                                   // From here on, verification sends this new id instead of the
                                   // one from the Intent.
                                   verificationId = i;
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // The button's listener is empty, so OK only closes the alert; the
                                // number and the old id remain, and the user can try again.
                                new AlertDialog.Builder(VerifyPhoneNumberActivity.this).
                                        setMessage(R.string.activity_verify_phone_number_verify_call_failed_message)
                                        .setPositiveButton(R.string.error_okay,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {}
                                                })
                                        .create().show();
                            }
                        }
                );
    }

    /**
     * Runs from the name page. Only the first name is required; an empty last name is sent as "".
     */
    public final void onSubmitName(View view) {
        final String firstNameStr = ((TextView) findViewById(R.id.firstName)).getText().toString();
        // Returns before any dialog or request, so an empty first name only shows the toast.
        if (TextUtils.isEmpty(firstNameStr)) {
            Toast.makeText(this,
                    getString(R.string.activity_verify_phone_number_not_first_name_message),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final String lastNameStr = ((TextView) findViewById(R.id.lastName)).getText().toString();

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final User user = ZensaRixSDK.getInstance().user;
        Validate.notNull(this, "context");
        Validate.bool(!TextUtils.isEmpty(firstNameStr), "firstName");
        final UserWebService userWebService = new UserWebService(this);
        Validate.bool(!TextUtils.isEmpty(firstNameStr), "firstName cannot be null or empty!");
        // updateName returns no body, so NameMapper supplies the Name that was sent. Because
        // observeOn comes first, User.NameSaver gets that Name on the main thread before the
        // subscriber finishes the activity; errors go to User.StackTracePrinter and then to the
        // alert.
        userWebService.userService
                .updateName(ZensaRixSDK.getInstance().user.id, new Name(firstNameStr, lastNameStr))
                .map(new NameMapper(userWebService, firstNameStr, lastNameStr))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new User.NameSaver(user))
                .doOnError(new User.StackTracePrinter(user))
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progressDialog.show();
                    }
                })
                .finallyDo(new Action0() {
                    @Override
                    public void call() {
                        progressDialog.cancel();
                    }
                })
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object o) {
                                   // RESULT_OK tells the launching screen that login is complete,
                                   // after which this screen closes.
                                   VerifyPhoneNumberActivity.this.setResult(Activity.RESULT_OK);
                                   AnalyticsUtils.trackEvent("system", "SDK_authorizationComplete");
                                   finish();
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                new AlertDialog.Builder(VerifyPhoneNumberActivity.this).
                                        setMessage(R.string.activity_verify_phone_number_verify_call_failed_message)
                                        .setPositiveButton(R.string.error_okay,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {}
                                                })
                                        .create().show();
                            }
                        });
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable s) {
        // Runs only when the text length is exactly 4, so verification starts as the fourth digit
        // arrives; deleting a digit and typing it again starts it again. The clear on error leaves
        // length 0, which does not start it.
        if (s.length() == 4) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The text is read from the pin view itself, which is the Editable the watcher reports
            // on.
            final String verificationCode = pinEntryView.getText().toString();
            final User user = ZensaRixSDK.getInstance().user;
            // Copied into a local so that a resend changing the field during the request cannot
            // change the id that was checked and sent.
            final int verificationId = this.verificationId;
            Validate.notNull(this, "context");
            final UserWebService userWebService = new UserWebService(this);
            Validate.bool(!TextUtils.isEmpty(verificationCode),
                    "verificationCode cannot be null or empty!");
            Validate.bool(verificationId > 0,
                    "invalid verification id: " + verificationId);
            final UserWebService.VerificationCodeBody verificationCodeBody =
                    new UserWebService.VerificationCodeBody();
            verificationCodeBody.code = verificationCode;
            // Order matters: NameSaver sees the raw Name reply before UserMapper maps it, and the
            // subscriber ignores the mapped value and checks the SDK user instead. On error,
            // StackTracePrinter runs first, then doOnTerminate closes the dialog, the pin view is
            // cleared and the stack trace printed, and only then does the subscriber's alert
            // appear.
            userWebService.userService
                    .verifyPhone(ZensaRixSDK.getInstance().user.id, verificationId, verificationCodeBody)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(new User.NameSaver(user))
                    .map(new User.UserMapper(user))
                    .doOnError(new User.StackTracePrinter(user))
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            progressDialog.cancel();
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            ((PinEntryView) findViewById(R.id.pin_entry_simple)).getText().clear();
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    })
                    .subscribe(new Action1<Object>() {
                                   @Override
                                   public void call(Object o) {
                                       // An existing ZensaRix user is done here; only a new user
                                       // goes on to the name page.
                                       if (ZensaRixSDK.getInstance().user.isZensaRixUser()) {
                                           VerifyPhoneNumberActivity.this.setResult(Activity.RESULT_OK);
                                           VerifyPhoneNumberActivity.this.finish();
                                           return;
                                       }

                                       // showNext moves to the animator's next child, the name
                                       // page, sliding it up from the bottom while the code page
                                       // slides out at the top.
                                       final ViewAnimator viewAnimator = (ViewAnimator)
                                               VerifyPhoneNumberActivity.this.findViewById(R.id.viewAnimator);
                                       viewAnimator.setInAnimation(VerifyPhoneNumberActivity.this,
                                               R.anim.slide_up_from_bottom);
                                       viewAnimator.setOutAnimation(VerifyPhoneNumberActivity.this,
                                               R.anim.slide_out_to_top);
                                       viewAnimator.showNext();
                                       AnalyticsUtils.trackScreen("SDK_finishProfile");
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Same dismiss-only alert as the other calls; by now the pin
                                    // view has been cleared, so the user can enter the code again.
                                    new AlertDialog.Builder(VerifyPhoneNumberActivity.this).
                                            setMessage(R.string.activity_verify_phone_number_verify_call_failed_message)
                                            .setPositiveButton(R.string.error_okay,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {}
                                                    })
                                            .create().show();
                                }
                            });
        }
    }
}
