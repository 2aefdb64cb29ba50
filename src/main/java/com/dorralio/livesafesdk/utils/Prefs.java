/*
 * Keeps one process-wide SharedPreferences file named "preferences" and exposes static reads and
 * writes of strings, ints and a theme stored as JSON. with(context) must run before any static
 * method, because every one of them uses the static field that only the constructor sets.
 */
package com.dorralio.livesafesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Theme;

public final class Prefs {

  private static Prefs prefsInstance;
  private static SharedPreferences sharedPreferences;

  private final String PK_THEME = "preferencesTheme";

  private Prefs(Context context) {
    if (sharedPreferences == null) {
      sharedPreferences = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }
  }

  public static Prefs with(Context context) {

    if (prefsInstance == null) {
      prefsInstance = new Prefs(context);
    }

    return prefsInstance;
  }

  public static String read(String key) {
    return sharedPreferences.getString(key, "");
  }

  public static String read(String key, String defaultValue) {
    return sharedPreferences.getString(key, defaultValue);
  }

  public static int read(String key, int defaultValue) {
    return sharedPreferences.getInt(key, defaultValue);
  }

  public static int readInt(String key) {
    return sharedPreferences.getInt(key, -1);
  }

  public static void write(String key, String value) {
    // commit writes synchronously on the calling thread, and its success flag is ignored.
    sharedPreferences.edit().putString(key, value).commit();
  }

  public static void write(String key, int value) {
    sharedPreferences.edit().putInt(key, value).commit();
  }

  public static Theme readTheme() {
    String themeJson = sharedPreferences.getString("preferencesTheme", null);
    if (themeJson == null)
      return (new Theme.Builder(ZensaRixSDK.getInstance().getContext())).theme;
    // A stored theme is rebuilt from JSON with Gson; with no stored value, the default theme from
    // Theme.Builder is returned, built with the SDK's context.
    return new Gson().fromJson(themeJson, Theme.class);
  }


  /**
   * Clear all preferences
   */
  public static void clear() {
    sharedPreferences.edit().clear().commit();
  }
}
