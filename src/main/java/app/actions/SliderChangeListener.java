/*
 * Turns SeekBar steps back into real values as progress times 5 plus min. It then refreshes the
 * label and the bar's accessibility descriptions with the formatted value. Only changes made by
 * the user reach onChange.
 */
package app.actions;

import android.os.Build;
import android.widget.SeekBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SliderChangeListener implements SeekBar.OnSeekBarChangeListener {
    public final int step = 5;
    public final int min;
    public final TextView label;
    public final Function1 formatter;
    public final SeekBar bar;
    public final Function1 onChange;

    public SliderChangeListener(int i, TextView textView, Function1 function1, SeekBar seekBar, Function1 function12) {
        this.min = i;
        this.label = textView;
        this.formatter = function1;
        this.bar = seekBar;
        this.onChange = function12;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        Intrinsics.checkNotNullParameter(seekBar, "s");
        // With min 50 and progress 3, the value is 3 × 5 + 50 = 65.
        int progress = (i * this.step) + this.min;
        Integer value = Integer.valueOf(progress);
        Function1 function1 = this.formatter;
        this.label.setText((CharSequence) function1.invoke(value));
        this.bar.setContentDescription((CharSequence) function1.invoke(Integer.valueOf(progress)));
        // The state description is set only on API 30 and up, where the method exists.
        if (Build.VERSION.SDK_INT >= 30) {
            this.bar.setStateDescription((CharSequence) function1.invoke(Integer.valueOf(progress)));
        }
        // Programmatic progress changes update the text but do not report a new value.
        if (z) {
            this.onChange.invoke(Integer.valueOf(progress));
        }
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "s");
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "s");
    }
}
