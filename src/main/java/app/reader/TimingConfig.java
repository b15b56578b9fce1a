/*
 * Mutable holder of three timestamps starting at -1, an enabled switch that defaults to on, and
 * fixed delays of 300 and 350.
 */
package app.reader;

public final class TimingConfig {
    public long startTime = -1L;
    public long lastTime = -1L;
    public long lastEvent = -1L;
    public boolean enabled = true;
    public final long shortDelay = 300;
    public final long longDelay = 350;
}
