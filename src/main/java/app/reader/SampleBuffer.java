/*
 * Holds a short sample array with two fixed float levels and a double, lastValue, which is the
 * only field that can be reassigned after construction.
 */
package app.reader;

public final class SampleBuffer {
    public final short[] samples;
    public final float minLevel;
    public final float maxLevel;
    public double lastValue;

    public SampleBuffer(short[] samples, float minLevel, float maxLevel) {
        this.samples = samples;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
    }
}
