/*
 * Keeps chats sorted by id in a TreeMap and returns them by position through a key array that is
 * rebuilt only after a put or clear. For example, ids 0, 5 and 9 make position 1 return the chat
 * with id 5.
 */
package com.dorralio.livesafesdk.chat;

import java.util.TreeMap;

final class ChatMap {
    TreeMap<Integer, Chat> chatTreeMap = new TreeMap<Integer, Chat>();
    private Object[] chatKeyArray;
    private boolean isDirty = false;

    final void put(Chat chat) {
        // A second chat with the same id replaces the first, so the count does not grow.
        this.chatTreeMap.put(chat.id, chat);
        this.isDirty = true;
    }

    final void clear() {
        this.chatTreeMap.clear();
        this.chatKeyArray = null;
        this.isDirty = true;
    }

    final Chat get(int position) {
        if (this.isDirty) clean();
        // The position must be smaller than the map size, or the array access throws.
        return this.chatTreeMap.get(chatKeyArray[position]);
    }

    private void clean() {
        this.chatKeyArray = chatTreeMap.navigableKeySet().toArray();
        this.isDirty = false;
    }
}
