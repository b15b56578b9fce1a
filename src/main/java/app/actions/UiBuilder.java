/*
 * Creates the app's dialogs and view pieces in code from one Context, converting dp sizes with the
 * display density read at construction. Dialog methods build an AlertDialog and pass the user's
 * answer to a Kotlin function through listener classes. View methods return configured text views,
 * rows, switches, sliders and list panels for a caller to add to a column. Two of them return a
 * Pair, so the caller gets both the outer view and the part it fills. Text sizes are in sp, and
 * headings get heading marking on API 28 and up.
 */
package app.actions;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.interop.HeadingHelper;
import app.reader.ActionClickListener;
import app.reader.ActionClickListener2;
import app.reader.TextConfirmListener;
import app.reader.PickClickListener;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.List;

public final class UiBuilder {
    public final Context context;
    /**
     * Read once, so dp does not pick up a later density change.
     */
    public final float density;

    public UiBuilder(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Mask bits replace optional arguments: bit 4 resets hint to null and bit 8 resets numeric to
     * false. A mask of 28 applies both resets, 20 keeps numeric, and 0 keeps everything.
     */
    public static void showInputDialog$default(UiBuilder uiBuilder, String str, String str2, String str3, boolean z, Function1 function1, int i) {
        if ((i & 4) != 0) {
            str3 = null;
        }
        if ((i & 8) != 0) {
            z = false;
        }
        Intrinsics.checkNotNullParameter(str2, "value");
        Context context = uiBuilder.context;
        EditText editText = new EditText(context);
        editText.setText(str2);
        // The cursor starts after the prefilled text, so typing appends to it.
        editText.setSelection(str2.length());
        // A null hint falls back to the title, which is also the field's content description.
        if (str3 == null) {
            str3 = str;
        }
        editText.setHint(str3);
        // Input type 2 is the number class and 1 is plain text.
        editText.setInputType(z ? 2 : 1);
        editText.setContentDescription(str);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(uiBuilder.dp(20), uiBuilder.dp(8), uiBuilder.dp(20), 0);
        linearLayout.addView(editText, new LinearLayout.LayoutParams(-1, -2));
        // Cancel has no listener, so cancelling never reaches function1.
        new AlertDialog.Builder(context).setTitle(str).setView(linearLayout).setPositiveButton(android.R.string.ok, new TextConfirmListener(function1, editText, 1)).setNegativeButton(android.R.string.cancel, null).show();
        // Focus is requested after show so that the field is ready for typing.
        editText.requestFocus();
    }

    /** Text input dialog with the given hint (null: the title) and numeric flag; ok hands the text to onOk. */
    public final void showInputDialog(String title, String value, String hint, boolean numeric, Function1 onOk) {
        showInputDialog$default(this, title, value, hint, numeric, onOk, 0);
    }

    public final void showChoiceDialog(String str, List list, int i, Function1 function1) {
        Intrinsics.checkNotNullParameter(str, "title");
        AlertDialog.Builder negativeButton = new AlertDialog.Builder(this.context).setTitle(str).setNegativeButton(android.R.string.cancel, null);
        // A non-negative index shows radio items with that row checked; -1 shows a plain list.
        if (i >= 0) {
            negativeButton.setSingleChoiceItems((CharSequence[]) list.toArray(new String[0]), i, new PickClickListener(function1, 1));
        } else {
            negativeButton.setItems((CharSequence[]) list.toArray(new String[0]), new PickClickListener(function1, 2));
        }
        negativeButton.show();
    }

    public final void showListDialog(String str, ArrayList arrayList, int i, Function2 itemLabeler, Function0 action, Function1 function1) {
        Context context = this.context;
        ListView listView = new ListView(context);
        // The row listener is built before the dialog exists, so it reaches the dialog through
        // this holder, which is filled by show below.
        Ref.ObjectRef dialogRef = new Ref.ObjectRef();
        listView.setAdapter(new ChoiceAdapter(arrayList, this, i, itemLabeler));
        // Choice mode 1 is single choice, which lets the list mark the checked row.
        listView.setChoiceMode(1);
        if (i >= 0) {
            listView.setItemChecked(i, true);
        }
        listView.setOnItemClickListener(new RowClickListener(dialogRef, function1, 1));
        // The dismiss listener runs action on every close, including cancel and any dismissal
        // after a pick.
        dialogRef.element = new AlertDialog.Builder(context).setTitle(str).setView(listView).setNegativeButton(android.R.string.cancel, null).setOnDismissListener(new DismissListener(action)).show();
        if (i >= 0) {
            // Scrolling to the selected row happens after show, once the list is inside the
            // dialog.
            listView.setSelection(i);
        }
    }

    public final void showConfirmDialog(String str, String str2, String str3, Function0 action) {
        Intrinsics.checkNotNullParameter(str2, "msg");
        // Only the positive button, labelled with str3, runs action.
        new AlertDialog.Builder(this.context).setTitle(str).setMessage(str2).setPositiveButton(str3, new ActionClickListener(action, 1)).setNegativeButton(android.R.string.cancel, null).show();
    }

    public final int dp(int i) {
        // The product is truncated: at density 2.75, dp(20) is 55 and dp(8) is 22.
        return (int) (i * this.density);
    }

    public final TextView createHeading(String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        TextView textView = new TextView(this.context);
        textView.setText(str);
        // Unit 2 is sp, and style 1 below is bold.
        textView.setTextSize(2, 20.0f);
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setPadding(dp(16), dp(16), dp(16), dp(8));
        if (Build.VERSION.SDK_INT >= 28) {
            HeadingHelper.applyHeading(textView);
        }
        // Made focusable so focus navigation can land on the heading.
        textView.setFocusable(true);
        return textView;
    }

    public final void showMessage(String str, String str2) {
        Intrinsics.checkNotNullParameter(str2, "msg");
        new AlertDialog.Builder(this.context).setTitle(str).setMessage(str2).setPositiveButton(android.R.string.ok, null).show();
    }

    public final Pair createListPanel(Function0 action, Function1 function1) {
        ListView listView = new ListView(this.context);
        EntryListAdapter entryListAdapter = new EntryListAdapter(action, this);
        listView.setAdapter(entryListAdapter);
        listView.setOnItemClickListener(new ItemClickAdapter(function1));
        // The list and its adapter are returned together so the caller can place the list and
        // update the adapter.
        return new Pair(listView, entryListAdapter);
    }

    public final TextView createBodyText(String str) {
        Intrinsics.checkNotNullParameter(str, "text");
        TextView textView = new TextView(this.context);
        textView.setText(str);
        textView.setTextSize(2, 14.0f);
        textView.setPadding(dp(16), dp(6), dp(16), dp(6));
        textView.setTextIsSelectable(false);
        return textView;
    }

    public final Pair createScrollColumn() {
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(0, dp(4), 0, dp(24));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(linearLayout);
        // Fill viewport lets a short column stretch to the full height of the scroll view.
        scrollView.setFillViewport(true);
        return new Pair(scrollView, linearLayout);
    }

    public final LinearLayout createRow(String str, String str2, Function0 action) {
        Intrinsics.checkNotNullParameter(str, "title");
        Context context = this.context;
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(1);
        linearLayout.setMinimumHeight(dp(56));
        // Gravity 16 centres the content vertically within the 56dp minimum height.
        linearLayout.setGravity(16);
        linearLayout.setPadding(dp(16), dp(10), dp(16), dp(10));
        linearLayout.setClickable(true);
        linearLayout.setFocusable(true);
        TypedValue typedValue = new TypedValue();
        // The theme's selectableItemBackground gives the row its pressed feedback.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        linearLayout.setBackgroundResource(typedValue.resourceId);
        TextView textView = new TextView(context);
        textView.setText(str);
        textView.setTextSize(2, 17.0f);
        linearLayout.addView(textView);
        // The subtitle is added only when str2 is non-null and non-empty; otherwise the row holds
        // the title alone.
        if (str2 != null && str2.length() != 0) {
            TextView textView2 = new TextView(context);
            textView2.setText(str2);
            textView2.setTextSize(2, 14.0f);
            textView2.setAlpha(0.8f);
            linearLayout.addView(textView2);
        }
        linearLayout.setOnClickListener(new ActionClickListener2(action, 1));
        return linearLayout;
    }

    public final TextView createSectionTitle(String str) {
        TextView textView = new TextView(this.context);
        textView.setText(str);
        textView.setTextSize(2, 15.0f);
        textView.setTypeface(textView.getTypeface(), 1);
        textView.setPadding(dp(16), dp(18), dp(16), dp(4));
        if (Build.VERSION.SDK_INT >= 28) {
            HeadingHelper.applyHeading(textView);
        }
        return textView;
    }

    public final void addSlider(LinearLayout linearLayout, int i, int i2, int i3, Function1 function1, Function1 function12) {
        Intrinsics.checkNotNullParameter(linearLayout, "col");
        Context context = this.context;
        TextView textView = new TextView(context);
        textView.setTextSize(2, 17.0f);
        textView.setPadding(dp(16), dp(12), dp(16), 0);
        // The label first shows the exact i3, because the listener is attached after setProgress
        // and does not fire for it.
        textView.setText((CharSequence) function1.invoke(Integer.valueOf(i3)));
        textView.setId(View.generateViewId());
        SeekBar seekBar = new SeekBar(context);
        // The bar counts steps of 5 from i: with i 0, i2 100 and i3 42, the max is 20 and the
        // progress is 8, which maps back to 40 on the next change.
        seekBar.setMax((i2 - i) / 5);
        seekBar.setProgress((i3 - i) / 5);
        seekBar.setPadding(dp(24), dp(8), dp(24), dp(12));
        seekBar.setContentDescription((CharSequence) function1.invoke(Integer.valueOf(i3)));
        seekBar.setOnSeekBarChangeListener(new SliderChangeListener(i, textView, function1, seekBar, function12));
        seekBar.setId(View.generateViewId());
        // The label names the bar and is hidden from accessibility, so only the bar is read, with
        // the formatted value as its description.
        textView.setLabelFor(seekBar.getId());
        textView.setImportantForAccessibility(2);
        linearLayout.addView(textView);
        linearLayout.addView(seekBar);
    }

    public final Switch createSwitch(String str, Function1 function1, boolean z) {
        Intrinsics.checkNotNullParameter(function1, "onChange");
        Switch toggle = new Switch(this.context);
        toggle.setText(str);
        // The checked state is set before the listener is attached, so building the switch does
        // not call onChange.
        toggle.setChecked(z);
        toggle.setMinimumHeight(dp(56));
        toggle.setTextSize(2, 17.0f);
        toggle.setPadding(dp(16), dp(8), dp(16), dp(8));
        toggle.setOnCheckedChangeListener(new SwitchChangeListener(function1));
        return toggle;
    }
}
