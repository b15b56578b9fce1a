/*
 * Immutable speech request holding a code, an interrupt flag, a priority, flags and a timestamp.
 */
package app.reader;

public final class SpeechEvent {
	public final int code;
	public final boolean interrupt;
	public final int priority;
	public final int flags;
	public final long timestamp;

	public SpeechEvent(int code, boolean interrupt, int priority, int flags, long timestamp) {
		this.code = code;
		this.interrupt = interrupt;
		this.priority = priority;
		this.flags = flags;
		this.timestamp = timestamp;
	}
}
