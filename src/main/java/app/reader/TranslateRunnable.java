/*
 * Builds a translation prompt for the given screen text and sends it through
 * GeminiClient.requestText on whatever thread runs the task. It logs the size, duration and
 * success of every request, then hands the result to the service's main handler as a ShowResult.
 */
package app.reader;

import com.bralavan.screenreader.lite.R;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Runs one translation request and reports its result. The generation is checked against
 * GeminiClient.requestCounter, so a request that is no longer the latest is dropped.
 */
public final class TranslateRunnable implements Runnable {
    public final com.bralavan.screenreader.service.ReaderService service;
    public final String apiKey;
    public final boolean arabic;
    public final boolean gulfDialect;
    public final String text;
    public final long startTime;
    public final int generation;

    public TranslateRunnable(com.bralavan.screenreader.service.ReaderService s, String apiKey, boolean arabic, boolean gulfDialect, String text, long startTime, int generation) {
        this.service = s;
        this.apiKey = apiKey;
        this.arabic = arabic;
        this.gulfDialect = gulfDialect;
        this.text = text;
        this.startTime = startTime;
        this.generation = generation;
    }

    @Override
    public final void run() {
        com.bralavan.screenreader.service.ReaderService $rs = this.service;
        String $key = this.apiKey;
        boolean $arabic = this.arabic;
        boolean $gulf = this.gulfDialect;
        String $text = this.text;
        long $t0 = this.startTime;
        int $gen = this.generation;
        Intrinsics.checkNotNullParameter($rs, "$rs");
        Intrinsics.checkNotNullParameter($key, "$key");
        Intrinsics.checkNotNullParameter($text, "$text");
        String translated = null;
        try {
            // When arabic is false the target is English whatever gulfDialect says. When arabic is
            // true, gulfDialect asks for simple Gulf Arabic suited to reading aloud.
            String lang = $arabic ? $gulf ? "Arabic (simple Gulf Arabic, natural to read aloud)" : "Arabic" : "English";
            // The screen text follows a blank line after the instructions.
            String sb = "Translate the following phone screen text for a blind user into " + lang + ". Reply with the translation only, plain text, no quotes, no markdown, no notes.\n\n" + $text;
            translated = GeminiClient.requestText($rs, $key, sb);
        } catch (Exception e) {
            DiagnosticLog.logLine("ai translate: " + e.getMessage());
        }
        // Written for every request, including those whose result is dropped below.
        DiagnosticLog.logLine("ai translate: " + $text.length() + " chars, gemini " + (android.os.SystemClock.uptimeMillis() - $t0) + " ms, ok=" + (!(translated == null || StringsKt.isBlank(translated))));
        // Only the most recent translation request delivers its result.
        if (GeminiClient.requestCounter == $gen) {
            // inProgress is cleared only by the current generation. A stale task leaves the flag
            // untouched.
            GeminiClient.inProgress = false;
            if (translated == null || StringsKt.isBlank(translated)) {
                translated = $rs.getString(R.string.ai_tr_fail);
            }
            Intrinsics.checkNotNull(translated);
            // Display happens on the main thread. A failed or blank translation is shown as the
            // ai_tr_fail message instead.
            $rs.mainHandler.post(new ShowResult(translated, 1));
        }
    }
}
