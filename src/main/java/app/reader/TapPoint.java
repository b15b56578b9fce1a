/*
 * Value holder for a touch position, its time in milliseconds and a raw flag, compared field by
 * field.
 */
package app.reader;

public final class TapPoint {
    public final float x;
    public final float y;
    public final long timeMs;
    public final boolean raw;

    public TapPoint(float x, float y, long timeMs, boolean raw) {
        this.x = x;
        this.y = y;
        this.timeMs = timeMs;
        this.raw = raw;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TapPoint)) {
            return false;
        }
        TapPoint other = (TapPoint)o;
        float x = other.x;
        // Float.compare makes NaN coordinates equal and separates 0.0f from -0.0f, matching
        // Float.hashCode.
        if (Float.compare(this.x, x) != 0) {
            return false;
        }
        if (Float.compare(this.y, other.y) != 0) {
            return false;
        }
        if (this.timeMs != other.timeMs) {
            return false;
        }
        return this.raw == other.raw;
    }

    @Override
    public final int hashCode() {
        int h = Float.hashCode(this.x);
        h = h * 31 + Float.hashCode(this.y);
        // Combines the fields in the same order as equals with multiplier 31, so points that are
        // equal under equals hash the same.
        h = h * 31 + Long.hashCode(this.timeMs);
        return h * 31 + Boolean.hashCode(this.raw);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        // For example, x 1, y 2, 300 ms and a false raw flag print as TapPt(x=1.0, y=2.0, ms=300,
        // raw=false).
        builder.append("TapPt(x=");
        builder.append(this.x);
        builder.append(", y=");
        builder.append(this.y);
        builder.append(", ms=");
        builder.append(this.timeMs);
        builder.append(", ");
        builder.append("raw=");
        builder.append(this.raw);
        builder.append(")");
        return builder.toString();
    }
}
