/*
 * Counter state with a fixed capacity of 24 and a 250 ms interval; lastTime starts at
 * Long.MIN_VALUE.
 */
package app.reader;

public final class Throttle {
	public final int capacity = 24;
	public final long intervalMs = 250;
	public long lastTime = Long.MIN_VALUE;
	public int count;
}
