/*
 * Map of feature ids to on/off flags whose addFeature never overwrites, so the first value stored
 * for a key wins.
 */
package com.dorralio.livesafesdk.featuretoggle

class FeatureMap(private val orgId:Int = -1):HashMap<String, Boolean>(){

    override val entries: MutableSet<MutableMap.MutableEntry<String, Boolean>>
        get() = super.entries
    override val keys: MutableSet<String>
        get() = super.keys
    override val values: MutableCollection<Boolean>
        get() = super.values
    override val size: Int
        get() = super.size

    /**
     * Returns false when the key exists, even with value false; otherwise it stores toggle and
     * returns true.
     */
    fun addFeature(input:String, toggle:Boolean) :Boolean{
        return get(input)?.run {
            false
        } ?: run{
            put(input,toggle)
            true
        }
    }

}
