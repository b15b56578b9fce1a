/*
 * Turns one sound check result code into a line of text in the shared problems list and then moves
 * the check on. A non-zero code adds prefix, a sentence separator and the reason text; zero adds
 * nothing. Either way, after 900 ms the same index, anchor, service, SoundBank and list go to
 * SoundCheckStepTask, which calls announceReportStep with index + 1.
 */
package app.actions;

import android.util.Log;
import android.view.View;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.SoundBank;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

// Records a failed sound check result and schedules the next check step.
public final class DiagnosticCodeCallback extends Lambda implements Function1 {

    public final ArrayList items;
    public final String prefix;
    public final MainActivity activity;
    public final int index;
    public final View anchor;
    public final ReaderService service;
    public final SoundBank host;

    public DiagnosticCodeCallback(int index, View anchor, ReaderService service, MainActivity activity, SoundBank host, String prefix, ArrayList items) {
        super(1);
        this.items = items;
        this.prefix = prefix;
        this.activity = activity;
        this.index = index;
        this.anchor = anchor;
        this.service = service;
        this.host = host;
    }

    @Override
    public final Object invoke(Object value) {
        // The argument must be a Number; anything else throws ClassCastException.
        int code = ((Number) value).intValue();
        final MainActivity this$0 = activity;
        if (code != 0) {
            String reason;
            Object[] emptyArrayOfType2;
            emptyArrayOfType2 = new Object[0];
            int[] navGroupLabels = MainActivity.navGroupLabels;
            String title2 = this$0.str(R.string.sep_sentence, emptyArrayOfType2);
            int resId;
            // Codes 1 to 6 pick a fixed reason; any other non-zero code, negative or above 6,
            // falls to dg_no_pool. Example: code 2 gives prefix + separator + the dg_vol0 text.
            switch (code) {
                case 0:
                    resId = R.string.dg_ok;
                    break;
                case 1:
                    resId = R.string.dg_silent;
                    break;
                case 2:
                    resId = R.string.dg_vol0;
                    break;
                case 3:
                    resId = R.string.dg_not_loaded;
                    break;
                case 4:
                    resId = R.string.dg_load_failed;
                    break;
                case 5:
                    resId = R.string.dg_load_failed_tone;
                    break;
                case 6:
                    resId = R.string.dg_play_failed;
                    break;
                default:
                    resId = R.string.dg_no_pool;
                    break;
            }
            reason = this$0.str(resId);
            String line = prefix + title2 + reason;
            // items is the same list later handed on as problems, so lines build up across steps.
            items.add(line);
            // index must be a valid position in SoundBank.EVENT_NAMES, or this throws.
            Log.w("FSR.Diag", SoundBank.EVENT_NAMES[index] + ": code " + code);
        }

        // Runs for code 0 too, so a passing check still advances.
        this$0.mainHandler.postDelayed(new SoundCheckStepTask(index, anchor, service, this$0, host, items), 900L);
        return Unit.INSTANCE;
    }
}
