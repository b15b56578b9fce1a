/*
 * Immutable value for one gesture stroke: a start offset and duration in milliseconds, a movement
 * offset dx, dy, and whether the stroke continues into the next one. Equality and hashing cover
 * all five fields.
 */
package app.reader;

public final class Stroke {
    public final boolean continuing;
    public final long durationMs;
    public final float dx;
    public final float dy;
    public final long startMs;

    public Stroke(long j, long j2, float f, float f2, boolean z) {
        this.startMs = j;
        this.durationMs = j2;
        this.dx = f;
        this.dy = f2;
        this.continuing = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Stroke)) {
            return false;
        }
        Stroke stroke = (Stroke) obj;
        // Float.compare treats NaN as equal to itself and keeps 0.0f and -0.0f apart, unlike ==.
        return this.startMs == stroke.startMs && this.durationMs == stroke.durationMs && Float.compare(this.dx, stroke.dx) == 0 && Float.compare(this.dy, stroke.dy) == 0 && this.continuing == stroke.continuing;
    }

    @Override
    public final int hashCode() {
        // A standard 31-multiplier fold over the same five fields, so equal strokes hash equally.
        return (((((((Long.hashCode(this.startMs) * 31) + Long.hashCode(this.durationMs)) * 31) + Float.hashCode(this.dx)) * 31) + Float.hashCode(this.dy)) * 31) + Boolean.hashCode(this.continuing);
    }

    @Override
    public final String toString() {
        return "Stroke(start=" + this.startMs + ", dur=" + this.durationMs + ", dx=" + this.dx + ", dy=" + this.dy + ", cont=" + this.continuing + ")";
    }
}
