/*
 * Provides eight shared, ready-made one-argument callbacks, each writing one named boolean feature
 * flag to Core when handed a Boolean, as from a switch. The static block builds one instance per
 * kind, and invoke picks the flag key from that kind. Every call returns Unit, so the object fits
 * Kotlin's function type for a setter that yields nothing.
 */
package app.actions;

import com.bralavan.screenreader.core.Core;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class FlagSetter2 extends Lambda implements Function1 {
    public static final FlagSetter2 notifications;

    public static final FlagSetter2 notifLocked;

    public static final FlagSetter2 emojiNames;

    public static final FlagSetter2 readScroll;

    public static final FlagSetter2 smartNames;

    public static final FlagSetter2 aiScreenSummary;

    public static final FlagSetter2 aiDescribeImage;

    public static final FlagSetter2 aiTranslate;

    /**
     * kind selects the flag key; any value above 6 falls through to ai_translate, so only 0 to 7
     * map to distinct flags.
     */
    public final int kind;

    static {
        notifications = new FlagSetter2(1, 0);
        notifLocked = new FlagSetter2(1, 1);
        emojiNames = new FlagSetter2(1, 2);
        readScroll = new FlagSetter2(1, 3);
        smartNames = new FlagSetter2(1, 4);
        aiScreenSummary = new FlagSetter2(1, 5);
        aiDescribeImage = new FlagSetter2(1, 6);
        aiTranslate = new FlagSetter2(1, 7);
    }

    public FlagSetter2(int arity, int kind) {
        // Arity 1 tells the Kotlin Lambda base class that invoke takes one argument.
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a Boolean: another type throws ClassCastException and null throws
        // NullPointerException when unboxed.
        boolean enabled = ((Boolean) obj).booleanValue();
        switch (this.kind) {
            case 0:
                Core.INSTANCE.setFlag("notifications", enabled);
                break;
            case 1:
                Core.INSTANCE.setFlag("notif_locked", enabled);
                break;
            case 2:
                Core.INSTANCE.setFlag("emoji_names", enabled);
                break;
            case 3:
                Core.INSTANCE.setFlag("read_scroll", enabled);
                break;
            case 4:
                Core.INSTANCE.setFlag("smart_names", enabled);
                break;
            case 5:
                Core.INSTANCE.setFlag("ai_screen_summary", enabled);
                break;
            case 6:
                Core.INSTANCE.setFlag("ai_describe_image", enabled);
                break;
            default:
                Core.INSTANCE.setFlag("ai_translate", enabled);
                break;
        }
        return Unit.INSTANCE;
    }
}
