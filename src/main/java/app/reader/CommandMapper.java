package app.reader;

import android.os.Build;

import java.util.Map;

/**
 * Shared stateless instances. mode picks the mapping, and every instance takes one argument.
 */
public final class CommandMapper extends o.f_2 implements n.l_2 {
    public static final CommandMapper LOCATION = new CommandMapper(1, 0);
    public static final CommandMapper DND = new CommandMapper(1, 1);
    public static final CommandMapper ENTRY_FORMAT = new CommandMapper(1, 2);
    public static final CommandMapper TEXT_LOOKUP = new CommandMapper(1, 3);
    public static final CommandMapper STACK_FORMAT = new CommandMapper(1, 4);
    public static final CommandMapper KEY_NAME = new CommandMapper(1, 5);
    public final int mode;

    public CommandMapper(int arity, int kind) {
        super(arity);
        this.mode = kind;
    }

    @Override
    public final Object b(Object arg) {
        switch (this.mode) {
            case 0: {
                boolean enabled = (Boolean) arg;
                StringBuilder builder;
                if (Build.VERSION.SDK_INT >= 31) {
                    builder = new StringBuilder();
                    builder.append("cmd location set-location-enabled ");
                    builder.append(enabled);
                } else {
                    // Below API 31 the secure setting is written directly. 3 is
                    // LOCATION_MODE_HIGH_ACCURACY and 0 is LOCATION_MODE_OFF.
                    int locationMode = enabled ? 3 : 0;
                    builder = new StringBuilder();
                    builder.append("settings put secure location_mode ");
                    builder.append(locationMode);
                }
                return a.a_2.p(builder.toString());
            }
            case 1:
                // Turning on issues two commands in order, priority first. Turning off is a single
                // command.
                return ((Boolean) arg).booleanValue() ? g.i_2.E(new String[]{"cmd notification set_dnd priority", "cmd notification set_dnd on"}) : a.a_2.p("cmd notification set_dnd off");
            case 2: {
                Map.Entry entry = (Map.Entry)arg;
                o.e_2.e(entry, "it");
                StringBuilder builder = new StringBuilder();
                // Example: key "pkg" with a style whose name() is X gives "pkg=X". This uses
                // name(), not gestureName.
                builder.append(entry.getKey());
                builder.append("=");
                Object item = entry.getValue();
                builder.append(((TapStyle)item).name());
                return builder.toString();
            }
            case 3: {
                String text = (String)arg;
                o.e_2.e(text, "it");
                PerfStats stats = PerfStats.INSTANCE;
                return PerfStats.quote(text);
            }
            case 4: {
                StackTraceElement line = (StackTraceElement)arg;
                String className = line.getClassName();
                o.e_2.d(className, "getClassName(...)");
                StringBuilder builder = new StringBuilder();
                // Formats a frame as "<b0 result>.method:line".
                builder.append(s.g_2.b0(className, '.', className));
                builder.append(".");
                builder.append(line.getMethodName());
                builder.append(":");
                builder.append(line.getLineNumber());
                return builder.toString();
            }
            // Mode 5, and any other unmatched mode, returns the style's gestureName.
            default: {
                TapStyle style = (TapStyle)arg;
                o.e_2.e(style, "it");
                return style.gestureName;
            }
        }
    }
}
