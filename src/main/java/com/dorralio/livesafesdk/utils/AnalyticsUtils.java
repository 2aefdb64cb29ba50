/*
 * Thin wrappers that send screen views and events to the shared AnalyticsManager, dropping calls
 * whose strings are empty. They also build a formatted label for tip-abandon events.
 */
package com.dorralio.livesafesdk.utils;

import android.content.Context;

import com.zensarix.analytics.AnalyticsManager;
import com.zensarix.reactive.TextUtils;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.R;

public class AnalyticsUtils {


  public static void trackEvent(String screenNameId, String eventCategoryId){

    trackEvent(screenNameId, eventCategoryId, null);
  }

  public static void trackEvent(String screenNameId, String eventCategoryId, String detail){

    // The event is reported only when all three strings are non-empty by TextUtils.isEmpty;
    // otherwise it is silently skipped.
    if(TextUtils.isEmpty(screenNameId) || TextUtils.isEmpty(eventCategoryId) || TextUtils.isEmpty(detail)) {
      return;
    }

    trackEvent_New(screenNameId, eventCategoryId, detail);
  }

  public static void trackEvent(ZensaRixSDK sdk, String screenNameId, String eventCategoryId, String detail){
    trackEvent(screenNameId, eventCategoryId, detail);
  }

  private static void trackEvent_New(String screenNameId, String eventCategoryId, String detail) {
    // reportEvent takes category, then detail, then screen, which is a different order from this
    // class's parameters.
    AnalyticsManager.Companion.getAnalyticsManager().reportEvent(eventCategoryId, detail, screenNameId);
  }


  public static String getTipAbandonLabel(Context context, boolean isUserEntry, int translateAttempts, boolean isMissedTip) {
    // Each value is turned into text first, so false, 2, true fill the resource's placeholders in
    // order with "false", "2" and "true".
    return String.format(context.getString(R.string.tip_abandon_label), String.valueOf(isUserEntry), String.valueOf(translateAttempts), String.valueOf(isMissedTip));
  }

  public static void trackScreen(String screenName) {
    if(TextUtils.isEmpty(screenName)){
      return;
    }
    AnalyticsManager.Companion.getAnalyticsManager().reportScreen(screenName);
  }
}
