package app.reader;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

// Parallel arrays of long keys and object references, sized to the smallest
// power of two (at least 16) not below twice the requested capacity.
public final class LongRefTable {
    public int count;
    public volatile AtomicLongArray longs;
    public volatile AtomicReferenceArray refs;

    public LongRefTable(int capacity) {
        int n = 16;
        while (n < capacity * 2) n <<= 1;
        longs = new AtomicLongArray(n);
        // refs always has the same length as longs.
        refs = new AtomicReferenceArray(longs.length());
    }
}
