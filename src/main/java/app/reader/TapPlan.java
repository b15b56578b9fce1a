/*
 * Value holder for a delay and a probe flag. The reason is fixed to "tap" in equality, hash and
 * text.
 */
package app.reader;

public final class TapPlan {
    public final long delayMs;
    public final boolean probe;

    public TapPlan(long delayMs, boolean probe) {
        this.delayMs = delayMs;
        this.probe = probe;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TapPlan)) {
            return false;
        }
        TapPlan other = (TapPlan)o;
        long ms = other.delayMs;
        // Two plans are equal when both delayMs and probe match. The reason is the same constant
        // in every instance, so it never tells two plans apart.
        if (this.delayMs != ms) {
            return false;
        }
        if (!"tap".equals("tap")) {
            return false;
        }
        return this.probe == other.probe;
    }

    @Override
    public final int hashCode() {
        int h = Long.hashCode(this.delayMs);
        // 114595 is the hash code of the fixed reason "tap"
        h = h * 31 + 114595;
        return h * 31 + Boolean.hashCode(this.probe);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Plan(delayMs=");
        builder.append(this.delayMs);
        builder.append(", reason=");
        builder.append("tap");
        builder.append(", probe=");
        builder.append(this.probe);
        builder.append(")");
        // For example, a 300 ms probe plan prints as Plan(delayMs=300, reason=tap, probe=true).
        return builder.toString();
    }
}
