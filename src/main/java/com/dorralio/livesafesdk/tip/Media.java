/*
 * Holds one media attachment of a tip, including its file path, type, upload status, database row
 * id and ids, and carries it between Android components as a Parcelable. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them: mediaId, tipId, status, type,
 * path, rowId. contentType and isOnDevice are not parcelled, so after a round trip they fall back
 * to null and false. Gson maps the JSON names fileName and mediaId onto these fields.
 */
package com.dorralio.livesafesdk.tip;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.common.UploadStatus;

public final class Media implements Parcelable {

    @SerializedName("fileName")
    String filePath;

    MediaType mediaType;
    /**
     * Starts QUEUED; only the five-argument constructor and the Parcel constructor set another
     * status.
     */
    UploadStatus status = UploadStatus.QUEUED;

    String contentType;
    boolean isOnDevice = false;
    long rowId;
    public int tipId;


    @SerializedName("mediaId")
    int mediaId;

    public Media() {}

    public Media (int mediaId, int tipId, String filePath, MediaType mediaType, UploadStatus status) {
        this.mediaId = mediaId;
        this.tipId = tipId;
        this.filePath = filePath;
        this.status = status;
        this.mediaType = mediaType;
    }

    /**
     * Mirrors writeToParcel field by field; reordering either side shifts every later value.
     */
    public Media(Parcel in) {
        this.mediaId = in.readInt();
        this.tipId = in.readInt();
        this.status = UploadStatus.from(in.readInt());
        this.mediaType = MediaType.from(in.readInt());
        this.filePath = in.readString();
        this.rowId = in.readLong();
    }

    public Media (MediaType mediaType, String filePath) {
        this.mediaType = mediaType;
        this.filePath = filePath;
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mediaId);
        dest.writeInt(this.tipId);
        dest.writeInt(this.status.value);
        // status and mediaType are read through their int codes, so both must be set before
        // parcelling; the no-argument constructor leaves mediaType unset.
        dest.writeInt(this.mediaType.value);
        dest.writeString(this.filePath);
        dest.writeLong(this.rowId);
    }


    public enum MediaType {
        AUDIO(1),
        PHOTO(2),
        VIDEO(3);

        int value;

        MediaType(int value) {
            this.value = value;
        }

        public static MediaType from(int mediaType) {
            switch (mediaType) {
                case 1:
                    return AUDIO;
                case 2:
                    return PHOTO;
                case 3:
                    return VIDEO;
                // Any unknown code, such as 0, maps to PHOTO, so decoding never yields null.
                default: return PHOTO;
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public int getMediaId() {
        return mediaId;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setIsOnDevice(boolean isOnDevice) {
        this.isOnDevice = isOnDevice;
    }

    public boolean getIsOnDevice() {
        return isOnDevice;
    }

    public String getMediaTypeDesc() {
        switch (mediaType) {
            case AUDIO:
                return "Audio";
            case VIDEO:
                return "Video";
            case PHOTO:
                return "Photo";
            default: return "Unknown";
        }
    }

    public void updateMediaType() {
        // contentType must be set first. Audio is tested before video, so "video/mp4" becomes
        // VIDEO, and anything containing neither word becomes PHOTO.
        if (this.contentType.contains("audio")) {
            mediaType = MediaType.AUDIO;
        } else if (this.contentType.contains("video")) {
            mediaType = MediaType.VIDEO;
        } else {
            mediaType = MediaType.PHOTO;
        }
    }
}
