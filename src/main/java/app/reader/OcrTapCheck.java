/*
 * Single-argument callback with two unrelated jobs, chosen by the $arity each constructor fixes.
 * With 0 it takes the Boolean result of a picture check after an injected tap. It then either
 * remembers and saves the tap style for the package, or hands touch back to the user for four
 * seconds. With 1 it takes chosen text and opens an input dialog that edits a JSON action. The
 * target, payload and extra fields hold different types in each mode and are cast on use.
 */
package app.reader;

import android.content.SharedPreferences;

import app.actions.ActionEditTask;
import app.actions.ReaderSettings;
import app.actions.UiBuilder;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OcrTapCheck extends Lambda implements Function1 {
    public final int $arity;
    public final Object payload;
    public final Object extra;
    public final int requestId;
    public final Object target;

    public OcrTapCheck(ReaderService readerService, int n, TapStyle style, String str, List list, float f, float f2, int n2, long l) {
        super(1);
        this.$arity = 0;
        this.target = readerService;
        this.requestId = n;
        this.payload = style;
        this.extra = str;
    }

    public OcrTapCheck(ReaderSettings readerSettings, JSONObject jSONObject, int n, JSONArray jSONArray) {
        super(1);
        this.$arity = 1;
        this.target = readerSettings;
        this.payload = jSONObject;
        this.requestId = n;
        this.extra = jSONArray;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.$arity) {
            case 0:
                Boolean picked = (Boolean) obj;
                // requestId is the generation when the tap was injected. If ocrTapCounter has
                // moved on, a newer tap owns the outcome, so this result is dropped without
                // logging.
                if (this.requestId == ((ReaderService) this.target).ocrTapCounter.generation) {
                    // There are three outcomes: true means the picture changed, false means it did
                    // not, and null means there was no picture to compare.
                    if (Intrinsics.areEqual(picked, true)) {
                        ((ReaderService) this.target).injectedTapMs = 0L;
                        ((ReaderService) this.target).endEarlyItemArea("injected tap worked");
                        DiagnosticLog.logLine("ocr tap style " + ((TapStyle) this.payload).gestureName + ": picture changed -> remembered for " + ((String) this.extra));
                        ((StyleStore) ((ReaderService) this.target).tapStyleStore.getValue()).styles.put((String) this.extra, (TapStyle) this.payload);
                        ReaderService.rememberPassThrough((ReaderService) this.target, (String) this.extra, false);
                        // Persist all remembered styles as one ';'-separated string
                        try {
                            SharedPreferences.Editor editor = ((ReaderService) this.target).getSharedPreferences("fsr_tap100", 0).edit();
                            Set entrySet = ((StyleStore) ((ReaderService) this.target).tapStyleStore.getValue()).styles.entrySet();
                            Intrinsics.checkNotNullExpressionValue(entrySet, "<get-entries>(...)");
                            // The whole map is rewritten each time under the key "styles", joined
                            // with the ';' that StyleStore.parseStyles splits on. A limit of -1
                            // means no truncation, so "..." never appears. Any failure is
                            // swallowed, which leaves the in-memory map updated but the saved copy
                            // stale.
                            editor.putString("styles", CollectionsKt.joinToString(entrySet, ";", "", "", -1, "...", CommandMapper.ENTRY_FORMAT)).apply();
                        } catch (Throwable th) {
                        }
                    } else if (Intrinsics.areEqual(picked, false)) {
                        DiagnosticLog.logLine("ocr tap style " + ((TapStyle) this.payload).gestureName + ": picture unchanged -> direct touch");
                        ((ReaderService) this.target).beginPassThrough("injected " + ((TapStyle) this.payload).gestureName + " did nothing", 4000L);
                    } else if (picked == null) {
                        DiagnosticLog.logLine("ocr tap style " + ((TapStyle) this.payload).gestureName + ": no picture to compare");
                        ((ReaderService) this.target).beginPassThrough("no picture check", 4000L);
                    }
                }
                return Unit.INSTANCE;
            default:
                String task = (String) obj;
                Intrinsics.checkNotNullParameter(task, "from");
                // The dialog opens only when StringsKt.isBlank rejects the chosen text. Otherwise nothing
                // happens.
                if (!StringsKt.isBlank(task)) {
                    UiBuilder ui = ((ReaderSettings) this.target).activity.ui();
                    ReaderSettings readerSettings = (ReaderSettings) this.target;
                    String string = readerSettings.getText(R.string.pr_to);
                    JSONObject payload = (JSONObject) this.payload;
                    String optString = payload.optString("to");
                    Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                    // The dialog is prefilled with the action's current "to" value. On confirm,
                    // ActionEditTask receives the same settings, JSON object, chosen text, index
                    // and array.
                    UiBuilder.showInputDialog$default(ui, string, optString, null, false, new ActionEditTask((ReaderSettings) this.target, (JSONObject) this.payload, task, this.requestId, (JSONArray) this.extra), 28);
                }
                return Unit.INSTANCE;
        }
    }
}
