package com.dorralio.livesafesdk.utils

class Configs : Constants() {


    companion object {
        /**
         * Created once, when the companion object first loads.
         */
        val instance: Configs = Configs()
        val buildType = "production"
    }

}
