/*
 * Saves text from a settings input dialog into SharedPreferences and confirms with a toast. Kind 0
 * stores gemini_key, preferring the first whitespace-separated token that starts with AIza. Any
 * other kind stores the trimmed input as gemini_model.
 */
package app.actions;

import android.content.SharedPreferences;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.Iterator;

public final class GeminiSettingSaver extends Lambda implements Function1 {
    public final SharedPreferences prefs;
    public final int kind;
    public final MainActivity activity;

    public GeminiSettingSaver(int i, SharedPreferences sharedPreferences, MainActivity mainActivity) {
        super(1);
        this.kind = i;
        this.prefs = sharedPreferences;
        this.activity = mainActivity;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        String str;
        switch (this.kind) {
            case 0:
                String input = (String) obj;
                Intrinsics.checkNotNullParameter(input, "v");
                String string = StringsKt.trim(input).toString();
                // Pick the first whitespace-separated token that looks like an API key.
                Iterator it = new Regex("\\s+").split(string, 0).iterator();
                while (true) {
                    if (it.hasNext()) {
                        Object next = it.next();
                        // The first token for which StringsKt.startsWith(token, "AIza") holds is kept.
                        if (StringsKt.startsWith((String) next, "AIza", false)) {
                            str = (String) next;
                            break;
                        }
                    } else {
                        str = null;
                        break;
                    }
                }
                // With no such token, the StringsKt.trim form of the whole input is stored instead.
                if (str == null) {
                    // An empty input trims to an empty string, which no token matches, so an empty
                    // key is stored.
                    str = StringsKt.trim(input).toString();
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, without reporting failure.
                this.prefs.edit().putString("gemini_key", str).apply();
                // Both kinds end with the same saved toast.
                this.activity.toast(this.activity.str(R.string.lt_saved, new Object[0]));
                break;
            default:
                String model = (String) obj;
                Intrinsics.checkNotNullParameter(model, "v");
                // The model name goes through StringsKt.trim with no token filtering.
                this.prefs.edit().putString("gemini_model", StringsKt.trim(model).toString()).apply();
                this.activity.toast(this.activity.str(R.string.lt_saved, new Object[0]));
                break;
        }
        return Unit.INSTANCE;
    }
}
