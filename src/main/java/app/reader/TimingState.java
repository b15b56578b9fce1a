/*
 * Holds a fixed 30-second threshold and a mutable last mark, which starts at a large negative
 * constant.
 */
package app.reader;

public final class TimingState {
    public final long thresholdSec;
    public long lastMark;

    public TimingState() {
        this.thresholdSec = 30L;
        this.lastMark = -4611686018427387904L;
    }
}
