/*
 * Runs one action on a user voice pack, chosen by kind: 0 deletes the pack, 1 opens its screen,
 * and any other kind hands the pack to confirmDeletePack. Deleting removes the pack's directory
 * and clears the sound_pack setting if it named this pack. It then resets the service caches,
 * shows a toast, and pops the pack's screen before redrawing.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import app.reader.VoicePack;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

public final class PackAction extends Lambda implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final VoicePack pack;

    public PackAction(MainActivity mainActivity, VoicePack voicePack, int i) {
        super(0);
        this.kind = i;
        this.activity = mainActivity;
        this.pack = voicePack;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.getApplicationContext();
                VoicePack voicePack = this.pack;
                Intrinsics.checkNotNullParameter(voicePack, "p");
                FilesKt.deleteRecursively(voicePack.directory);
                Core core = Core.INSTANCE;
                String current = core.get("sound_pack");
                String str = voicePack.id;
                Intrinsics.checkNotNullParameter(str, "id");
                // For a pack with id p1 the setting is cleared only when it reads user:p1; a
                // different selected pack is left alone.
                if (Intrinsics.areEqual(current, "user:".concat(str))) {
                    core.set("sound_pack", "");
                }
                mainActivity.resetServiceCaches();
                mainActivity.toast(mainActivity.str(R.string.up_deleted, voicePack.packName));
                ArrayList arrayList = mainActivity.screenStack;
                // The pack's own screen is popped only when it is on top, and before
                // renderTopScreen, so the redraw shows the screen beneath it rather than the
                // deleted pack.
                if (Intrinsics.areEqual(CollectionsKt.lastOrNull(arrayList), "upack:".concat(str))) {
                    arrayList.remove(arrayList.size() - 1);
                }
                mainActivity.renderTopScreen();
                return Unit.INSTANCE;
            case 1:
                // The screen id uses the same upack: prefix that deletion checks for.
                this.activity.pushScreen("upack:" + this.pack.id);
                return Unit.INSTANCE;
            default:
                this.activity.confirmDeletePack(this.pack);
                return Unit.INSTANCE;
        }
    }
}
