/*
 * Shared tap-detection state: a 250 ms tap window, a 1500 ms hold timeout, an atomic tap counter,
 * a volatile last-tap time and pending flags, and a concurrent set of held node ids, all built for
 * access from several threads.
 */
package app.reader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;

public final class TapTimingState {
    public final long tapWindowMs = 250;

    public final long holdTimeoutMs = 1500;

    public final AtomicInteger tapCount = new AtomicInteger(0);

    public volatile long lastTapTime = -2305843009213693952L;

    public volatile boolean tapPending;

    public volatile boolean holdPending;

    /**
     * Backed by ConcurrentHashMap.newKeySet, so adds and removes from different threads need no
     * outside locking.
     */
    public final ConcurrentHashMap.KeySetView heldNodeIds;

    public TapTimingState() {
        ConcurrentHashMap.KeySetView keySet = ConcurrentHashMap.newKeySet();
        Intrinsics.checkNotNullExpressionValue(keySet, "newKeySet(...)");
        this.heldNodeIds = keySet;
    }
}
