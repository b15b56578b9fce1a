/*
 * Holds baseIndex, which is set to zero when the class is first loaded.
 */
package app.reader;

import app.util.UtilsKt;

public abstract class ToggleKeys {
    public static final int baseIndex;

    static {
        baseIndex = 0;
        UtilsKt.setOf(new String[]{"FMD_LIVE_TOGGLE", "FMD_CHAT_TOGGLE"});
    }
}
