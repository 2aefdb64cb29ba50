/*
 * Fixed table of feature ids to readable names, filled in init; FeatureToggle adds each key
 * missing from a result as disabled.
 */
package com.dorralio.livesafesdk.featuretoggle

object FeatureConsts {
    val namepairs:HashMap<String,String> = HashMap()

    init{
        namepairs.put("c39e9d1e-9958-11e7-852a-06783ada4181", "SafeDrive-v2")
        namepairs.put("8b26f077-a8bf-4e41-8995-c815c98bc9a7","Card Home Screen")
        namepairs.put("5f42f535-6ea8-447c-8a97-604f6abc1549","Tip Submit Bypass Registration")

    }
}
