/*
 * Immutable pairing of an int key with the LongRefTable that SlotTable returns for it.
 */
package app.reader;

public final class CacheSlot {

    public final int key;

    public final LongRefTable value;

    public CacheSlot(int i, LongRefTable longRefTable) {
        this.key = i;
        this.value = longRefTable;
    }
}
