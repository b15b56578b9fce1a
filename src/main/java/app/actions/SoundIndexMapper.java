package app.actions;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SoundIndexMapper extends Lambda implements Function1 {
    public final int index;
    public final List sources;
    public final boolean silent;

    public SoundIndexMapper(int i, List list, boolean z) {
        super(1);
        this.index = i;
        this.sources = list;
        this.silent = z;
    }

    // Maps a picker row to the sound id previewed for it: row 0 is the default, row 1 silent, tones start at row 2.
    @Override
    public final Object invoke(Object obj) {
        int choice = ((Number) obj).intValue();
        int size = this.sources.size();
        // Example with 97 tones: row 2 gives 100, row 98 gives 196, and rows past the tones give
        // -1. A silent-by-default event previews row 0 like row 1.
        return choice == 0 ? !this.silent ? Integer.valueOf(this.index + 100) : 999 : choice != 1 ? (choice < 2 || choice >= size + 2) ? -1 : Integer.valueOf(choice + 98) : 999;
    }
}
