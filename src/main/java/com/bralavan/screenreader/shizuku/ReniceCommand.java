/*
 * Builds the shell text that renices one thread id to the level fixed at construction, so it can
 * be passed to joinToString over a list of ids; for example, level -20 and id "1234" give "renice
 * -n -20 -p 1234".
 */
package com.bralavan.screenreader.shizuku;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ReniceCommand extends Lambda implements Function1 {
    public final int nice;

    public ReniceCommand(int nice) {
        super(1);
        this.nice = nice;
    }

    @Override
    public final Object invoke(Object p0) {
        String it = (String) p0;
        Intrinsics.checkNotNullParameter(it, "it");
        return "renice -n " + this.nice + " -p " + it;
    }
}
