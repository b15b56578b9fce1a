package app.reader;

import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.service.ReaderService;

/**
 * One pooled slot that hands a queued event to {@link ReaderService#handleEvent}.
 */
public final class AccessibilityEventTask implements Runnable {
    public final ReaderService service;
    public final int slot;

    public AccessibilityEvent pendingEvent;
    public int filterClass;
    public long eventTime;
    public int eventFlags;

    public AccessibilityEventTask(int slot, ReaderService service) {
        this.service = service;
        this.slot = slot;
    }

    @Override
    public final void run() {
        // The event and its filter class, time and flags are read, the field cleared and the busy flag
        // reset before the event is handled, so the slot can be refilled while this event is still
        // being handled.
        final AccessibilityEvent event = pendingEvent;
        final int t = filterClass;
        final long tm = eventTime;
        final int f = eventFlags;
        pendingEvent = null;
        service.eventSlots.slotBusy.set(slot, 0);
        if (event == null) return;
        service.handleEvent(event, t, tm, f);
    }
}
