/*
 * Opens a single-choice dialog for one of two speech settings, chosen by $type. Mode 0 is titled
 * punctuation and lists four labels; any other value is titled numbers and lists three. Labels
 * come from $labelIds resolved with getText, and $check is passed as the preselected index. The
 * picked index goes to SelectOptionAction with the matching mode, which stores $values at that
 * index.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;

public final class OptionListAction extends Lambda implements Function0 {
    public final /* synthetic */ int $type;
    public final /* synthetic */ ReaderSettings this$0;
    public final /* synthetic */ int[] $labelIds;
    public final /* synthetic */ int $check;
    public final /* synthetic */ String[] $values;

    public OptionListAction(ReaderSettings readerSettings, int[] iArr, int i, String[] strArr, int i2) {
        super(0);
        this.$type = i2;
        this.this$0 = readerSettings;
        this.$labelIds = iArr;
        this.$check = i;
        this.$values = strArr;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$type) {
            case 0:
                ReaderSettings readerSettings = this.this$0;
                UiBuilder uiBuilder = readerSettings.activity.getUiBuilder();
                String text = readerSettings.getText(R.string.pr_punct);
                int[] iArr = this.$labelIds;
                ArrayList items = new ArrayList(iArr.length);
                // Exactly the first four ids are read, so $labelIds must hold at least four, and
                // list positions 0 to 3 line up with $values indices.
                for (int i = 0; i < 4; i++) {
                    items.add(readerSettings.getText(iArr[i]));
                }
                // Mode 0 of SelectOptionAction writes the pick to the "punctuation" setting.
                SelectOptionAction selectOptionAction = new SelectOptionAction(this.$values, readerSettings, 0);
                uiBuilder.showChoiceDialog(text, items, this.$check, selectOptionAction);
                return Unit.INSTANCE;
            default:
                ReaderSettings readerSettings2 = this.this$0;
                UiBuilder uiBuilder2 = readerSettings2.activity.getUiBuilder();
                String text2 = readerSettings2.getText(R.string.pr_numbers);
                int[] iArr2 = this.$labelIds;
                ArrayList items2 = new ArrayList(iArr2.length);
                // Only three ids are read here, so the numbers labels need at least three entries.
                for (int i2 = 0; i2 < 3; i2++) {
                    items2.add(readerSettings2.getText(iArr2[i2]));
                }
                // Mode 1 writes the pick to the "numbers" setting.
                SelectOptionAction selectOptionAction2 = new SelectOptionAction(this.$values, readerSettings2, 1);
                uiBuilder2.showChoiceDialog(text2, items2, this.$check, selectOptionAction2);
                return Unit.INSTANCE;
        }
    }
}
