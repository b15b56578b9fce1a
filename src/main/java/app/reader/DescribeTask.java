/*
 * Runnable that starts an image description through ImageDescriber.runDescribe on whichever thread
 * runs it, using the service, key, label, positions, mode and delay captured at construction.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.jvm.internal.Intrinsics;

public final class DescribeTask implements Runnable {
    public final long delayMs;
    public final String key;
    public final String label;
    public final int mode;
    public final int[] positions;
    public final ReaderService service;

    /**
     * Argument order differs from RetryDescribeTask's constructor; keep the two straight when
     * building either.
     */
    public DescribeTask(ReaderService readerService, String str, int[] iArr, String str2, int i, long j) {
        this.service = readerService;
        this.key = str;
        this.positions = iArr;
        this.label = str2;
        this.mode = i;
        this.delayMs = j;
    }

    @Override
    public final void run() {
        ReaderService readerService = this.service;
        String key = this.key;
        int[] positions = this.positions;
        String label = this.label;
        int mode = this.mode;
        // delayMs is forwarded as the third runDescribe argument, after mode and the attempt
        // number.
        long j = this.delayMs;
        // These checks throw if the service, key or label is null; positions is not checked and
        // reaches runDescribe as given.
        Intrinsics.checkNotNullParameter(readerService, "$rs");
        Intrinsics.checkNotNullParameter(key, "$key");
        Intrinsics.checkNotNullParameter(label, "$label");
        // Always starts at attempt 0. RetryDescribeTask passes later attempts.
        ImageDescriber.runDescribe(mode, 0, j, readerService, key, label, positions);
    }
}
