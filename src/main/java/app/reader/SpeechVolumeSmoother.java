/*
 * Turns per-utterance volume levels from 0 to 100 into gain factors, returning 0 when a change
 * should not be applied. Eight slots keyed by utterance id are reused in round-robin order; each
 * remembers the last level, the last applied change time, a count of large jumps and a hold
 * deadline. lastSampleMs is shared by all slots, so applied changes from any utterance are at
 * least minHoldMs apart unless the level is 0 or 100.
 */
package app.reader;

import app.util.UtilsKt;

public final class SpeechVolumeSmoother {
    public int nextSlot;
    public final long minHoldMs = 250L;
    public final int minDelta = 2;

    public final long[] keys;
    public final int[] lastLevels;
    public final long[] lastChangeMs;
    public final int[] changeCounts;
    public final long[] holdUntilMs;
    public long lastSampleMs;

    public SpeechVolumeSmoother() {
        long[] keyArray = new long[8];
        for (int i = 0; i < 8; i++) keyArray[i] = Long.MIN_VALUE;
        this.keys = keyArray;
        int[] levelArray = new int[8];
        for (int i = 0; i < 8; i++) levelArray[i] = -1;
        this.lastLevels = levelArray;
        this.lastChangeMs = new long[8];
        this.changeCounts = new int[8];
        this.holdUntilMs = new long[8];
        // Far in the past, yet small enough that "now - lastSampleMs" cannot overflow.
        this.lastSampleMs = -4611686018427387904L;
    }

    /**
     * Synchronized because every slot array and nextSlot are shared by all callers.
     */
    public final synchronized float smoothLevel(long utteranceId, int level, long now) {
        // Levels outside 0..100 are rejected without touching any slot.
        if (level < 0 || level > 100) return 0f;

        int idx = -1;
        for (int i = 0; i < 8; i++) {
            if (keys[i] == utteranceId) {
                idx = i;
                break;
            }
        }
        // An unseen id takes the next slot in turn, so the ninth distinct id overwrites whichever
        // utterance got slot 0 first.
        if (idx < 0) {
            idx = nextSlot;
            nextSlot = (nextSlot + 1) % 8;
            keys[idx] = utteranceId;
            lastLevels[idx] = -1;
            lastChangeMs[idx] = -4611686018427387904L;
            changeCounts[idx] = 0;
            holdUntilMs[idx] = 0L;
        }

        if (lastLevels[idx] == level) return 0f;

        boolean isEdge = (level == 0 || level == 100);
        // While on hold the level is remembered but not applied, so the first change after the
        // hold is compared with the latest level.
        if (now < holdUntilMs[idx]) {
            lastLevels[idx] = level;
            return 0f;
        }

        // Two large jumps within 3 s put this utterance on hold for 30 s.
        int prev = lastLevels[idx];
        if (prev >= 0 && Math.abs(level - prev) >= 40 && now - lastChangeMs[idx] < 3000) {
            changeCounts[idx]++;
            if (changeCounts[idx] >= 2) {
                holdUntilMs[idx] = now + 30000L;
                changeCounts[idx] = 0;
                lastLevels[idx] = level;
                return 0f;
            }
        } else {
            // Once 3 s have passed since the last applied change, the jump count starts over.
            if (now - lastChangeMs[idx] >= 3000) changeCounts[idx] = 0;
        }

        // Steps smaller than minDelta are ignored; 0 and 100 skip both this test and the 250 ms
        // spacing below.
        if (!isEdge && prev >= 0 && Math.abs(level - prev) < minDelta) return 0f;
        if (!isEdge && (now - lastChangeMs[idx] < minHoldMs || now - lastSampleMs < minHoldMs)) {
            return 0f;
        }

        lastLevels[idx] = level;
        lastChangeMs[idx] = now;
        lastSampleMs = now;
        int c = UtilsKt.coerceIn(level, 0, 100);
        // Maps 0 to 0.5, 50 to 1.0 and 100 to 2.0, e.g. level 75 gives 2^0.5, about 1.41.
        return (float) Math.pow(2.0, (c - 50) / 50.0);
    }
}
