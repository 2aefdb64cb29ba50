/*
 * Precondition checks that throw at once when SDK state or an argument is missing or invalid.
 */
package com.dorralio.livesafesdk.utils;

import com.dorralio.livesafesdk.base.ZensaRixSDK;

public final class Validate {

  public static void sdk() {
    if(ZensaRixSDK.getInstance() == null) {
      throw new IllegalStateException("ZensaRixSDK has not been authenticated! Call ZensaRixSDK.create() to authenticate SDK");
    }
  }

  public static void userExists() {
    // Running sdk() first ensures getInstance() is non-null before its user field is read.
    sdk();
    if(ZensaRixSDK.getInstance().user == null) {
      throw new IllegalStateException("Session has not been started! Did you forget to call ZensaRixSDK.startSession()?");
    }
  }

  public static void notNull(Object value, String fieldName) {
    if(value == null) {
      // Passing "location" yields the message 'location' cannot be null.
      throw new NullPointerException("'" + fieldName + "' cannot be null");
    }
  }

  public static void bool(boolean condition, String exceptionMessage) {
    if(!condition) {
      throw new IllegalArgumentException(exceptionMessage);
    }
  }
}
