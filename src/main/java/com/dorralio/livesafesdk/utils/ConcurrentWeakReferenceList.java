/*
 * Holds items without keeping them alive: each item is wrapped in a WeakReference inside a
 * copy-on-write list. The iterator builds a strong snapshot of the live items and drops references
 * that have been cleared.
 */
package com.dorralio.livesafesdk.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread-safe list that holds its items weakly; iteration skips items already collected.
 */
public final class ConcurrentWeakReferenceList<T> implements Iterable<T> {
    /**
     * Copy-on-write iteration runs over a snapshot, so the removals inside the loops below do not
     * throw.
     */
    private final CopyOnWriteArrayList<WeakReference<T>> references = new CopyOnWriteArrayList<>();

    public void add(T item) {
        references.add(new WeakReference<>(item));
    }

    public void remove(T item) {
        for (WeakReference<T> reference : references) {
            // This compares identity, not equals. If the same object was added twice, every
            // reference to it is removed.
            if (reference.get() == item) {
                references.remove(reference);
            }
        }
    }

    @Override
    public Iterator<T> iterator() {
        // The returned iterator walks a strong copy, so no item can be collected while a caller
        // loops over it.
        List<T> items = new ArrayList<>();
        for (WeakReference<T> reference : references) {
            T item = reference.get();
            if (item == null) {
                references.remove(reference);
            } else {
                items.add(item);
            }
        }
        return items.iterator();
    }
}
