package app.actions;

import functions.EarconListener;
import lang.Unit;
import runtime.LambdaBase;

import text.Strings;

/**
 * Passes text to $then. Type 0 passes it unchanged, and other types strip spaces first.
 */
public final class TextAction extends LambdaBase implements EarconListener {
    public final /* synthetic */ int $type;
    public final /* synthetic */ EarconListener $then;

    public TextAction(SettingAction then, int i) {
        super(1);
        this.$type = i;
        this.$then = then;
    }

    @Override // functions.EarconListener
    public final Object invoke(Object t) {
        switch (this.$type) {
            case 0: {
                String it = (String) t;
                this.$then.invoke(it);
                return Unit.INSTANCE;
            }
            default: {
                String v = (String) t;
                // Example: "22:00 - 06:00" becomes "22:00-06:00".
                this.$then.invoke(Strings.replace(v, " ", ""));
                return Unit.INSTANCE;
            }
        }
    }
}
