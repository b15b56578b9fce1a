/*
 * A level and a volume, volatile so other threads see writes without locking.
 */
package app.reader;

public final class RangeState {
	public volatile int level;
	public volatile float volume;
}
