package com.zensarix.analytics

/**
 * An analytics back end that events and screen views are reported to.
 */
interface AnalyticsWrapper {
  /**
   * Arguments are in the order action, label, category.
   */
  fun reportEvent(action: String, label: String, category: String)

  fun reportScreen(screenName: String)
}
