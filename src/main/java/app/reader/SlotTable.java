/*
 * Maps an int hash to a LongRefTable by linear search over a CacheSlot array. slotFor adds a new
 * LongRefTable(256) for any hash not yet present.
 */
package app.reader;

import java.util.Arrays;

public final class SlotTable {

    public volatile CacheSlot[] slots;

    public final LongRefTable find(int hash) {
        for (CacheSlot slot : this.slots) {
            if (slot.key == hash) {
                return slot.value;
            }
        }
        return null;
    }

    public final LongRefTable slotFor(int hash) {
        LongRefTable found = find(hash);
        if (found == null) {
            LongRefTable created = new LongRefTable(256);
            CacheSlot[] current = this.slots;
            CacheSlot slot = new CacheSlot(hash, created);
            int length = current.length;
            // Appends by assigning a grown copy to the volatile field, so a reader scanning the
            // old array sees an unchanged snapshot.
            CacheSlot[] grown = Arrays.copyOf(current, length + 1);
            grown[length] = slot;
            this.slots = grown;
            return created;
        }
        return found;
    }
}
