/*
 * Runnable that, when it finally runs, checks whether the token captured at scheduling still
 * matches a live counter in another class, and acts only if nothing newer has started since.
 */
package app.reader;

public final class DelayedCheck implements Runnable {
    public final int $arity;
    public final int token;

    public DelayedCheck(int i, int i2) {
        this.$arity = i2;
        this.token = i;
    }

    @Override
    public final void run() {
        int i = this.$arity;
        // 0 clears ImageDescriber.describing, 1 clears GeminiClient.inProgress, 2 and 3 both
        // restart LightningAssistant listening, and any other value logs a slow-speech line.
        // Example: token 5 is scheduled, then requestSeq moves to 6; the run sees 6 != 5 and
        // leaves the flag alone.
        switch (i) {
            case 0:
                int i2 = this.token;
                if (ImageDescriber.requestSeq == i2) {
                    ImageDescriber.describing = false;
                    return;
                }
                return;
            case 1:
                int i3 = this.token;
                if (GeminiClient.requestCounter == i3) {
                    GeminiClient.inProgress = false;
                    return;
                }
                return;
            case 2:
                if (this.token != LightningAssistant.sessionId) {
                    return;
                }
                LightningAssistant.startListening();
                return;
            case 3:
                if (this.token != LightningAssistant.sessionId) {
                    return;
                }
                LightningAssistant.startListening();
                return;
            default:
                int i4 = this.token;
                // actionIds is read with get() at run time, so only the latest action matches.
                if (PerfStats.actionIds.get() == i4) {
                    PerfStats.log("tts-slow", "TTS no audible in 1500ms type=" + PerfStats.eventTypeName(PerfStats.eventType) + " pkg=" + PerfStats.currentPackage());
                    return;
                }
                return;
        }
    }
}
