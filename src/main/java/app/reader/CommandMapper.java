/*
 * Turns one argument into a list of shell commands or a text fragment, with mode choosing the
 * conversion. The six public constants are shared instances that hold no state, one per mode.
 * Modes 0 and 1 build location and Do Not Disturb commands from a boolean, modes 2 and 5 read a
 * TapStyle, mode 3 quotes text through PerfStats, and mode 4 shortens a stack frame.
 */
package app.reader;

import android.os.Build;

import java.util.Map;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;


public final class CommandMapper extends Lambda implements Function1 {
    public static final CommandMapper LOCATION = new CommandMapper(1, 0);
    public static final CommandMapper DND = new CommandMapper(1, 1);
    public static final CommandMapper ENTRY_FORMAT = new CommandMapper(1, 2);
    public static final CommandMapper QUOTE = new CommandMapper(1, 3);
    public static final CommandMapper STACK_FORMAT = new CommandMapper(1, 4);
    public static final CommandMapper GESTURE_NAME = new CommandMapper(1, 5);
    /**
     * Set once in the constructor. Any value above 4 takes the default branch, which returns
     * gestureName.
     */
    public final int mode;

    public CommandMapper(int arity, int kind) {
        super(arity);
        this.mode = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.mode) {
            case 0: {
                boolean enabled = (Boolean) arg;
                StringBuilder builder;
                // From SDK 31, the location command takes the boolean directly, so true gives "cmd
                // location set-location-enabled true". Older releases write location_mode instead:
                // 3 for true and 0 for false.
                if (Build.VERSION.SDK_INT >= 31) {
                    builder = new StringBuilder();
                    builder.append("cmd location set-location-enabled ");
                    builder.append(enabled);
                } else {
                    int locationMode = enabled ? 3 : 0;
                    builder = new StringBuilder();
                    builder.append("settings put secure location_mode ");
                    builder.append(locationMode);
                }
                return CollectionsKt.listOf(builder.toString());
            }
            case 1:
                // Enabling returns two commands in a fixed order, priority first and then on.
                // Disabling returns only off.
                return ((Boolean) arg).booleanValue() ? CollectionsKt.listOf(new String[]{"cmd notification set_dnd priority", "cmd notification set_dnd on"}) : CollectionsKt.listOf("cmd notification set_dnd off");
            case 2: {
                Map.Entry entry = (Map.Entry)arg;
                Intrinsics.checkNotNullParameter(entry, "it");
                StringBuilder builder = new StringBuilder();
                builder.append(entry.getKey());
                builder.append("=");
                Object item = entry.getValue();
                // The entry's value must be a TapStyle. The result reads key=NAME, using the enum
                // constant's name.
                builder.append(((TapStyle)item).name());
                return builder.toString();
            }
            case 3: {
                String text = (String)arg;
                Intrinsics.checkNotNullParameter(text, "it");
                PerfStats stats = PerfStats.INSTANCE;
                return PerfStats.quote(text);
            }
            case 4: {
                StackTraceElement line = (StackTraceElement)arg;
                String className = line.getClassName();
                Intrinsics.checkNotNullExpressionValue(className, "getClassName(...)");
                StringBuilder builder = new StringBuilder();
                builder.append(StringsKt.substringAfterLast(className, '.', className));
                builder.append(".");
                builder.append(line.getMethodName());
                builder.append(":");
                builder.append(line.getLineNumber());
                return builder.toString();
            }
            default: {
                TapStyle style = (TapStyle)arg;
                Intrinsics.checkNotNullParameter(style, "it");
                return style.gestureName;
            }
        }
    }
}
