package com.dorralio.livesafesdk.featuretoggle

import android.content.Context
import android.content.SharedPreferences
import com.zensarix.reactive.Subject
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type

object FeatureToggle {
    private var featureToggleService: FeatureToggleService? = null

    //initialize this with the apps preference store of choice
    var featureTogglePrefs : SharedPreferences? = null
    /**
     * Preference keys take the form "<base>:<orgId>", e.g. "sharedprefkey:42".
     */
    private var sharedPrefKey = "sharedprefkey"

    internal var currentUser:Int = -1

    //will send out list of feature toggles for apps
    private val toggles:Subject<FeatureMap> = Subject()

    fun getOrgFeatureToggleFromApi(orgId: Int, context: Context) {
        if (featureToggleService == null) {
            // The service is created once and reused across orgs.
            featureToggleService = ZensaRixRestAdapter().build(context).create(FeatureToggleService::class.java)
        }
        featureToggleService?.getOrganizationFeatureToggles(orgId)?.subscribe { result ->
            val featuresList = mutableListOf<String>()
            result.features.forEach{ feature -> featuresList.add(feature.id)  }
            FeatureToggle.setTogglesFromApi(featuresList, orgId)
        }
    }

    /**
     * Publishes the toggles saved for the organization by an earlier session, read from the
     * context's preferences when no store was set.
     */
    fun getSavedToggle(userId: Int, orgId: Int, context: Context?) {
        currentUser = userId
        if (featureTogglePrefs == null) {
            featureTogglePrefs = context?.getSharedPreferences("featureToggles", Context.MODE_PRIVATE)
        }
        val json = featureTogglePrefs?.getString(getSharedPrefKey(orgId), null) ?: return
        val adapter: JsonAdapter<List<String>> = Moshi.Builder().build().adapter(List::class.java as Type)
        adapter.fromJson(json)?.let { setTogglesFromApi(it, orgId) }
    }

    fun getSharedPrefKey(orgId: Int):String{
        return sharedPrefKey + ":" + orgId.toString()
    }

    /**
     * Unknown features, and any call before toggles are first published, report false.
     */
    fun isFeatureEnabled(input:String):Boolean{
        return toggles.data?.run {
            get(input) == true
        }?: run {
            false
        }
    }

    /**
     * if toggles are set from the api, this function will add the overrides to the feature toggles input name,
     * if you are developing a feature, these overrides will inoculate you from the changes to the org
     *
     * format is {featureName:orgId, boolean-override}
     */
    fun setTogglesFromApi(apiResult: List<String>, orgId:Int) {
        // Org -1 cannot replace toggles once some have been published.
        if (orgId == -1 && toggles.data != null){
            return
        }
        val moshi = Moshi.Builder().build()
        val adapter: JsonAdapter<List<String>> = moshi.adapter(List::class.java as Type)

        //put json results into shared preferences
        val json = adapter.toJson(apiResult)
        featureTogglePrefs?.edit()?.apply {
            // The API list is stored as JSON under the org key, so it ends with ":orgId" and is
            // later read back as a saved override.
            putString(getSharedPrefKey(orgId), json)?.apply()
        }

        //put feature toggles in map
        val togglesMap : FeatureMap = FeatureMap(orgId)
        // API features start enabled; saved overrides are applied next.
        apiResult.forEach { output -> togglesMap.addFeature(output, true) }

        //add in the saved prefs
        val finalFeatures : FeatureMap = addSavedToggleOverrides(orgId, togglesMap)

        //add the known features that are still missing as disabled
        FeatureConsts.namepairs.keys.forEach { output ->
            //add any feature toggle that we dont already have
            finalFeatures[output] ?: run {
                // Known features absent from both sources are added as disabled, so they read
                // false rather than missing.
                finalFeatures.addFeature(output, false)
            }
        }

        //throw them out
        toggles.data = finalFeatures
    }

    /**
     * will apply any set shared preferences to this feature map for a given orgid
     * returns a map of Feature Toggle keys with their booleans, accounting for previous SDK overrides
     */
    private fun addSavedToggleOverrides(orgId: Int, featureMap: FeatureMap):FeatureMap{
        //get prefs, or use an empty map if there are none
        val sharedPrefMap : Map<String, *> = this.featureTogglePrefs?.run{
            // Reads every key in the preference store, not only toggle keys.
            all
        } ?: HashMap<String, Any>()

        //set the saved prefs, will see the default if there are none
        for (savedFeature in sharedPrefMap.keys){
            try{
                // Keys without a numeric suffix after ":" throw here and are skipped by the empty
                // catch, as are non-Boolean values such as the stored JSON string.
                val prefOrgId = (savedFeature.substringAfter((":"))).toInt()

                // Overrides saved for org -1 apply to every org.
                if (prefOrgId == orgId || prefOrgId == -1){
                    val featureName = savedFeature.substringBefore(":")
                    val featureBool = sharedPrefMap.get(savedFeature) as Boolean

                    // if feature doest already exist, putting it in orverrides [keyname, overide], if it does, updating it
                    featureMap.addFeature(featureName,featureBool).run {
                        // Runs whether or not addFeature inserted, so a saved value always
                        // replaces the API value.
                        featureMap[featureName]?.let { featureMap.put(featureName, featureBool) }
                    }
                }
            } catch (e:Exception){

            }
        }
        return featureMap
    }
}
