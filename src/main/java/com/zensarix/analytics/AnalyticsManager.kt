/*
 * Fans each report out to every registered wrapper, in the order they were added, through the
 * shared analyticsManager instance. A report with any empty argument is dropped before reaching
 * the wrappers.
 */
package com.zensarix.analytics

import com.zensarix.reactive.TextUtils

class AnalyticsManager : AnalyticsWrapper {
  val wrappers = mutableListOf<AnalyticsWrapper>()

  companion object {
    val analyticsManager: AnalyticsManager = AnalyticsManager()
  }

  fun addWrapper(wrapper: AnalyticsWrapper) {
    wrappers.add(wrapper)
  }

  override fun reportEvent(action: String, label: String, category: String) {
    // For example, reportEvent("tap", "", "ui") reaches no wrapper.
    if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(label) && !TextUtils.isEmpty(category)) {
      wrappers.forEach { it.reportEvent(action, label, category) }
    }
  }

  override fun reportScreen(screenName: String) {
    if (!TextUtils.isEmpty(screenName)) {
      wrappers.forEach { it.reportScreen(screenName) }
    }
  }

}
