/*
 * Builds up to two initials from a name by splitting it at its first space.
 */
package com.dorralio.livesafesdk.utils;

import android.text.TextUtils;

public final class NameUtils {

  /**
   * Finds out initials
   * 1. Jon Doe - JD
   * 2. Jon - J
   * 3. Jon Whom Doe McGowan - JW
   */
  public static String getInitials(String name) {

    String[] parsed = new String[2];
    String trimmedName = name.trim();

    int indexOfSpace = trimmedName.indexOf(' ');
    // After trimming, a space can only be found past index 0, so this branch means at least two
    // words; everything after the first space lands in parsed[1].
    if(indexOfSpace > 0) {
      parsed[0] = trimmedName.substring(0, indexOfSpace);
      parsed[1] = trimmedName.substring(indexOfSpace + 1, trimmedName.length());
    }
    else {
      parsed[0] = name;
      parsed[1] = "";
    }



    StringBuilder b = new StringBuilder();

    if(!TextUtils.isEmpty(parsed[0])){
      b.append(parsed[0].charAt(0));
    }
    if(!TextUtils.isEmpty(parsed[1])){
      b.append(parsed[1].charAt(0));
    }

    return b.toString();
  }
}
