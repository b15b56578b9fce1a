/*
 * Static helpers: concatenating three strings, speaking a string resource through Core after a
 * Kotlin non-null check, and a guard that throws ClassCastException for any non-null value.
 */
package app.reader;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import kotlin.jvm.internal.Intrinsics;

public abstract class SpeechUtil {
    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    public static void speakResource(ReaderService service, int id, String message, boolean interrupt, boolean queue) {
        String string = service.getString(id);
        // message is used as the expression text in the exception thrown when getString returns
        // null.
        Intrinsics.checkNotNullExpressionValue(string, message);
        Core.speak(string, interrupt, queue);
    }

    public static void requireNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

}
