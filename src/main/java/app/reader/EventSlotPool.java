package app.reader;

import com.bralavan.screenreader.service.ReaderService;

import java.util.concurrent.atomic.AtomicIntegerArray;

/**
 * Fixed pool of 64 reusable {@link AccessibilityEventTask} slots with a busy
 * flag per slot.
 */
public final class EventSlotPool {
    public final ReaderService service;
    public final AccessibilityEventTask[] slots = new AccessibilityEventTask[64];
    /**
     * There is one busy flag per slot, sized from the array so the two lengths match. A task
     * clears its own flag when it runs.
     */
    public final AtomicIntegerArray slotBusy = new AtomicIntegerArray(slots.length);
    public int cursor;

    public EventSlotPool(ReaderService service) {
        this.service = service;
        // Slot i is given index i, which its task uses to clear the matching busy flag.
        for (int i = 0; i < 64; i++) slots[i] = new AccessibilityEventTask(i, service);
    }
}
