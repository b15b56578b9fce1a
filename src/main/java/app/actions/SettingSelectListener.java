/*
 * Receives the index picked in a LanguageSettingsTask dialog and stores options[index] in Core
 * under the key chosen by mode, then redraws the top screen. The options array must line up with
 * the labels shown in that dialog. A position outside it throws.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SettingSelectListener extends Lambda implements Function1 {
    public final int mode;
    public final String[] options;
    public final MainActivity activity;

    public SettingSelectListener(String[] options, MainActivity activity, int mode) {
        super(1);
        this.mode = mode;
        this.options = options;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object index) {
        switch (this.mode) {
            case 0: {
                int position = ((Number) index).intValue();
                Core.INSTANCE.set("ocr_lang", this.options[position]);
                this.activity.renderTopScreen();
                return Unit.INSTANCE;
            }
            case 1: {
                int position = ((Number) index).intValue();
                // Only the speech-language change flushes service output before the redraw; the
                // other two keys just redraw.
                Core.INSTANCE.set("speech_lang", this.options[position]);
                MainActivity activity = this.activity;
                MainActivity.flushServiceOutput(activity);
                activity.renderTopScreen();
                return Unit.INSTANCE;
            }
            default: {
                int position = ((Number) index).intValue();
                Core.INSTANCE.set("key_echo", this.options[position]);
                this.activity.renderTopScreen();
                return Unit.INSTANCE;
            }
        }
    }
}
