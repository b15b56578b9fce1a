/*
 * Opens a choice dialog for one preference that can override a general setting. Its rows are a
 * general entry followed by options, the stored value under key is preselected, and SettingAction
 * in mode 2 receives the pick along with prefKey, key and values.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.List;

import org.json.JSONObject;

public final class ShowPickerTask extends Lambda implements Function0 {
    public final JSONObject current;
    public final String key;
    public final List options;
    public final String prefKey;
    public final ReaderSettings settings;
    public final String title;
    /**
     * values must line up with options for the preselected row to match the stored value.
     */
    public final List values;

    public ShowPickerTask(ReaderSettings readerSettings, List options, JSONObject current, String key, List values, String title, String prefKey) {
        super(0);
        this.settings = readerSettings;
        this.options = options;
        this.current = current;
        this.key = key;
        this.values = values;
        this.title = title;
        this.prefKey = prefKey;
    }

    @Override
    public final Object invoke() {
        ReaderSettings readerSettings = this.settings;
        List choices = CollectionsKt.plus(CollectionsKt.listOf(readerSettings.getText(R.string.pf_general, new Object[0])), this.options);
        JSONObject current = this.current;
        String key = this.key;
        // Index 0 is the general entry, so stored values are shifted by one.
        int selected = current.has(key) ? this.values.indexOf(current.optString(key)) + 1 : 0;
        readerSettings.activity.getUiBuilder().showChoiceDialog(this.title, choices, selected, new SettingAction(readerSettings, this.prefKey, key, this.values, 2));
        return Unit.INSTANCE;
    }
}
