/*
 * Wraps one of three deferred actions in a no-argument Kotlin function, so a caller can keep it
 * and run it later. The two picker modes take the dialog helper from the settings' activity, show
 * a list with position preselected and pass the chosen row to ImportExportHandler or
 * NotifAppSetter, which apply it. The third mode reuses the same fields for an unrelated regex
 * search.
 */
package app.actions;

import com.bralavan.screenreader.lite.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Regex;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mode 0 opens the general notification picker. Mode 1 opens the per-app picker for the package in
 * arg. Any other mode runs the holder's Pattern on arg from position, returning a MatchResult
 * or null when nothing is found.
 */
public final class NotifModePickerTask extends Lambda implements Function0 {
    /**
     * arg is a List of labels in mode 0, a package name in mode 1 and the text to search
     * otherwise; a wrong type throws ClassCastException.
     */
    public final Object arg;

    public final int position;

    public final int mode;

    public final Object owner;

    public NotifModePickerTask(Object owner, Object arg, int position, int mode) {
        super(0);
        this.mode = mode;
        this.owner = owner;
        this.arg = arg;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                ReaderSettings settings = (ReaderSettings) this.owner;
                UiBuilder uiBuilder = settings.activity.getUiBuilder();
                String title = settings.getText(R.string.nt_general);
                ImportExportHandler clickListener = new ImportExportHandler(settings, 4);
                uiBuilder.showChoiceDialog(title, (List) this.arg, this.position, clickListener);
                return Unit.INSTANCE;
            }
            case 1: {
                ReaderSettings settings = (ReaderSettings) this.owner;
                UiBuilder uiBuilder = settings.activity.getUiBuilder();
                String pkg = (String) this.arg;
                Intrinsics.checkNotNullParameter(pkg, "$pkg");
                String title = settings.activity.appLabel(pkg);
                // One extra row follows the mode names, so its index equals the number of modes;
                // NotifAppSetter in mode 0 treats index 4 as removing the app's override.
                List groupSet = CollectionsKt.plus(settings.notifyModeNames(), settings.getText(R.string.nt_same));
                NotifAppSetter clickListener = new NotifAppSetter(settings, pkg, 0);
                uiBuilder.showChoiceDialog(title, groupSet, this.position, clickListener);
                return Unit.INSTANCE;
            }
            default: {
                Regex holder = (Regex) this.owner;
                holder.getClass();
                CharSequence input = (CharSequence) this.arg;
                Intrinsics.checkNotNullParameter(input, "input");
                // position is a character index into input; Regex.find throws
                // IndexOutOfBoundsException when it is negative or greater than the input length.
                return holder.find(input, this.position);
            }
        }
    }
}
