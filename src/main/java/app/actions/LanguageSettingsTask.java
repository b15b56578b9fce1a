/*
 * Builds and opens one of three single-choice setting dialogs, picked by mode. Each case turns
 * string resource ids into labels, shows them with the current selection through
 * UiBuilder.showChoiceDialog, and hands the pick to a SettingSelectListener of the matching mode.
 * That listener stores options[position] under "ocr_lang", "speech_lang" or "key_echo". Labels and
 * options are matched by index, so options must line up with ids.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class LanguageSettingsTask extends Lambda implements Function0 {
    /**
     * 0 selects the OCR-language dialog and 1 the speech-language dialog. Any other value selects
     * the key-echo dialog, which pairs with SettingSelectListener mode 2.
     */
    public final int mode;
    public final MainActivity activity;
    public final int[] ids;
    /**
     * Index of the row shown as checked when the dialog opens; it is passed unchanged to
     * showChoiceDialog.
     */
    public final int selected;
    public final String[] options;

    public LanguageSettingsTask(MainActivity activity, int[] ids, int selected, String[] options, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
        this.ids = ids;
        this.selected = selected;
        this.options = options;
    }

    @Override
    public Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                UiBuilder uiBuilder = activity.getUiBuilder();
                String title = activity.str(R.string.ocr_lang);
                int[] ids = this.ids;
                // The list is sized for all ids even though fewer may be added. ids must hold at
                // least three entries here or the loop throws.
                ArrayList labels = new ArrayList<>(ids.length);
                // Only the first three entries are offered here.
                for (int i = 0; i < 3; i++) {
                    labels.add(activity.str(ids[i]));
                }

                SettingSelectListener listener = new SettingSelectListener(this.options, activity, 0);
                uiBuilder.showChoiceDialog(title, labels, this.selected, listener);
                return Unit.INSTANCE;
            }
            case 1: {
                MainActivity activity = this.activity;
                UiBuilder uiBuilder = activity.getUiBuilder();
                String title = activity.str(R.string.rd_language);
                int[] ids = this.ids;
                ArrayList labels = new ArrayList<>(ids.length);
                // This case offers every id, so a speech-language choice can be any index of
                // options.
                for (int id : ids) {
                    labels.add(activity.str(id));
                }

                SettingSelectListener listener = new SettingSelectListener(this.options, activity, 1);
                uiBuilder.showChoiceDialog(title, labels, this.selected, listener);
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                UiBuilder uiBuilder = activity.getUiBuilder();
                String title = activity.str(R.string.rd_kb_echo);
                int[] ids = this.ids;
                ArrayList labels = new ArrayList<>(ids.length);
                // Only the first four entries are offered here.
                for (int i = 0; i < 4; i++) {
                    labels.add(activity.str(ids[i]));
                }

                SettingSelectListener listener = new SettingSelectListener(this.options, activity, 2);
                uiBuilder.showChoiceDialog(title, labels, this.selected, listener);
                return Unit.INSTANCE;
            }
        }
    }
}
