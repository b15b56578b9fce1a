/*
 * Turns user input into fields of a shared JSONObject, one field per kind code. Kind 0 maps a
 * number to a click mode, kinds 1 and 2 store trimmed text, and kind 3 maps a direction. Kinds 4
 * and 5 store a raw param, and the remaining kinds parse a number, clamp it and fall back to a
 * default. Each branch writes before calling the callback, and JSONException escapes unchecked
 * through sneakyThrow.
 */
package app.actions;

import app.util.UtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Each kind writes one field of the shared json object from the value it gets, then calls
 * callback.invoke(), which therefore sees the updated object.
 */
public final class JsonCallback extends Lambda implements Function1 {
    /**
     * Values 0 to 7 select their own branch; any other value, 8 or negative, uses the default
     * amount branch.
     */
    public final int kind;
    public final JSONObject json;
    public final Function0 callback;

    public JsonCallback(JSONObject jSONObject, Function0 callback, int i) {
        super(1);
        this.kind = i;
        this.json = jSONObject;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    String str;
                    // Only 1 gives LONG_CLICK; any other number, such as 0 or 2, gives CLICK.
                    if (((Number) obj).intValue() == 1) {
                        str = "LONG_CLICK";
                    } else {
                        str = "CLICK";
                    }
                    this.json.put("mode", str);
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 1: {
                    String v = (String) obj;
                    Intrinsics.checkNotNullParameter(v, "v");
                    // Leading and trailing whitespace is removed, so "  home " is stored as
                    // "home".
                    CharSequence trimmed = StringsKt.trim(v);
                    this.json.put("extra", trimmed.toString());
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 2: {
                    String v2 = (String) obj;
                    Intrinsics.checkNotNullParameter(v2, "v");
                    CharSequence trimmed2 = StringsKt.trim(v2);
                    this.json.put("extra", trimmed2.toString());
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 3: {
                    int dir = ((Number) obj).intValue();
                    // 1 stores PREV, and every other number stores NEXT.
                    this.json.put("extra", dir == 1 ? "PREV" : "NEXT");
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 4: {
                    String it = (String) obj;
                    Intrinsics.checkNotNullParameter(it, "it");
                    // Unlike kinds 1 and 2, the param is stored exactly as received, without
                    // trimming.
                    this.json.put("param", it);
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 5: {
                    String it2 = (String) obj;
                    Intrinsics.checkNotNullParameter(it2, "it");
                    this.json.put("param", it2);
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 6: {
                    String v3 = (String) obj;
                    Intrinsics.checkNotNullParameter(v3, "v");
                    // The text is not trimmed before parsing, so " 120" yields null and takes the
                    // default. An empty string, or a number outside the Int range, also yields
                    // null.
                    Integer digitsInt = StringsKt.toIntOrNull(v3);
                    // Input that StringsKt.toIntOrNull turns into null stores 300, so "abc" gives 300. A parsed
                    // number goes through UtilsKt.coerceIn with 10 and 5000.
                    int idSpeed = digitsInt != null ? UtilsKt.coerceIn(digitsInt.intValue(), 10, 5000) : 300;
                    // The value is stored as a JSON number, not as text.
                    this.json.put("value", idSpeed);
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                case 7: {
                    String v4 = (String) obj;
                    Intrinsics.checkNotNullParameter(v4, "v");
                    Integer volumeInt = StringsKt.toIntOrNull(v4);
                    // Unparsed input stores 50. A parsed number goes through UtilsKt.coerceIn with 0 and
                    // 100.
                    int idVolume = volumeInt != null ? UtilsKt.coerceIn(volumeInt.intValue(), 0, 100) : 50;
                    this.json.put("value", idVolume);
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
                default: {
                    String v5 = (String) obj;
                    Intrinsics.checkNotNullParameter(v5, "v");
                    Integer amountInt = StringsKt.toIntOrNull(v5);
                    // Same rule as volume: 50 when unparsed, otherwise UtilsKt.coerceIn with 0 and 100.
                    int idAmount = amountInt != null ? UtilsKt.coerceIn(amountInt.intValue(), 0, 100) : 50;
                    this.json.put("value", idAmount);
                    this.callback.invoke();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions from put without declaring them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows JSONException without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
