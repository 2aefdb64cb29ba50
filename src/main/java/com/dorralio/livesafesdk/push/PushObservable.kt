/*
 * Process-wide holder of push observer lists, reached through the lazily created getInstance.
 * notifyChatObservers reads the payload's "eventid", asks each chat observer whether it handles
 * that ID, and posts onChatReceived to the main thread for every observer that does. The other
 * notify methods post their work to the main thread and report whether the broadcast list is
 * non-empty. Callers register chat observers by adding to the public chatObservers list.
 */
package com.dorralio.livesafesdk.push

import android.os.Handler
import android.os.Looper
import com.dorralio.livesafesdk.utils.ConcurrentWeakReferenceList
import org.json.JSONObject

class PushObservable {
  var chatObservers: ConcurrentWeakReferenceList<ChatPushObserver> = ConcurrentWeakReferenceList<ChatPushObserver>()
  private var broadcastObservers: ConcurrentWeakReferenceList<Any> = ConcurrentWeakReferenceList<Any>()

  interface ChatPushObserver
  {
    fun canHandleChat(eventId: Int): Boolean
    fun onChatReceived(jsonObject: JSONObject)
  }

  fun notifyChatObservers(jsonObject: JSONObject): Boolean {

    val main = Handler(Looper.getMainLooper())
    // getInt throws a JSONException if "eventid" is missing or not numeric, before any observer is
    // asked.
    val eventId = jsonObject.getInt("eventid")
        var count = 0
    for (observer in chatObservers)
    {
      // canHandleChat runs on the caller's thread, and only the delivery is moved to the main
      // thread.
      if (observer.canHandleChat(eventId))
      {
        main.post { observer.onChatReceived(jsonObject) }
        count++
      }
    }

    // True means at least one observer accepted the payload, but the posted callbacks run later.
    // The result therefore comes back before any observer has received the payload.
    return count != 0
  }

  fun notifyBroadcastObservers(jsonObject: JSONObject): Boolean {
    val main = Handler(Looper.getMainLooper())
    main.post {
      for (observer in broadcastObservers) {
      }
    }

    // The return value reflects the list size at call time, independent of when the posted block
    // runs.
    return broadcastObservers.count() != 0
  }

  fun notifyPublishObservers(jsonObject: JSONObject): Boolean {
    val main = Handler(Looper.getMainLooper())
    main.post {
      for (observer in broadcastObservers) {
      }
    }

    return broadcastObservers.count() != 0
  }

  fun notifyCheckInObservers(jsonObject: JSONObject): Boolean {
    val main = Handler(Looper.getMainLooper())
    main.post {
      for (observer in broadcastObservers) {
      }
    }

    return broadcastObservers.count() != 0
  }

  companion object {
    @Volatile
    private var INSTANCE: PushObservable? = null
    /**
     * Synchronized, so two threads racing here get the same instance.
     */
    @Synchronized
    fun getInstance() =
        INSTANCE ?: PushObservable().also { INSTANCE = it }
  }
}
