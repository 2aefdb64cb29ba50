/*
 * Collects a phone number and hands it to the SDK user, then hands off to a verification screen,
 * and finishes with RESULT_OK once that screen reports success. If the user is already registered,
 * onCreate finishes at once with RESULT_OK. The country picker returns through onActivityResult,
 * which updates the `country` field and the visible dial-code text. onSubmitPhoneNumber reads both
 * of those values, so a number submitted before any pick uses Country.US with whatever code text
 * the layout shows. An optional feature passed in the launching intent is started only after
 * verification succeeds.
 */
package com.dorralio.livesafesdk.login

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.dorralio.livesafesdk.R
import com.dorralio.livesafesdk.base.FullPhoneNumber
import com.dorralio.livesafesdk.base.ZensaRixSDK
import com.dorralio.livesafesdk.common.Country
import com.dorralio.livesafesdk.common.PhoneNumber
import com.dorralio.livesafesdk.common.Result
import com.dorralio.livesafesdk.common.ThemedActivity
import com.dorralio.livesafesdk.sidekick.ZensaRixFeature
import com.dorralio.livesafesdk.sidekick.ZensaRixFeatureManager
import com.dorralio.livesafesdk.utils.AnalyticsUtils
import rx.functions.Action0
import rx.functions.Action1

class RegisterUserActivity : ThemedActivity() {

  /**
   * Stays null unless the intent carried a ZensaRixFeature under "featureKey".
   */
  private var zensaRixFeature: ZensaRixFeature? = null
  /**
   * These request codes let onActivityResult tell the verification screen from the country picker.
   */
  private val VERIFY_PHONE_REQUEST_CODE = 3
  private val COUNTRY_CODE_REQUEST_CODE = 4

  /**
   * This is the default until the picker returns. Only its `countrycode` goes into PhoneNumber,
   * while the dial prefix comes from the code TextView.
   */
  private var country: Country = Country.US

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    try {
      // A missing or non-ZensaRixFeature extra leaves zensaRixFeature null, so no feature is
      // started after verification.
      zensaRixFeature = intent.getSerializableExtra("featureKey") as ZensaRixFeature
    } catch (ex: Exception) {
    }

    setContentView(R.layout.ls_activity_add_phone_number)

    // Each `!!` throws if the SDK instance or its organization is null, so the SDK must be set up
    // before this screen opens.
    if (!ZensaRixSDK.getInstance()!!.organization!!.name.isNullOrEmpty()) {
      val subtitle = String.format(getString(R.string.activity_add_phone_number_subtitle_format), ZensaRixSDK.getInstance()!!.organization!!.name)
      val subtitleTextView: TextView = findViewById<TextView>(R.id.subtitleTextView)!!
      subtitleTextView.text = subtitle
    }

    // The layout is already set by this point, but an already registered user leaves before
    // interacting with it.
    if (ZensaRixSDK.isUserRegistered()) {
      setResult(RESULT_OK)
      finish()
    } else {
      AnalyticsUtils.trackScreen("SDK_startOnboarding")
    }

  }

  fun onSubmitPhoneNumber(v: View) {

    val edittext: EditText = findViewById<EditText>(R.id.phoneNumber)!!
    val number = edittext.text.toString()

    val countryCodeText: TextView = findViewById<TextView>(R.id.countryCodeTextView)!!
    val countryCode = countryCodeText.text.toString()

    // Validation runs on the string form of the code text plus the typed number. For example,
    // "+12345" has length 6 and passes, "+1234" is too short, and any space or dash after "+"
    // fails the digit check.
    val phone = FullPhoneNumber(countryCode, number).toString()
    // A valid number is "+" followed by digits only, 6 to 14 characters in total
    val isValid = phone.startsWith("+") && phone.length >= 6 && phone.length <= 14 &&
        phone.substringAfter("+").all { it.isDigit() }
    if (!isValid) {
      Toast.makeText(this, R.string.activity_add_phone_number_empty_edit_text_toast, Toast.LENGTH_SHORT).show()
      return
    }

    // The dialog can't be cancelled, which blocks a second submit while the request runs.
    // finallyDo closes it on both success and error.
    val progressDialog = ProgressDialog(this)
    progressDialog.setCancelable(false)
    progressDialog.show()

    // The value built here is both sent to the server and passed on to the verification screen.
    val phoneNumber = PhoneNumber(country.countrycode, countryCode, number)
    ZensaRixSDK.getInstance()!!.user!!.setPhoneNumber(this, phoneNumber)
        .finallyDo {
          progressDialog.cancel()
        }
        .subscribe(Action1 {
          // `it` is the value emitted by setPhoneNumber, and the verification screen receives it
          // together with the number.
          val intent = VerifyPhoneNumberActivity.createIntent(this, it, phoneNumber)
          startActivityForResult(intent, VERIFY_PHONE_REQUEST_CODE)
        }, Action1 {
          // On failure, the user sees a generic server error and stays on this screen to retry.
          // The OK button only closes the dialog.
          it.printStackTrace()
          AlertDialog.Builder(this).setMessage(R.string.error_contacting_server_message)
              .setPositiveButton(R.string.error_okay, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> })
              .create().show()
        })

  }

  fun onSelectCountryCode(v: View) {
    val intent = Intent(this, SelectCountryActivity::class.java)
    startActivityForResult(intent, COUNTRY_CODE_REQUEST_CODE)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == COUNTRY_CODE_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {

        // The picker's result only reaches this code when resultCode is RESULT_OK, so a cancelled
        // pick keeps the previous country.
        country = SelectCountryActivity.getCountry(data)

        // For example, a phonecode of "44" shows "+44", and onSubmitPhoneNumber later reads that
        // text back as the prefix.
        val countryPhoneCode = String.format("+%s", country.phonecode)
        val codeTextView: TextView = findViewById<TextView>(R.id.countryCodeTextView)!!
        codeTextView.text = countryPhoneCode

        val nameTextView: TextView = findViewById<TextView>(R.id.countryNameTextView)!!
        nameTextView.text = country.countryname

        return

      }
    } else if (requestCode == VERIFY_PHONE_REQUEST_CODE) {
      // A result other than OK from verification leaves this screen open for another attempt.
      if (resultCode == Activity.RESULT_OK) {
        setResult(RESULT_OK)
        finish()

        // finish() only schedules closing, so `this` can still serve as the context to start the
        // feature. The empty Result callback ignores the feature's outcome.
        zensaRixFeature?.let {
          ZensaRixFeatureManager.start(it, Result { _ -> }, this)
        }

        return
      }
    }
  }

  override fun onBackPressed() {
    // An explicit RESULT_CANCELED with an empty intent lets the caller tell a back press apart
    // from success.
    setResult(RESULT_CANCELED, Intent())
    super.onBackPressed()
  }

  companion object {
    @JvmStatic
    fun createIntent(context: Context): Intent {
      return Intent(context, RegisterUserActivity::class.java)
    }
    @JvmStatic
    fun createIntent(context: Context, feature: ZensaRixFeature): Intent {
      val intent = Intent(context, RegisterUserActivity::class.java)
      intent.putExtra("featureKey", feature)

      // If the activity is being started from outside an activity context, then
      // FLAG_ACTIVITY_NEW_TASK needs to be set
      if (context !is Activity) {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      }
      return intent
    }
  }
}
