/*
 * Gson response wrapper whose "media" JSON array fills mediaList.
 */
package com.dorralio.livesafesdk.tip;

import com.google.gson.annotations.SerializedName;

import java.util.List;

final class MediaRsp {
        @SerializedName("media")
        List<Media> mediaList;
    }
