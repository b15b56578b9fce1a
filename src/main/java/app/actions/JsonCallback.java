package app.actions;

import org.json.JSONObject;

/**
 * Each kind writes one field of the shared json object from the value it gets, then calls
 * callback.a(), which therefore sees the updated object.
 */
public final class JsonCallback extends o.f_2 implements n.l_2 {
    public final int kind;
    public final JSONObject json;
    public final n.a_2 callback;

    public JsonCallback(JSONObject jSONObject, n.a_2 callback, int i) {
        super(1);
        this.kind = i;
        this.json = jSONObject;
        this.callback = callback;
    }

    @Override
    public final Object b(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    String str;
                    // Only 1 stores LONG_CLICK, and any other number stores CLICK.
                    if (((Number) obj).intValue() == 1) {
                        str = "LONG_CLICK";
                    } else {
                        str = "CLICK";
                    }
                    this.json.put("mode", str);
                    this.callback.a();
                    return f.f_2.c;
                }
                case 1: {
                    String v = (String) obj;
                    o.e_2.e(v, "v");
                    CharSequence trimmed = s.g_2.g0(v);
                    this.json.put("extra", trimmed.toString());
                    this.callback.a();
                    return f.f_2.c;
                }
                case 2: {
                    String v2 = (String) obj;
                    o.e_2.e(v2, "v");
                    CharSequence trimmed2 = s.g_2.g0(v2);
                    this.json.put("extra", trimmed2.toString());
                    this.callback.a();
                    return f.f_2.c;
                }
                case 3: {
                    int dir = ((Number) obj).intValue();
                    // Only 1 stores PREV, and any other number stores NEXT.
                    this.json.put("extra", dir == 1 ? "PREV" : "NEXT");
                    this.callback.a();
                    return f.f_2.c;
                }
                case 4: {
                    String it = (String) obj;
                    o.e_2.e(it, "it");
                    this.json.put("param", it);
                    this.callback.a();
                    return f.f_2.c;
                }
                case 5: {
                    String it2 = (String) obj;
                    o.e_2.e(it2, "it");
                    this.json.put("param", it2);
                    this.callback.a();
                    return f.f_2.c;
                }
                case 6: {
                    String v3 = (String) obj;
                    o.e_2.e(v3, "v");
                    Integer digitsInt = s.n_2.D(v3);
                    // Input that s.n_2.D turns into null stores 300, so "abc" gives 300. A parsed
                    // number goes through a.a_2.f with 10 and 5000.
                    int idSpeed = digitsInt != null ? a.a_2.f(digitsInt.intValue(), 10, 5000) : 300;
                    this.json.put("value", idSpeed);
                    this.callback.a();
                    return f.f_2.c;
                }
                case 7: {
                    String v4 = (String) obj;
                    o.e_2.e(v4, "v");
                    Integer volumeInt = s.n_2.D(v4);
                    // Unparsed input stores 50. A parsed number goes through a.a_2.f with 0 and
                    // 100.
                    int idVolume = volumeInt != null ? a.a_2.f(volumeInt.intValue(), 0, 100) : 50;
                    this.json.put("value", idVolume);
                    this.callback.a();
                    return f.f_2.c;
                }
                default: {
                    String v5 = (String) obj;
                    o.e_2.e(v5, "v");
                    Integer amountInt = s.n_2.D(v5);
                    // Same rule as volume: 50 when unparsed, otherwise a.a_2.f with 0 and 100.
                    int idAmount = amountInt != null ? a.a_2.f(amountInt.intValue(), 0, 100) : 50;
                    this.json.put("value", idAmount);
                    this.callback.a();
                    return f.f_2.c;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows JSONException without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
