/*
 * Process-wide state shared across threads: a queue capped at 400 entries, plus volatile fields so
 * that writes are seen by other threads.
 */
package app.reader;

import java.util.concurrent.LinkedBlockingQueue;

public abstract class ReaderGlobals {
    public static final LinkedBlockingQueue queue = new LinkedBlockingQueue(400);
    public static volatile String debugMode = "off";
    public static volatile long lastEventMs;
}
