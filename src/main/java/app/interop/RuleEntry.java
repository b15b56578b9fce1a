package app.interop;

/**
 * A rule offered by the other app.
 */
public final class RuleEntry {

    public final long id;
    public final String name;
    public final String pkg;

    /**
     * Plain holder; all fields are fixed at construction.
     */
    public RuleEntry(long id, String name, String pkg) {
        this.id = id;
        this.name = name;
        this.pkg = pkg;
    }
}
