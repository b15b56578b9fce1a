package app.reader;

import java.util.List;

/**
 * The kind decides what source holds. For 0 and 1 it is an EditText and the callback gets its
 * text. For any other kind it is a List of EditTexts and the callback gets a list of their texts.
 */
public final class TextConfirmListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final functions.EarconListener callback;
    public final Object source;

    public TextConfirmListener(functions.EarconListener callback, Object source, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.source = source;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                functions.EarconListener $ok = this.callback;
                android.widget.EditText $e = (android.widget.EditText) this.source;
                runtime.Checks.checkParam($ok, "$ok");
                runtime.Checks.checkParam($e, "$e");
                $ok.onResult($e.getText().toString());
                return;
            case 1:
                functions.EarconListener $ok2 = this.callback;
                android.widget.EditText $e2 = (android.widget.EditText) this.source;
                runtime.Checks.checkParam($ok2, "$ok");
                runtime.Checks.checkParam($e2, "$e");
                $ok2.onResult($e2.getText().toString());
                return;
            default:
                functions.EarconListener $ok3 = this.callback;
                java.util.List $edits = (java.util.List) this.source;
                runtime.Checks.checkParam($ok3, "$ok");
                runtime.Checks.checkParam($edits, "$edits");
                List<android.widget.EditText> edits = $edits;
                // One string per field, in list order. An empty list yields an empty list.
                java.util.ArrayList out = new java.util.ArrayList(collections.CollectionSizes.sizeOf($edits));
                for (android.widget.EditText element : edits) {
                    out.add(element.getText().toString());
                }
                $ok3.onResult(out);
                return;
        }
    }
}
