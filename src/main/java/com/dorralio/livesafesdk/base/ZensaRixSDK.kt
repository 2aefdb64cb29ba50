/*
 * Holds one process-wide SDK instance that create builds and getInstance returns, keeping the app
 * context only through a weak reference. Construction compares the stored key with the new auth,
 * clears the saved user when none was stored or the key changed, stores the new key, reloads the
 * saved user and organization, and registers an analytics wrapper. startSession then runs one Rx
 * chain on an io thread that creates the user, loads the organization, starts feature-toggle, push
 * and tip-type work, and on the main thread reports success and starts passive location tracking.
 * The tracking methods switch the shared LocationTracker between its passive and emergency states.
 */
package com.dorralio.livesafesdk.base

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Base64

import com.zensarix.analytics.AnalyticsManager
import com.dorralio.analytics.GaAnalyticsWrapper
import com.dorralio.analytics.GoogleAnalyticsService
import com.dorralio.analytics.PackageHelper
import com.dorralio.livesafesdk.auth.ZensaRixAuth
import com.dorralio.livesafesdk.common.Result
import com.dorralio.livesafesdk.featuretoggle.FeatureToggle
import com.dorralio.livesafesdk.organization.OrganizationWebService
import com.dorralio.livesafesdk.push.PushRegistrationHelper
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter
import com.dorralio.livesafesdk.tip.Tip
import com.dorralio.livesafesdk.tip.TipListRsp
import com.dorralio.livesafesdk.utils.Prefs
import com.dorralio.livesafesdk.utils.Validate
import com.dorralio.locationtracker.LocationRequestHelper
import com.dorralio.locationtracker.LocationTracker
import com.dorralio.locationtracker.LocationUpdatesBroadcastReceiver
import com.dorralio.locationtracker.LocationUtils
import com.dorralio.locationtracker.RequestingType

import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

import rx.Observable

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The constructor is private, so instances come only from create, and each one also becomes the
 * instance that getInstance returns.
 */
class ZensaRixSDK private constructor(context: Context,sdkAuth: ZensaRixAuth) {
    /**
     * Held weakly so the SDK does not keep the context alive; get() returns null once the context
     * is collected.
     */
    var contextWeakReference: WeakReference<Context>
        private set

    /**
     * Every read first runs Validate.sdk(), and the private setter means only the constructor
     * assigns it.
     */
    var sdkAuth: ZensaRixAuth
        get() {
            Validate.sdk()
            return field
        }
        private set

    @JvmField
    var user: User? = null

    @JvmField
    var organization: Organization? = null

    /**
     * Stays at zero until an organization is loaded, and hasValidOrgId counts only positive ids as
     * valid.
     */
    var orgId: Int = 0

    private var locationPendingIntent: PendingIntent? = null

    init {
        Validate.notNull(context, "context")
        Validate.notNull(sdkAuth, "zensaRixAuth")
        this.contextWeakReference = WeakReference<Context>(context)
        this.sdkAuth = sdkAuth

        Prefs.with(context)
        val oldAuth = Prefs.read("hashedKey")
        // The saved user is cleared when no key was stored yet, or when the new auth has a
        // non-empty hashedKey that differs from the stored one; an empty new hashedKey keeps the
        // user.
        if (TextUtils.isEmpty(oldAuth)) {
            User.clearUser(context)
        } else if (!TextUtils.isEmpty(sdkAuth.hashedKey) && sdkAuth.hashedKey != oldAuth) {
            User.clearUser(context)
        }
        try {
            Prefs.with(context)
            // Written after the comparison above, so the next construction compares against this
            // value: the key's UTF-8 bytes in Base64 without line breaks, so a key "ab" is stored
            // as "YWI=".
            Prefs.write("hashedKey", Base64.encodeToString(sdkAuth.key.toByteArray(charset("UTF-8")), Base64.NO_WRAP))
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
        // The user and organization come from saved state; orgId is copied only when an
        // organization was saved, so otherwise it stays 0.
        this.user = User.getSavedUser(context)
        this.organization = Organization.getSavedOrg(context)

        if (organization != null) {
            orgId = organization!!.id
        }

        // Logs full request and response bodies for every call made through this client.
        val loggingInterceptor = HttpLoggingInterceptor()
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        val client = OkHttpClient.Builder().addInterceptor(loggingInterceptor).build()

        PackageHelper.packageName = context.applicationContext.packageName
        // Uses the Gson converter and the RxJava call adapter so the analytics service methods
        // return observables; each construction calls addWrapper on the shared AnalyticsManager.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://www.google-analytics.com")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
        val googleAnalyticsService = retrofit.create(GoogleAnalyticsService::class.java)
        AnalyticsManager.analyticsManager.addWrapper(GaAnalyticsWrapper(googleAnalyticsService))
    }

    /**
     * Both callbacks are nullable in the signature, but Validate.notNull runs on each before any
     * work starts; the work runs asynchronously, so this method returns before either callback
     * fires.
     */
    fun startSession(onSuccess: Result<Void>?, onFailure: Result<Throwable>?,fcmToken :String?) {
        Validate.sdk()
        Validate.notNull(onSuccess, "onSuccess")
        Validate.notNull(onFailure, "onError")

        // Emits the created user and stores it on the SDK, then swaps the stream for that user's
        // organization customization, fetched by user.orgId.
        User.create(contextWeakReference.get(),fcmToken)
                .doOnNext { user ->
                    this.user = user
                    }
                .flatMap { user ->
                    OrganizationWebService(contextWeakReference.get()).getOrganizationCustomization(user.orgId)
                }
                .doOnNext { organization ->
                    this.orgId = organization.id
                    this.organization = organization
                    // Uses the orgId assigned just above; this chain does not use any value this
                    // call returns.
                    FeatureToggle.getOrgFeatureToggleFromApi(orgId,contextWeakReference.get()!!)

                    Organization.saveOrg(context,organization)
                }.doOnNext { organization ->
                    this.orgId = organization.id
                }.doOnNext { organization ->
                    Organization.saveOrg(this.context, organization)
                }.doOnNext {

                    // Push registration is only attempted when a non-empty FCM token was passed
                    // in.
                    if(!com.zensarix.reactive.TextUtils.isEmpty(fcmToken)) {
                        PushRegistrationHelper.sendRegistrationToServer(fcmToken,this.contextWeakReference.get())
                    }
                }.doOnNext{
                    // Tip-type sync runs as its own subscription: fetched tip types are merged
                    // with the organization's and written to the table, and its errors are only
                    // printed and never reach onFailure.
                    val tipTypeTable = TipTypeTable.init(getInstance()?.context)
                    val allTipTypes = this.organization!!.allTipTypes
                    val tipTypeWebService : TipTypeWebService? = TipTypeWebService(getInstance()?.context)
                    tipTypeWebService?.getTipTypes()
                            ?.flatMapIterable { it!! }
                            ?.filter { tipType ->
                                var replaceWithApiVal = false
                                // Matching is by value: when the organization has a tip type with
                                // the same value as a fetched one, that type's chat text, hint
                                // text and anonymous flag overwrite the fetched ones, so a fetched
                                // type with value 3 takes the texts of the organization's value-3
                                // type.
                                for (tipTypeFromOrg in allTipTypes) {
                                    if (tipTypeFromOrg!!.value == tipType.value) {
                                        tipType.chatText = tipTypeFromOrg.chatText
                                        tipType.hintText = tipTypeFromOrg.hintText
                                        tipType.isAnonymousDisabled = tipTypeFromOrg.isAnonymousDisabled
                                        replaceWithApiVal = true
                                        break
                                    }
                                }

                                // Every fetched tip type is written to the table, matched or not;
                                // the filter result only decides which types reach toList, and
                                // that list is not used.
                                tipTypeTable.replace(tipType)
                                replaceWithApiVal
                            }?.toList()?.subscribe({}, { it.printStackTrace() })

                }.doOnError { throwable -> throwable.printStackTrace() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                      // onSuccess gets null because its type is Void; passive tracking then starts
                      // with callbacks that ignore success and only print a failure, so tracking
                      // problems never reach the caller's onFailure.
                      if (onSuccess != null) {
                          onSuccess.call(null)
                      };
                    this.startPassiveTracking(object : Result<Void> {
                        override fun call(`object`: Void?) {
                        }
                    }, object : Result<Throwable> {
                        override fun call(`object`: Throwable?) {
                            `object`?.printStackTrace()
                        }
                    })
                }) { throwable: Throwable ->
                    throwable.printStackTrace()
                    // An error from any step above, including a throw inside a doOnNext, ends the
                    // chain here on the main thread after doOnError has already printed it.
                    onFailure?.call(throwable)
                }

        // Runs right after subscribing rather than at the end of the chain, so it uses whatever
        // user and orgId are set at that moment, usually those restored by the constructor; it is
        // skipped when there is no user.
        if(user != null) {
            FeatureToggle.getSavedToggle(user!!.id, orgId,contextWeakReference.get())
        }
    }

    /**
     * Leaves the tracker alone while emergency tracking is active, and switches to the passive
     * state only when the tracker is not already passive; a missing permission becomes an
     * IllegalStateException, which is caught and passed to onFailure.
     */
    fun startPassiveTracking(onSuccess: Result<Void>?, onFailure: Result<Throwable>?) {
        if (LocationUtils.isLocationServicesOn(context)) {
            if (!isEmergencyTracking()) {
                try {
                    val locationTracker = LocationTracker.getInstance(contextWeakReference.get())
                    val pendingIntent = this.pendingIntent
                    locationTracker.passiveState.setPendingIntent(pendingIntent)
                    if (LocationRequestHelper.getRequestingType(locationTracker.context) != RequestingType.PASSIVE) {
                        if (locationTracker.checkPermissions()) {
                            locationTracker.trackingState = locationTracker.passiveState
                            locationTracker.startTracking()
                        } else {
                            throw IllegalStateException(locationTracker.context.getString(com.dorralio.locationtracker.R.string.permission_denied_explanation))
                        }
                    }
                } catch (e: IllegalStateException) {
                    if (onFailure != null) {
                        onFailure.call(e)
                    }

                }

            }
            // Reached whenever location services are on, so onSuccess also runs after a permission
            // failure was reported, and when emergency tracking left the tracker untouched.
            onSuccess?.call(null)
        } else {
            // With location services off, only onFailure is called, with a localized message.
            onFailure?.call(IllegalStateException(context!!.getString(com.dorralio.livesafesdk.R.string.error_location_services_off)))
        }
    }

    /**
     * Zero, the value before any organization is loaded, counts as invalid, and so do negative
     * ids.
     */
    fun hasValidOrgId(): Boolean {
        return orgId > 0
    }

    /**
     * Fetches the user's tips from the server; onSuccess gets them on the main thread, a failure
     * is printed and passed to onFailure when there is one.
     */
    fun getAllUserTips(onSuccess: Result<List<Tip>>, onFailure: Result<Throwable>?) {
        Validate.sdk()
        // The cast lets ListResultAction, which takes any list, deliver the typed tip list; user
        // must already be set, because user!! is read when the request is built.
        @Suppress("UNCHECKED_CAST")
        val listResultAction = ListResultAction(this, onSuccess as Result<List<*>>)
        // A new REST adapter is built for each call, and the response wrapper is reduced to its
        // events list before it reaches onSuccess.
        ZensaRixRestAdapter().build(context).create(TipListService::class.java)
                .getTips(user!!.id)
                .map { it.events }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listResultAction) { throwable ->
                    PrintErrorAction(this).call(throwable)
                    onFailure?.call(throwable)
                }
    }

    /**
     * Retrofit resolves this path against the base URL of the adapter built in getAllUserTips, and
     * the userId argument fills the {userId} segment.
     */
    interface TipListService {
        @GET("users/{userId}/events")
        fun getTips(@Path("userId") userId: Int): Observable<TipListRsp>
    }

    /**
     * Emergency tracking is identified only by the stored requesting type being ACTIVE.
     */
    fun isEmergencyTracking(): Boolean {
        return LocationRequestHelper.getRequestingType(contextWeakReference.get()) === RequestingType.ACTIVE
    }

    /**
     * Clears the stored tracked event ids, puts the tracker back into its passive state and
     * restarts it, then removes the notification posted with id 600; unlike startPassiveTracking,
     * it checks neither location services nor permissions.
     */
    fun stopEmergencyTracking() {
        Prefs.with(context)
        Prefs.write("preferencesTrackedEventIds", "")
        // reset tracking state
        val locationTracker = LocationTracker.getInstance(contextWeakReference.get())
        locationTracker.trackingState = locationTracker.passiveState
        locationTracker.startTracking()

        val notificationManager = contextWeakReference.get()!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(600)
    }

    /**
     * Each read runs Validate.sdk() and may return null once the weakly held context is collected.
     */
    val context: Context?
        get() {
            Validate.sdk()
            return contextWeakReference.get()
        }

    val organizationId: Int
        get() {
            Validate.sdk()
            return orgId
        }

    /**
     * While locationPendingIntent is null, each read builds a broadcast PendingIntent for
     * LocationUpdatesBroadcastReceiver without storing it; with request code 0 and
     * FLAG_UPDATE_CURRENT, Android returns the same underlying PendingIntent for an equal action
     * and receiver, so repeated reads refer to one registration.
     */
    val pendingIntent: PendingIntent?
        get() {
            if (locationPendingIntent == null) {
                val intent = Intent(contextWeakReference.get(), LocationUpdatesBroadcastReceiver::class.java)
                intent.action = "com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES"
                return PendingIntent.getBroadcast(contextWeakReference.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            return locationPendingIntent
        }

    companion object {

        /**
         * Null until the first create call and replaced by each later one, so getInstance returns
         * null before create.
         */
        private var sdkInstance: ZensaRixSDK? = null

        @JvmStatic
        fun getInstance(): ZensaRixSDK? {
            return sdkInstance
        }

        @JvmStatic
        fun create(context: Context, zensaRixAuth: ZensaRixAuth): ZensaRixSDK {
            // A later create replaces the previous instance without stopping anything that
            // instance started.
            val zensaRixSDK = ZensaRixSDK(context, zensaRixAuth)
            sdkInstance = zensaRixSDK
            return zensaRixSDK
        }

        @JvmStatic
        fun isUserRegistered(): Boolean {
            // Registered means a user exists and has a non-empty first name.
            return sdkInstance != null && sdkInstance!!.user != null && !TextUtils.isEmpty(sdkInstance!!.user!!.firstName)
        }

        @JvmStatic
        fun isSessionStarted(): Boolean {
            // True as soon as a user exists, including one that the constructor restored from
            // saved state before startSession runs.
            return sdkInstance != null && sdkInstance!!.user != null
        }
    }
}
