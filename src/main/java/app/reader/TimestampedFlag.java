/*
 * Immutable pair of a time and a boolean flag.
 */
package app.reader;

public final class TimestampedFlag {
	public final long time;
	public final boolean flag;

	public TimestampedFlag(long time, boolean flag) {
		this.time = time;
		this.flag = flag;
	}
}
