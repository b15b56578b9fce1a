/*
 * Passes a text result on to $then. Mode 0 forwards it as is; other modes first remove every
 * space, e.g. "22:00 - 06:00" becomes "22:00-06:00". RuleEditAction uses mode 0 for gesture-file
 * loading and mode 1 for time ranges.
 */
package app.actions;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

public final class TextAction extends Lambda implements Function1 {
    public final /* synthetic */ int $type;
    public final /* synthetic */ Function1 $then;

    public TextAction(SettingAction then, int i) {
        super(1);
        this.$type = i;
        this.$then = then;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object t) {
        switch (this.$type) {
            case 0: {
                String it = (String) t;
                this.$then.invoke(it);
                return Unit.INSTANCE;
            }
            default: {
                String v = (String) t;
                // Only the literal space character is removed; tabs and other whitespace stay.
                this.$then.invoke(StringsKt.replace(v, " ", "", false));
                return Unit.INSTANCE;
            }
        }
    }
}
