/*
 * A server-defined tip category that apps pass between Android components as a Parcelable. Gson
 * maps the server's field names onto value, name, icon and mapIcon through the SerializedName
 * annotations. The parcel constructor reads fields in exactly the order writeToParcel writes them,
 * with the two booleans stored as ints, so any new field must go in at the same position in both.
 */
package com.dorralio.livesafesdk.tip;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class TipType implements Parcelable {

    /**
     * The identifier provided by the server that uniquely identifies the TipType
     */
    @SerializedName("eventTypeId")
    public int value;

    @SerializedName("displayName")
    public String name;

    @SerializedName("imageName")
    public String icon;

    @SerializedName("mapImageName")
    public String mapIcon;

    public String hintText;
    public String chatText;
    public boolean isAnonymousDisabled;
    public boolean visible = true;

    public TipType(int value,
                   String name,
                   String icon,
                   String mapIcon,
                   String hintText,
                   String chatText,
                   boolean isAnonymousDisabled,
                   boolean visible) {
        this.value = value;
        this.name = name;
        this.icon = icon;
        this.mapIcon = mapIcon;
        this.hintText = hintText;
        this.chatText = chatText;
        this.isAnonymousDisabled = isAnonymousDisabled;
        this.visible = visible;
    }

    public TipType(int value,
                   String name,
                   String icon,
                   String mapIcon,
                   String hintText,
                   String chatText) {
        // Shorthand for a type that allows anonymous tips and is visible: isAnonymousDisabled is
        // passed as false and visible as true.
        this(value, name, icon, mapIcon, hintText, chatText, false, true);
    }

    protected TipType(Parcel in) {
        value = in.readInt();
        name = in.readString();
        icon = in.readString();
        mapIcon = in.readString();
        hintText = in.readString();
        chatText = in.readString();
        // Any int other than 1 reads back as false; writeToParcel writes only 0 or 1, so the two
        // booleans survive a round trip.
        isAnonymousDisabled = in.readInt() == 1;
        visible = in.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
        dest.writeString(this.name);
        dest.writeString(this.icon);
        dest.writeString(this.mapIcon);
        dest.writeString(this.hintText);
        dest.writeString(this.chatText);
        dest.writeInt(isAnonymousDisabled ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild TipType instances and arrays from a Parcel, for example when
     * one is put into an Intent or a Bundle.
     */
    public static final Creator<TipType> CREATOR = new Creator<TipType>() {
        @Override
        public final TipType createFromParcel(Parcel in) {
            return new TipType(in);
        }

        @Override
        public final TipType[] newArray(int size) {
            return new TipType[size];
        }
    };
}
