/*
 * Thread-safe map from a key string to a remembered TapStyle, filled by parsing a saved string.
 */
package app.reader;

import kotlin.Result;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class StyleStore {
    public final ConcurrentHashMap styles = new ConcurrentHashMap();

    // Entries are separated by ';' and split at '=' into key and style name.
    public final void parseStyles(String str) {
        Object failure;
        TapStyle tapStyle;
        for (String str2 : (List<String>) StringsKt.split(str, new char[]{';'}, false, 0)) {
            String substringBefore = StringsKt.substringBefore(str2, '=', str2);
            String substringAfter = StringsKt.substringAfter(str2, '=', "");
            try {
                // valueOf matches enum constant names such as TAP, not gestureName. An unknown
                // name, or an entry with no '=' (whose after-part is empty), throws and is
                // skipped.
                failure = TapStyle.valueOf(substringAfter);
            } catch (Throwable th) {
                failure = new Result.Failure(th);
            }
            if (failure instanceof Result.Failure) {
                failure = null;
            }
            tapStyle = (TapStyle) failure;
            if (tapStyle != null && !StringsKt.isBlank(substringBefore)) {
                // Blank keys are skipped and a repeated key keeps its last value. Example:
                // "a=TAP;b;c=LONG;a=MOVE" leaves a=MOVE and c=LONG.
                this.styles.put(substringBefore, tapStyle);
            }
        }
    }
}
