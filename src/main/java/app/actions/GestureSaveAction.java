/*
 * Receives a chosen action object and stores it as the only entry of a new array under $action in
 * $gestures. It then writes $gestures back into $root as "gestures", saves $root as profile $rule
 * through ReaderSettings.saveProfile, and re-renders the top screen. Any earlier actions under
 * that gesture are replaced, not appended to.
 */
package app.actions;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GestureSaveAction extends Lambda implements Function1 {
    public final /* synthetic */ JSONObject $gestures;
    public final /* synthetic */ String $action;
    public final /* synthetic */ JSONObject $root;
    public final /* synthetic */ ReaderSettings this$0;
    public final /* synthetic */ String $rule;

    public GestureSaveAction(JSONObject jSONObject, String str, JSONObject jSONObject2, ReaderSettings readerSettings, String str2) {
        super(1);
        this.$gestures = jSONObject;
        this.$action = str;
        this.$root = jSONObject2;
        this.this$0 = readerSettings;
        this.$rule = str2;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object t) {
        try {
            JSONObject act = (JSONObject) t;
            // A fresh one-element array means the gesture keeps just this action.
            JSONArray put = new JSONArray().put(act);
            JSONObject jSONObject = this.$gestures;
            jSONObject.put(this.$action, put);
            JSONObject jSONObject2 = this.$root;
            // Put back into $root before saving so the profile written at the next step includes
            // the updated map.
            jSONObject2.put("gestures", jSONObject);
            ReaderSettings readerSettings = this.this$0;
            ReaderSettings.saveProfile(readerSettings, this.$rule, jSONObject2);
            readerSettings.activity.renderTopScreen();
            return Unit.INSTANCE;
        } catch (Throwable undeclared$) {
            // Rethrows JSONException and any other throwable unchanged, without declaring it.
            throw rethrow$(undeclared$);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
