/*
 * Re-runs an image description through ImageDescriber.runDescribe, posted with the mode, delay,
 * service, key, label and positions copied from its constructor, but passing the attempt number
 * one higher.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.jvm.internal.Intrinsics;

/**
 * Same as DescribeTask but forwards attempt + 1, so a task holding attempt 0 runs attempt 1.
 */
public final class RetryDescribeTask implements Runnable {
    /**
     * Kept as given. The increase happens only in run, so the constructor receives the attempt
     * before the retry.
     */
    public final int attempt;
    public final long delayMs;
    public final String key;
    public final String label;
    public final int mode;
    public final int[] positions;
    public final ReaderService service;

    /**
     * Order is mode, attempt, delay, service, key, label, positions, which differs from
     * DescribeTask's constructor.
     */
    public RetryDescribeTask(int i, int i2, long j, ReaderService readerService, String str, String str2, int[] iArr) {
        this.service = readerService;
        this.key = str;
        this.positions = iArr;
        this.label = str2;
        this.mode = i;
        this.delayMs = j;
        this.attempt = i2;
    }

    @Override
    public final void run() {
        ReaderService readerService = this.service;
        String key = this.key;
        int[] positions = this.positions;
        String label = this.label;
        int mode = this.mode;
        long j = this.delayMs;
        int i = this.attempt;
        // A null service, key or label fails here when the task runs, not when it is built.
        // Positions may be null.
        Intrinsics.checkNotNullParameter(readerService, "$rs");
        Intrinsics.checkNotNullParameter(key, "$key");
        Intrinsics.checkNotNullParameter(label, "$label");
        // Arguments follow the constructor's order, with attempt raised by one.
        ImageDescriber.runDescribe(mode, i + 1, j, readerService, key, label, positions);
    }
}
