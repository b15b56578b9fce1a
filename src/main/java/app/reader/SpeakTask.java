/*
 * Runnable that speaks its stored text through Core.speak with both flags false. Both $arity
 * branches make the identical call.
 */
package app.reader;

import com.bralavan.screenreader.core.Core;

import kotlin.jvm.internal.Intrinsics;

public final class SpeakTask implements Runnable {
    public final int $arity;
    public final String text;

    public SpeakTask(String str, int i) {
        this.$arity = i;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.$arity) {
            case 0:
                String text = this.text;
                Intrinsics.checkNotNullParameter(text, "$say");
                // The text is null-checked first, so a null string throws before anything is
                // spoken.
                Core.speak(text, false, false);
                return;
            default:
                String text2 = this.text;
                Intrinsics.checkNotNullParameter(text2, "$say");
                Core.speak(text2, false, false);
                return;
        }
    }
}
