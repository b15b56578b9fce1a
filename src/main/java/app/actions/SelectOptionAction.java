/*
 * Stores a picked option in Core: the index from a choice dialog selects $values[index]. It is
 * written to "punctuation" when $type is 0 and to "numbers" otherwise, then the top screen is
 * re-rendered. An index outside $values throws ArrayIndexOutOfBoundsException.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class SelectOptionAction extends Lambda implements Function1 {
    public final /* synthetic */ int $type;
    public final /* synthetic */ String[] $values;
    public final /* synthetic */ ReaderSettings this$0;

    public SelectOptionAction(String[] strArr, ReaderSettings readerSettings, int i) {
        super(1);
        this.$type = i;
        this.$values = strArr;
        this.this$0 = readerSettings;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object t) {
        switch (this.$type) {
            case 0:
                // The dialog passes the index as a boxed Number.
                int i = ((Number) t).intValue();
                Core.INSTANCE.set("punctuation", this.$values[i]);
                // Re-rendering after the set makes the top screen show the new value.
                this.this$0.activity.renderTopScreen();
                return Unit.INSTANCE;
            default:
                int i2 = ((Number) t).intValue();
                Core.INSTANCE.set("numbers", this.$values[i2]);
                this.this$0.activity.renderTopScreen();
                return Unit.INSTANCE;
        }
    }
}
