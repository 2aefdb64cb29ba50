/*
 * Holds a country's name, phone dialing code and country code, and can be passed through a Parcel.
 * The parcel constructor reads the three strings in the same order that writeToParcel writes them,
 * so the two must change together.
 */
package com.dorralio.livesafesdk.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class Country implements Parcelable {

  public String countryname;
  public String phonecode;
  public String countrycode;



  public static final Country US = new Country("United States", "1", "US");

  /**
   * The direct constructor is private, so outside code gets instances only from the US constant or
   * from a parcel.
   */
  private Country(String countryname, String phonecode, String countrycode){
    this.countryname = countryname;
    this.phonecode = phonecode;
    this.countrycode = countrycode;
  }


    protected Country(Parcel in) {
        countryname = in.readString();
        phonecode = in.readString();
        countrycode = in.readString();
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(countryname);
        parcel.writeString(phonecode);
        parcel.writeString(countrycode);
    }
}
