/*
 * Converts Android location types into app values: a Location into the package's LatLng, and an
 * Address into one comma-separated line.
 */
package com.dorralio.livesafesdk.utils;

import android.location.Address;
import android.location.Location;
import android.text.TextUtils;

import com.dorralio.livesafesdk.location.LatLng;

public final class Convert {

  public static LatLng toLatLng(Location location) {
    Validate.notNull(location, "location");
    return new LatLng(location.getLatitude(), location.getLongitude());
  }

  public static String toOneLine(Address address) {
    Validate.notNull(address, "address");
    // Parts are joined in the order address line, locality, admin area, so an address with all
    // three gives "A, B, C"; an empty part is left out along with its delimiter.
    StringBuilder builder = new StringBuilder();
    safeAppend(builder, address.getAddressLine(0), ", ");
    safeAppend(builder, address.getLocality(), ", ");

    String adminArea = address.getAdminArea();
    if(!TextUtils.isEmpty(adminArea)) {
      builder.append(adminArea);
    }

    return builder.toString();
  }

  private static void safeAppend(StringBuilder builder, String append, String delimiter) {
    if(!TextUtils.isEmpty(append)) {
      builder.append(append).append(delimiter);
    }
  }


}
