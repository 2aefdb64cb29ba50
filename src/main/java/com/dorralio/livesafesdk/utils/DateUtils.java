/*
 * Formats dates in the device's default locale and time zone, and renders millisecond durations as
 * a short timer string.
 */
package com.dorralio.livesafesdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtils {

  public static String dateToString(Date date, String format) {
    SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
    dateFormat.setTimeZone(TimeZone.getDefault());
    return dateFormat.format(date);
  }

  public static String milliSecondsToTimer(long milliseconds) {
    String minutesString;
    String secondsString;

    // Convert total duration into time
    int hours = (int) (milliseconds / (1000 * 60 * 60));
    int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
    int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

    minutesString = String.valueOf(minutes);
    secondsString = seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds);

    // The hour part and its colon appear only when hours is positive, and only seconds are
    // zero-padded: 65,000 ms gives 0 hours, 1 minute and 5 seconds, so "1:05".
    return (hours > 0 ? "" + hours + ":" : "") + minutesString + ":" + secondsString;
  }
}
