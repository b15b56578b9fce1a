/*
 * Value holder for a position and its two scale factors, with equality, hash and text form over
 * all four floats.
 */
package app.reader;

public final class ScaledPoint {
    public final float x;
    public final float y;
    public final float scaleX;
    public final float scaleY;

    public ScaledPoint(float x, float y, float scaleX, float scaleY) {
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScaledPoint)) {
            return false;
        }
        ScaledPoint other = (ScaledPoint)o;
        float ox = other.x;
        // Float.compare is used rather than ==, so NaN equals NaN and 0.0f differs from -0.0f.
        // This matches Float.hashCode in hashCode.
        if (Float.compare(this.x, ox) != 0) {
            return false;
        }
        float oy = other.y;
        if (Float.compare(this.y, oy) != 0) {
            return false;
        }
        ox = other.scaleX;
        if (Float.compare(this.scaleX, ox) != 0) {
            return false;
        }
        oy = other.scaleY;
        return Float.compare(this.scaleY, oy) == 0;
    }

    @Override
    public final int hashCode() {
        int h = Float.hashCode(this.x);
        // Combines the fields in the same order as equals with multiplier 31. Points that are
        // equal under equals therefore always produce the same hash.
        h = h * 31 + Float.hashCode(this.y);
        h = h * 31 + Float.hashCode(this.scaleX);
        return h * 31 + Float.hashCode(this.scaleY);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Pt(x=");
        builder.append(this.x);
        builder.append(", y=");
        builder.append(this.y);
        builder.append(", sx=");
        builder.append(this.scaleX);
        builder.append(", sy=");
        builder.append(this.scaleY);
        // For example, x 1, y 2 and scales 0.5 print as Pt(x=1.0, y=2.0, sx=0.5, sy=0.5).
        builder.append(")");
        return builder.toString();
    }
}
