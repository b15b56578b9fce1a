/*
 * Carries the exit code and text output of a shell command, and counts exit code 0 as success.
 */
package com.bralavan.screenreader.shizuku;

import kotlin.jvm.internal.Intrinsics;

public final class ShellResult {
    public final int exitCode;
    public final String output;

    public ShellResult(String out, int exitCode) {
        Intrinsics.checkNotNullParameter(out, "out");
        this.exitCode = exitCode;
        this.output = out;
    }

    public final boolean isSuccess() {
        return this.exitCode == 0;
    }
}
