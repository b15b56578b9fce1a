/*
 * Passes the text typed into a dialog to a Kotlin callback when a dialog button is clicked,
 * without looking at which button it was. Kinds 0 and 1 treat source as a single EditText and give
 * the callback its text as a String. Any other kind treats source as a list of EditTexts and gives
 * the callback a list of their texts.
 */
package app.reader;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class TextConfirmListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final Function1 callback;
    public final Object source;

    public TextConfirmListener(Function1 callback, Object source, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.source = source;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                Function1 $ok = this.callback;
                android.widget.EditText $e = (android.widget.EditText) this.source;
                Intrinsics.checkNotNullParameter($ok, "$ok");
                Intrinsics.checkNotNullParameter($e, "$e");
                $ok.invoke($e.getText().toString());
                return;
            case 1:
                Function1 $ok2 = this.callback;
                android.widget.EditText $e2 = (android.widget.EditText) this.source;
                Intrinsics.checkNotNullParameter($ok2, "$ok");
                Intrinsics.checkNotNullParameter($e2, "$e");
                $ok2.invoke($e2.getText().toString());
                return;
            default:
                Function1 $ok3 = this.callback;
                java.util.List $edits = (java.util.List) this.source;
                Intrinsics.checkNotNullParameter($ok3, "$ok");
                Intrinsics.checkNotNullParameter($edits, "$edits");
                List<android.widget.EditText> edits = $edits;
                // Sized to the list's length, and filled in the list's order, so the first field's
                // text is element 0. An empty list produces an empty result.
                java.util.ArrayList out = new java.util.ArrayList(CollectionsKt.collectionSizeOrDefault($edits, 10));
                for (android.widget.EditText element : edits) {
                    out.add(element.getText().toString());
                }
                $ok3.invoke(out);
                return;
        }
    }
}
