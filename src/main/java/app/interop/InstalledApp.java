package app.interop;

/**
 * An installed companion app: package, version name and whether it is the Max edition.
 */
public final class InstalledApp {

    public final String pkg;
    public final String versionName;
    /**
     * Set to true only for the com.gesturecommander.app package. The version name is never null
     * when built by installedApps.
     */
    public final boolean isMax;
    /** The Lite edition: always the opposite of isMax. */
    public final boolean lite;

    public InstalledApp(String pkg, String versionName, boolean isMax) {
        this.pkg = pkg;
        this.versionName = versionName;
        this.isMax = isMax;
        this.lite = !isMax;
    }
}
