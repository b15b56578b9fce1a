/*
 * Handles the text returned by an input dialog; which constructor built the object fixes kind.
 * Kind 0 treats the text as the first of two answers and opens a second input dialog prefilled
 * with key. It passes config, the first text and onDone on to an ActionLambda. Kind 1 stores the
 * trimmed text in config under key and then runs onDone. In both kinds, blank text shows an error
 * toast and nothing else.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.ActionLambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class InputDialogAction extends Lambda implements Function1 {
    public final int kind;
    public final String key;
    public final JSONObject config;
    public final MainActivity activity;
    public final Function0 onDone;

    /**
     * Kind 0 constructor; here key is the prefill for the second dialog rather than a config field
     * name.
     */
    public InputDialogAction(MainActivity mainActivity, String str, JSONObject jSONObject, Function0 action) {
        super(1);
        this.kind = 0;
        this.activity = mainActivity;
        this.key = str;
        this.config = jSONObject;
        this.onDone = action;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0:
                    String text = (String) obj;
                    Intrinsics.checkNotNullParameter(text, "t");
                    // When StringsKt.isBlank holds for the text, only a toast is shown and onDone is never
                    // reached.
                    if (StringsKt.isBlank(text)) {
                        this.activity.toast(this.activity.str(R.string.tts_err_empty, new Object[0]));
                    } else {
                        // Mask 28 resets hint and numeric, so the second dialog is a plain text
                        // field with its title as hint.
                        UiBuilder.showInputDialog$default(this.activity.getUiBuilder(), this.activity.str(R.string.yt_channel_q), this.key, null, false, new ActionLambda(this.config, text, this.onDone, 1), 28);
                    }
                    return Unit.INSTANCE;
                default:
                    String value = (String) obj;
                    Intrinsics.checkNotNullParameter(value, "v");
                    if (StringsKt.isBlank(value)) {
                        this.activity.toast(this.activity.str(R.string.tts_err_empty, new Object[0]));
                    } else {
                        // The text is trimmed before it is stored, so "  abc " is saved as abc,
                        // and onDone runs only after the put succeeds.
                        this.config.put(this.key, StringsKt.trim(value).toString());
                        this.onDone.invoke();
                    }
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Kind 1 constructor; it takes config before key, the reverse of the kind 0 constructor.
     */
    public InputDialogAction(MainActivity mainActivity, JSONObject jSONObject, String str, Function0 action) {
        super(1);
        this.kind = 1;
        this.activity = mainActivity;
        this.config = jSONObject;
        this.key = str;
        this.onDone = action;
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
