/*
 * Opens a single-choice dialog of sound names with the current value's row preselected. values is
 * parallel to items, and the chosen row goes to an OptionSelectListener of kind 2 together with
 * the values list.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.List;

public final class SoundChooserAction extends Lambda implements Function0 {
    public final MainActivity activity;
    public final List items;
    public final List values;
    public final String current;

    public SoundChooserAction(MainActivity mainActivity, ArrayList arrayList, ArrayList arrayList2, String str) {
        super(0);
        this.activity = mainActivity;
        this.items = arrayList;
        this.values = arrayList2;
        this.current = str;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        UiBuilder uiBuilder = mainActivity.getUiBuilder();
        String title = mainActivity.str(R.string.ch_sound_title);
        List list = this.items;
        String str = this.current;
        List list2 = this.values;
        // indexOf gives -1 when current is not among values. For example, with values [a, b, c],
        // "b" selects row 1, while "z" falls back to row 0.
        int selected = list2.indexOf(str);
        if (selected < 0) {
            selected = 0;
        }
        // The cast relies on the constructor, which only accepts an ArrayList for values.
        uiBuilder.showChoiceDialog(title, list, selected, new OptionSelectListener((ArrayList) list2, mainActivity, 2));
        return Unit.INSTANCE;
    }
}
