package app.reader;

// State of a pass-through session.
public final class TouchState {
    public boolean enabled;
    public boolean touchDone;
    /**
     * Session start, compared with SystemClock.uptimeMillis() values.
     */
    public long since;
    /**
     * Another foreground package ends the session, and "?" never does.
     */
    public String foregroundPackage;
}
