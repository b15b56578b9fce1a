/*
 * Runs one of several deferred service jobs, selected by kind, when invoked as a Kotlin Function0,
 * and returns a per-kind value. FocusNav uses kind 0 as its spell entry, where the true result
 * counts as success. Kinds 1 and 2 call FocusNav.activateSelected, and kinds 4 and 5 call
 * dismissPractice. Kind 3 and the default read the "fsr_tap100" preferences.
 */
package app.reader;

import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * Deferred action picked by kind. a() runs it and returns its result: true for kind 0, a set for
 * 3, a StyleStore for any kind above 5, Unit.INSTANCE for the rest.
 */
public final class LazyAction extends Lambda implements Function0 {
    public final int kind;
    public final ReaderService service;

    public LazyAction(int kind, ReaderService readerService) {
        // Arity 0 matches the argument-less invoke.
        super(0);
        this.kind = kind;
        this.service = readerService;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Map map = CharacterSpeller.arabicLetterNames;
                CharacterSpeller.speakFocusedText(this.service);
                // Returning true lets FocusNav.activateSelected count the spell entry as
                // successful.
                return true;
            case 1:
                AccessibilityNodeInfo lastNode = FocusNav.lastNode;
                FocusNav.activateSelected(this.service);
                return Unit.INSTANCE;
            case 2:
                AccessibilityNodeInfo lastNode2 = FocusNav.lastNode;
                FocusNav.activateSelected(this.service);
                return Unit.INSTANCE;
            case 3:
                // Builds a set from the comma-separated "pass" preference. Entries rejected by
                // StringsKt.isBlank are skipped and duplicates collapse. Errors are swallowed, so the caller
                // always gets a set, possibly empty.
                HashSet hashSet = new HashSet();
                try {
                    SharedPreferences fsrPrefs = this.service.getSharedPreferences("fsr_tap100", 0);
                    // Mode 0 is MODE_PRIVATE. A missing key yields the empty default, which splits
                    // into one blank entry that the filter drops.
                    String string = fsrPrefs.getString("pass", "");
                    if (string != null) {
                        // Entries are not trimmed: "a, b,,a" gives "a", " b", "" and "a"; the
                        // blank one is dropped and the set holds "a" and " b".
                        Iterable parts = StringsKt.split(string, new char[]{','}, false, 0);
                        ArrayList arrayList = new ArrayList();
                        for (Object obj : parts) {
                            if (!StringsKt.isBlank((String) obj)) {
                                arrayList.add(obj);
                            }
                        }
                        hashSet.addAll(arrayList);
                    }
                } catch (Throwable unused) {
                }
                return hashSet;
            case 4:
                long[] jArr3 = ReaderService.tapDelaysMs;
                this.service.dismissPractice();
                return Unit.INSTANCE;
            case 5:
                long[] jArr4 = ReaderService.tapDelaysMs;
                this.service.dismissPractice();
                return Unit.INSTANCE;
            default:
                // The store is created before the try, so it is returned even when reading or
                // parsing throws. A null preference is parsed as empty text.
                StyleStore styleStore = new StyleStore();
                try {
                    SharedPreferences fsrPrefs2 = this.service.getSharedPreferences("fsr_tap100", 0);
                    String string2 = fsrPrefs2.getString("styles", "");
                    styleStore.parseStyles(string2 != null ? string2 : "");
                } catch (Throwable unused2) {
                }
                return styleStore;
        }
    }
}
