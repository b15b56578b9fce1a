/*
 * Provides nine shared Function1 singletons, each pinned to a variant, that either build shell
 * text, run a fixed Shizuku shell command, or parse a display-mode regex match. TweakRunner pairs
 * the command variants as apply and undo actions in its tweak table, and ShellAction uses the
 * builder and parser variants while composing larger commands. The command variants return the
 * ShellResult from ShizukuShell.exec for the given Context's package.
 */
package com.bralavan.screenreader.shizuku;

import android.content.Context;
import android.os.Handler;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.MatchResult;
import kotlin.Triple;

/**
 * Shell command builders and simple tweak actions; the variant picks which one.
 */
public final class ShellCommand extends Lambda implements Function1 {
    public static final ShellCommand resetNice;
    public static final ShellCommand joinTasksNice;
    public static final ShellCommand allowBackground;
    public static final ShellCommand resetBackground;
    public static final ShellCommand addToWhitelist;
    public static final ShellCommand removeFromWhitelist;
    public static final ShellCommand clearDisplayMode;
    public static final ShellCommand resetAnimScale;
    public static final ShellCommand parseDisplayMode;
    /**
     * Chosen by the static initializer below; each public constant is tied to exactly one case of
     * invoke.
     */
    public final int variant;

    static {
        ShellCommand shellCommand = new ShellCommand(1, 0);
        resetNice = shellCommand;
        ShellCommand shellCommand2 = new ShellCommand(1, 1);
        joinTasksNice = shellCommand2;
        ShellCommand shellCommand3 = new ShellCommand(1, 2);
        allowBackground = shellCommand3;
        ShellCommand shellCommand4 = new ShellCommand(1, 3);
        resetBackground = shellCommand4;
        ShellCommand shellCommand5 = new ShellCommand(1, 4);
        addToWhitelist = shellCommand5;
        ShellCommand shellCommand6 = new ShellCommand(1, 5);
        removeFromWhitelist = shellCommand6;
        ShellCommand shellCommand7 = new ShellCommand(1, 6);
        clearDisplayMode = shellCommand7;
        ShellCommand shellCommand8 = new ShellCommand(1, 7);
        resetAnimScale = shellCommand8;
        ShellCommand shellCommand9 = new ShellCommand(1, 8);
        parseDisplayMode = shellCommand9;
    }

    public ShellCommand(int arity, int variant) {
        super(arity);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object p0) {
        switch (this.variant) {
            case 0: {
                String it = (String) p0;
                Intrinsics.checkNotNullParameter(it, "it");
                // Resets one thread id to the default nice level 0; it is used as the per-id
                // transform in the joinNice case.
                return "renice -n 0 -p ".concat(it);
            }
            case 1: {
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "c");
                Handler handler = ShizukuShell.mainHandler;
                // The reset commands are joined with " ; " rather than " && ", so a thread that
                // has already exited does not stop the remaining threads from being reset.
                return ShizukuShell.exec(c, CollectionsKt.joinToString(TweakRunner.listThreads(), " ; ", "", "", -1, "...", resetNice));
            }
            case 2: {
                Context c2 = (Context) p0;
                Intrinsics.checkNotNullParameter(c2, "c");
                Handler handler = ShizukuShell.mainHandler;
                // Both background app-ops are allowed in a single command joined with " && ".
                return ShizukuShell.exec(c2, "cmd appops set " + c2.getPackageName() + " RUN_IN_BACKGROUND allow && cmd appops set " + c2.getPackageName() + " RUN_ANY_IN_BACKGROUND allow");
            }
            case 3: {
                Context c3 = (Context) p0;
                Intrinsics.checkNotNullParameter(c3, "c");
                Handler handler = ShizukuShell.mainHandler;
                // The undo joins with " ; ", so the second op is reset even if the first reset
                // fails.
                return ShizukuShell.exec(c3, "cmd appops set " + c3.getPackageName() + " RUN_IN_BACKGROUND default ; cmd appops set " + c3.getPackageName() + " RUN_ANY_IN_BACKGROUND default");
            }
            case 4: {
                Context c4 = (Context) p0;
                Intrinsics.checkNotNullParameter(c4, "c");
                Handler handler = ShizukuShell.mainHandler;
                // A leading "+" adds the package to the device-idle whitelist, and the undo below
                // uses "-" to remove it.
                return ShizukuShell.exec(c4, "cmd deviceidle whitelist +" + c4.getPackageName());
            }
            case 5: {
                Context c5 = (Context) p0;
                Intrinsics.checkNotNullParameter(c5, "c");
                Handler handler = ShizukuShell.mainHandler;
                return ShizukuShell.exec(c5, "cmd deviceidle whitelist -" + c5.getPackageName());
            }
            case 6: {
                Context c6 = (Context) p0;
                Intrinsics.checkNotNullParameter(c6, "c");
                return ShizukuShell.exec(c6, "cmd display clear-user-preferred-display-mode");
            }
            case 7: {
                String it2 = (String) p0;
                Intrinsics.checkNotNullParameter(it2, "it");
                // Builds the zero setting for one animation scale key; animOff joins one of these
                // per key.
                return "settings put global " + it2 + " 0";
            }
            default: {
                // turns a display mode match into (width, height, fps)
                MatchResult match = (MatchResult) p0;
                Intrinsics.checkNotNullParameter(match, "it");
                // Group 1 is width, group 2 is height and group 3 is fps; width and height stay
                // strings, while fps is parsed to a float, which throws if the match text is not a
                // number.
                return new Triple(match.getGroupValues().get(1), match.getGroupValues().get(2),
                        Float.parseFloat(match.getGroupValues().get(3)));
            }
        }
    }
}
