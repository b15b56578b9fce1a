/*
 * Writes one picked value into JSON in one of three ways, chosen by $type. Mode 0 builds a
 * condition from a PromptItem label and a typed parameter, appends it to the rule's "conds" array
 * and runs the commit. Mode 1 writes the string at a picked index under a key, then runs the
 * commit. Other modes update a named profile's "settings" object, loading and saving it through
 * ReaderSettings, and then re-render the top screen.
 */
package app.actions;

import com.bralavan.screenreader.ui.MainActivity;

import java.io.Serializable;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field types depend on $type. For 0: PromptItem, rule object and commit Function0. For 1: key
 * string, JSON object, String[] and commit Function0. For others: ReaderSettings, rule name, setting
 * key and value List.
 */
public final class SettingAction extends Lambda implements Function1 {
    public final /* synthetic */ int $type;
    public final /* synthetic */ Object this$0;
    public final /* synthetic */ Object $settings;
    public final /* synthetic */ Object $key;
    public final /* synthetic */ Object $values;

    /**
     * Arguments map in order to this$0, $settings, $key and $values; mode 0 callers pass the
     * commit lambda in the Serializable slot, which is why invoke casts $key to Function0.
     */
    public SettingAction(Object obj, Object obj2, Serializable serializable, Object obj3, int i) {
        super(1);
        this.$type = i;
        this.this$0 = obj;
        this.$settings = obj2;
        this.$key = serializable;
        this.$values = obj3;
    }

    /**
     * This order differs: the JSON object goes to $settings, the key string to this$0, the array
     * to $values and the commit to $key.
     */
    public SettingAction(JSONObject jSONObject, String str, String[] strArr, Function0 action) {
        super(1);
        this.$type = 1;
        this.$settings = jSONObject;
        this.this$0 = str;
        this.$values = strArr;
        this.$key = action;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object t) {
        try {
            switch (this.$type) {
                case 0: {
                    String param = (String) t;
                    JSONObject cond = new JSONObject().put("type", ((PromptItem) this.this$0).label);
                    // An empty parameter leaves "param" absent, which is what prompts that ask for
                    // nothing pass.
                    if (param.length() > 0) {
                        cond.put("param", param);
                    }
                    JSONObject jSONObject = (JSONObject) this.$settings;
                    JSONArray optJSONArray = jSONObject.optJSONArray("conds");
                    // The first condition creates the array and calls putLogicGroups with false
                    // once; later conditions skip both steps.
                    if (optJSONArray == null) {
                        optJSONArray = new JSONArray();
                        jSONObject.put("conds", optJSONArray);
                        int[] iArr = MainActivity.navGroupLabels;
                        MainActivity.putLogicGroups(jSONObject, false);
                    }
                    // Conditions are appended, so they keep the order in which they were added.
                    optJSONArray.put(cond);
                    ((Function0) this.$key).invoke();
                    return Unit.INSTANCE;
                }
                case 1: {
                    int i = ((Number) t).intValue();
                    String value = ((String[]) this.$values)[i];
                    JSONObject jSONObject2 = (JSONObject) this.$settings;
                    String str = (String) this.this$0;
                    // Overwrites any earlier value under that key.
                    jSONObject2.put(str, value);
                    ((Function0) this.$key).invoke();
                    return Unit.INSTANCE;
                }
                default: {
                    int i2 = ((Number) t).intValue();
                    String[] strArr = ReaderSettings.GRANULARITY_NAMES;
                    ReaderSettings readerSettings = (ReaderSettings) this.this$0;
                    String str2 = (String) this.$settings;
                    JSONObject profile = ReaderSettings.loadProfile(str2);
                    JSONObject optJSONObject = profile.optJSONObject("settings");
                    if (optJSONObject == null) {
                        // A profile without settings gets a fresh object, which the put below
                        // attaches.
                        optJSONObject = new JSONObject();
                    }
                    String str3 = (String) this.$key;
                    // Index 0 clears the setting; index n stores the list's entry n-1, e.g. pick 2
                    // stores the second entry, so the dialog's first row stands for the default.
                    if (i2 == 0) {
                        optJSONObject.remove(str3);
                    } else {
                        optJSONObject.put(str3, ((List) this.$values).get(i2 - 1));
                    }
                    profile.put("settings", optJSONObject);
                    // The whole profile is saved back under the same name it was loaded from.
                    ReaderSettings.saveProfile(readerSettings, str2, profile);
                    readerSettings.activity.renderTopScreen();
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared$) {
            // Rethrows JSONException or any other throwable unchanged and unchecked.
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
