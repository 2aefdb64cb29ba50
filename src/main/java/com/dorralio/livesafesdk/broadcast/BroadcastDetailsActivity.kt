/*
 * Shows one broadcast. onCreate reads the event id that createIntent stored, asks
 * BroadcastWebService for that broadcast for the current SDK user, and hands the result to
 * showBroadcast. showBroadcast first sets up the tip-type panel from the broadcast details. It
 * then either sends check-in broadcasts to BroadcastCheckInActivity and closes this screen, or
 * fills the sender, time, message and logo views. Without a signed-in user, only an error dialog
 * is shown.
 */
package com.dorralio.livesafesdk.broadcast

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zensarix.reactive.TextUtils
import com.zensarix.utils.RfiLiteHelper
import com.dorralio.livesafesdk.R
import com.dorralio.livesafesdk.base.ZensaRixSDK
import com.dorralio.livesafesdk.base.TipTypeTable
import com.dorralio.livesafesdk.common.ThemedActivity
import com.dorralio.livesafesdk.rest.helpers.RetryRequestHandler
import com.dorralio.livesafesdk.tip.ReportTipActivity
import com.dorralio.livesafesdk.tip.TipType
import com.dorralio.livesafesdk.utils.AnalyticsUtils
import com.dorralio.livesafesdk.utils.DateUtils
import com.dorralio.livesafesdk.utils.Validate
import rx.functions.Action1

class BroadcastDetailsActivity : ThemedActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, broadcastEventId: Int): Intent {
            Validate.notNull(context, "context")

            val intent = Intent(context, BroadcastDetailsActivity::class.java)
            // The key must match the one read in onCreate, where a missing extra becomes -1.
            intent.putExtra("broadcastEventId", broadcastEventId)

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ls_activity_broadcast_details)

        val service = BroadcastWebService(this)
        // The safe call yields null when the SDK instance or its user is absent, which sends this
        // path to the dialog instead of throwing.
        val user = ZensaRixSDK.getInstance()?.user

        if (user != null) {
            // The request, the success callback and the error text go to RetryRequestHandler, and
            // showBroadcast runs only with a result.
            RetryRequestHandler(this).make(
                    service.getBroadcast(user.id, intent.getIntExtra("broadcastEventId", -1)),
                    Action1<Broadcast> { result -> showBroadcast(this, result) },
                    getString(R.string.activity_broadcast_details_error_message))
        } else {
            AlertDialog.Builder(this)
                    .setTitle(R.string.activity_broadcast_details_error_title)
                    .setMessage(R.string.activity_broadcast_details_error_message)
                    .setPositiveButton(R.string.ok, { dialog, which -> dialog.dismiss() })
                    .create()
                    .show()
        }
    }

    /**
     * The activity parameter is this same activity, passed in from the request callback.
     */
    private fun showBroadcast(activity: BroadcastDetailsActivity, broadcast: Broadcast) {
        // The layout must contain rfi_lite, because the !! throws otherwise.
        val rfiLiteView = findViewById<RfiLiteView>(R.id.rfi_lite)!!

        // The branch value is kept as rfiLiteHelper so the message below can use its cleaned form;
        // empty details give null and hide the panel.
        val rfiLiteHelper = if (!TextUtils.isEmpty(broadcast.details)) {
            AnalyticsUtils.trackScreen("Broadcast_rfiLite")
            val r = RfiLiteHelper(broadcast.details)

            // Tips appear only for broadcasts from the SDK's own org or its organization's cartel,
            // and the !! calls throw if the SDK instance or organization is missing.
            val shouldShowRfiTips = broadcast.orgId == ZensaRixSDK.getInstance()!!.organization!!.cartel.id ||
                    broadcast.orgId == ZensaRixSDK.getInstance()!!.orgId
            // When there is a helper but no tip types, or the org does not match, the panel's
            // visibility stays as the layout set it.
            if (shouldShowRfiTips && r.tipTypesToDisplay.size > 0) {
                rfiLiteView.visibility = View.VISIBLE
                // Each tip type from the details is looked up in TipTypeTable, keeping the same
                // order.
                rfiLiteView.displayTipTypes(r.tipTypesToDisplay.map { TipTypeTable.init(activity).get(it.tipType) })

                rfiLiteView.setListener(object : RfiLiteView.ClickListener {
                    override fun tipClicked(tipType: TipType) {
                        activity.startActivity(ReportTipActivity.createIntent(activity, tipType))
                    }
                })
            }

            r
        } else {
            rfiLiteView.visibility = View.GONE
            AnalyticsUtils.trackScreen("Broadcast")
            null
        }

        // && binds tighter than ||, so this reads as a non-null type whose value is 1005 or 1004;
        // the panel setup and screen tracking above have already run.
        if (broadcast.type != null && broadcast.type.value == 1005 || broadcast.type != null && broadcast.type.value == 1004) {
            // Check-in broadcasts are shown on their own screen
            activity.startActivity(BroadcastCheckInActivity.createIntent(activity, broadcast.eventId))
            // Finishing removes this screen, so going back does not return to it.
            activity.finish()
        } else {
            activity.findViewById<TextView>(R.id.senderTextView).let {
                (it as TextView).text = broadcast.sender
            }

            activity.findViewById<TextView>(R.id.timeTextView).let {
                (it as TextView).text = DateUtils.dateToString(broadcast.getDateCreated(), "MMM dd, yyyy, hh:mm a")
            }

            activity.findViewById<TextView>(R.id.detailsTextView).let {
                // This uses the helper's cleaned message when a helper exists, otherwise the raw
                // details.
                val text = rfiLiteHelper?.cleanedMessage ?:   broadcast.details
                (it as TextView).text = text
            }

            // With base URL B and orgId 12, this gives Bls12_small_logo_40x40.png.
            val url = String.format("%sls%s_small_logo_40x40.png", activity.getString(R.string.s3_base_url), broadcast.orgId)
            Glide.with(activity)
                    .load(url)
                    .into(activity.findViewById<ImageView>(R.id.organizationIconView)!!)
        }

    }

}
