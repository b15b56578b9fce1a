package app.actions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.bralavan.screenreader.ui.MainActivity;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.jvm.functions.Function1;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One listener class serves two uses, chosen by mode. Mode 0 needs payload to be the item list and
 * target the activity. Any other mode needs a Ref.ObjectRef payload and a Function1 target.
 * The casts fail if these do not match.
 */
public final class RowClickListener implements AdapterView.OnItemClickListener {

    public final int mode;
    public final Serializable payload;
    public final Object target;

    public RowClickListener(Serializable payload, Object context, int mode) {
        this.mode = mode;
        this.payload = payload;
        this.target = context;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        Object context = target;
        Serializable payload = this.payload;
        switch (mode) {
            case 0:
                // Picks an audio item from the import list.
                int[] navGroupLabels = MainActivity.navGroupLabels;
                ArrayList items = (ArrayList) payload;
                Intrinsics.checkNotNullParameter(items, "$items");
                MainActivity this$0 = (MainActivity) context;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // getOrNull gives null for a position outside the list, so such a click does
                // nothing.
                AudioItem item = (AudioItem) CollectionsKt.getOrNull(items, position);
                if (item != null) {
                    this$0.getOverlayHost().cancel();
                    this$0.importSoundFile(item);
                }
                break;
            default:
                // Closes the dialog and reports the chosen position.
                Ref.ObjectRef dlg = (Ref.ObjectRef) payload;
                Intrinsics.checkNotNullParameter(dlg, "$dlg");
                Function1 pick = (Function1) context;
                Intrinsics.checkNotNullParameter(pick, "$pick");
                // The holder's value may be null. The position is still reported to pick in that
                // case.
                Dialog dialog = (AlertDialog) dlg.element;
                if (dialog != null) {
                    dialog.dismiss();
                }
                pick.invoke(position);
                break;
        }
    }
}
