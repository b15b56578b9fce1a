/*
 * Runs one of two dialogs, chosen by index, with the three Object fields cast per branch. For
 * index 0, p is a MainActivity, pck a VoicePack and f a sound File: it lists 97 event labels,
 * pre-checks each event the pack's map assigns to that file name, dismisses the overlay host, and
 * shows a multi-choice dialog whose OK button hands the ticks to PropertiesSaveListener. For other
 * indices, p is ReaderSettings and pck and f are strings: it shows a three-option choice dialog
 * whose pick goes to ActionLambda.
 */
package app.actions;

import android.app.AlertDialog;

import app.reader.ActionLambda;
import app.reader.SoundBank;
import app.reader.VoicePack;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Properties;

public final class DialogAction extends Lambda implements Function0 {
	public DialogAction(Object p, Object pck, Object f, int index) {
		super(0);
		this.index = index;
		this.p = p;
		this.pck = pck;
		this.f = f;
	}

	public final int index;
	public final Object p;
	public final Object pck;
	public final Object f;

	@Override
	public final Object invoke() {
		switch (index) {
			case 0: {
				final String f = ((File) this.f).getName();
				final MainActivity activity = (MainActivity) this.p;
				final int[] labels = SoundBank.EVENT_LABELS;
				final ArrayList<String> list = new ArrayList<>(97);
				// EVENT_LABELS and EVENT_NAMES must each hold at least 97 entries, or this loop and
				// the next one throw.
				for (int i = 0; i < 97; i++) {
					list.add(activity.str(labels[i]));
				}
				final String[] items = list.toArray(new String[0]);
				final VoicePack voicePack = (VoicePack) this.pck;
				final Properties props = voicePack.loadMap();
				final boolean[] checked = new boolean[97];
				for (int i = 0; i < 97; i++) {
					// The match is exact against the full file name, including .wav; the suffix is
					// removed only for the dialog title.
					checked[i] = Objects.equals(props.getProperty(SoundBank.EVENT_NAMES[i]), f);
				}
				activity.getOverlayHost().cancel();
				// The same checked array object is given to both the change listener and the save
				// listener, so both see one shared state.
				new AlertDialog.Builder(activity).setTitle(activity.str(R.string.up_assign, StringsKt.removeSuffix(f, ".wav"))).setMultiChoiceItems((CharSequence[]) items, checked, new CheckedChangeListener(checked, 0)).setPositiveButton(android.R.string.ok, new PropertiesSaveListener(voicePack, checked, f, activity)).setNegativeButton(android.R.string.cancel, null).show();
				return Unit.INSTANCE;
			}
			default: {
				final ReaderSettings settings = (ReaderSettings) this.p;
				// pck supplies both the dialog title key and an ActionLambda argument, and f is
				// passed through to ActionLambda unchanged.
				settings.activity.getUiBuilder().showChoiceDialog(settings.activity.titleFor((String) this.pck), CollectionsKt.listOf(new String[] {settings.getText(R.string.pf_general), settings.getText(R.string.pf_g_nothing), settings.getText(R.string.pf_g_pick)}), -1, new ActionLambda(settings, (String) this.f, (String) this.pck, 5));
				return Unit.INSTANCE;
			}
		}
	}
}
