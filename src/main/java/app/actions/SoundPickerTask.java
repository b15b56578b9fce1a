/*
 * Opens one of two pickers, chosen by kind. Kind 0 offers practice timeouts from 1 to 30, with
 * position as the current value. Any other kind builds the sound list for the event at index
 * position and preselects the row that matches the event's stored source. The rows are default,
 * silent, one tone per event label, then file, volume and reset. A new FocusSpeechController, fed
 * through a MainActivityCallback and a SoundIndexMapper, goes to the list dialog, and the picked
 * row goes to SoundSourceSelector, which uses the same row layout.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.IntRange;
import app.reader.SoundBank;
import app.reader.MainActivityCallback;
import app.reader.ActionListener;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SoundPickerTask extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final int position;

    public SoundPickerTask(MainActivity mainActivity, int i, int i2) {
        super(0);
        this.kind = i2;
        this.activity = mainActivity;
        this.position = i;
    }

    @Override
    public final Object invoke() {
        Unit done = Unit.INSTANCE;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // The values run from 1 to 30, and the same list is passed to the listener so it
                // can map a row back to its value.
                List<Integer> timeouts = CollectionsKt.toList(new IntRange(1, 30));
                UiBuilder uiBuilder = mainActivity.getUiBuilder();
                String title = mainActivity.str(R.string.practice_timeout);
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(timeouts, 10));
                Iterator it = timeouts.iterator();
                while (it.hasNext()) {
                    arrayList.add(mainActivity.str(R.string.practice_timeout_n, Integer.valueOf(((Number) it.next()).intValue())));
                }
                // The list starts at 1, so a stored timeout of 5 sits at row 4. A position outside
                // 1 to 30 gives a row outside the list.
                uiBuilder.showChoiceDialog(title, arrayList, this.position - 1, new OptionSelectListener(timeouts, mainActivity, 1));
                return done;
            default:
                int[] labels = MainActivity.navGroupLabels;
                int i = this.position;
                String label = mainActivity.str(SoundBank.EVENT_LABELS[i]);
                String[] eventNames = SoundBank.EVENT_NAMES;
                // There are 97 tones, numbered 0 to 96, each labelled with the event label of the
                // same index. Tone rows are therefore 2 to 98, the file row is 99, the volume row
                // is 100 and the reset row is 101.
                List<Integer> tones = CollectionsKt.toList(new IntRange(0, 96));
                // Volume defaults to 100 when nothing is stored, and the value is shown in the
                // volume row's label.
                int volume = Core.INSTANCE.int_("ec_vol_" + eventNames[i], 100);
                List fixedOptions = CollectionsKt.listOf(new String[]{mainActivity.str(R.string.snd_src_default), mainActivity.str(R.string.snd_src_silent)});
                List toneOptions = new ArrayList(CollectionsKt.collectionSizeOrDefault(tones, 10));
                Iterator it2 = tones.iterator();
                while (it2.hasNext()) {
                    toneOptions.add(mainActivity.str(R.string.snd_src_tone, mainActivity.str(SoundBank.EVENT_LABELS[((Number) it2.next()).intValue()])));
                }
                List options = CollectionsKt.plus(fixedOptions, toneOptions);
                List extraOptions = CollectionsKt.listOf(new String[]{mainActivity.str(R.string.snd_pick_file), mainActivity.str(R.string.snd_volume, Integer.valueOf(volume)), mainActivity.str(R.string.snd_reset)});
                Core core = Core.INSTANCE;
                String source = core.get("ec_src_" + eventNames[i]);
                // Row currently selected: 0 default, 1 silent, tones from 2, then the file row; -1 for none.
                int size = 0;
                // Examples: an empty source keeps row 0, "silent" gives row 1 and "tone:5" gives
                // row 7. "tone:97", "tone:-3" and "tone:x" give -1, and "file" gives row 99.
                if (source.length() != 0) {
                    if (source.equals("silent")) {
                        size = 1;
                    } else if (StringsKt.startsWith(source, "tone:", false)) {
                        Integer toneIndex = StringsKt.toIntOrNull(StringsKt.removePrefix(source, "tone:"));
                        int tone = toneIndex != null ? toneIndex.intValue() : -1;
                        size = tone < 0 ? -1 : tone < tones.size() ? tone + 2 : -1;
                    } else if (source.equals("file")) {
                        size = tones.size() + 2;
                    } else {
                        size = -1;
                    }
                }
                // When Core is ready and the event is silent by default, the mapper previews the
                // default row as it previews the silent row.
                boolean z = core.getReady() && Core.silentByDefault(i);
                SoundIndexMapper soundIndexMapper = new SoundIndexMapper(i, tones, z);
                MainActivityCallback previewPlayer = new MainActivityCallback(mainActivity, soundIndexMapper);
                // The two-argument constructor gives this controller zero delay, so previews start
                // at once.
                FocusSpeechController focusSpeechController = new FocusSpeechController(previewPlayer, new ActivityHandler(mainActivity.mainHandler));
                ((FocusSpeechController) mainActivity.overlayLazy.getValue()).cancel();
                // The activity's shared controller is cancelled before the dialog opens. This
                // dedicated controller goes to both the row listener and the cancel action.
                mainActivity.getUiBuilder().showListDialog(label, (ArrayList) CollectionsKt.plus(options, extraOptions), size, new ActionListener(focusSpeechController, soundIndexMapper), new CancelSpeechAction(focusSpeechController, 1), new SoundSourceSelector(i, mainActivity, tones, label, volume));
                return done;
        }
    }
}
