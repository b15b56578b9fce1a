/*
 * Carries an assistant request and its reply. Kind 0 reads the screen text, passes it with the
 * stored text to LightningAssistant.askGemini, and posts a kind 1 task with the same code to the
 * main handler. Kind 1 acts only if that code still equals LightningAssistant.sessionId. It speaks
 * the reply, or maps an error reply to a message. Errors travel as text with a leading "!".
 */
package app.reader;

import android.content.Context;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import java.util.List;
import kotlin.text.StringsKt;

public final class ReplyTask implements Runnable {
    public final int kind;
    public final int code;
    public final String text;
    public final ReaderService service;

    /**
     * This is the reply constructor, with kind 1. Its argument order differs from the request
     * constructor below, which is what tells the two apart.
     */
    public ReplyTask(int i, String str, ReaderService readerService) {
        this.kind = 1;
        this.code = i;
        this.text = str;
        this.service = readerService;
    }

    /**
     * This is the request constructor, with kind 0.
     */
    public ReplyTask(ReaderService readerService, String str, int i) {
        this.kind = 0;
        this.service = readerService;
        this.text = str;
        this.code = i;
    }

    @Override
    public final void run() {
        String string;
        switch (this.kind) {
            case 0:
                String answer = "";
                List phrases = LightningAssistant.endPhrases;
                ReaderService r = this.service;
                String text = this.text;
                String screenText = "";
                try {
                    // A failed screen read leaves the context empty instead of aborting the
                    // request.
                    screenText = LightningAssistant.readScreenText(r);
                } catch (Throwable unused) {
                }
                try {
                    answer = LightningAssistant.askGemini(r, text, screenText);
                } catch (Exception e) {
                    // A null message leaves the answer empty, so the reply is just "!", which
                    // later falls through to lt_net.
                    String message = e.getMessage();
                    if (message != null) {
                        answer = message;
                    }
                    // A leading "!" marks the reply as an error
                    answer = "!".concat(answer);
                }
                // The code travels with the reply so that a reply from an earlier session can be
                // recognised and dropped.
                r.mainHandler.post(new ReplyTask(this.code, answer, r));
                return;
            default:
                int i2 = this.code;
                String reply = this.text;
                Context r2 = this.service;
                // A reply whose code no longer equals sessionId is ignored silently.
                if (i2 == LightningAssistant.sessionId) {
                    boolean failed = StringsKt.startsWith(reply, "!", false);
                    List phrases2 = LightningAssistant.endPhrases;
                    if (failed) {
                        int length = reply.length();
                        // This skips the "!", and the guard keeps substring in range even for an
                        // empty reply.
                        int beginIndex = 1 <= length ? 1 : length;
                        String substring = reply.substring(beginIndex);
                        // Listening stops before the error message is spoken.
                        LightningAssistant.stopListening(false);
                        // "!401 ..." becomes "401 ..." and gives lt_bad_key, and "!429" gives
                        // lt_quota. "!404" passes the "40" test but none of 400, 401 or 403, so it
                        // reaches lt_bad_model. Anything else gives lt_net.
                        if (StringsKt.startsWith(substring, "40", false) && (StringsKt.startsWith(substring, "400", false) || StringsKt.startsWith(substring, "401", false) || StringsKt.startsWith(substring, "403", false))) {
                            string = r2.getString(R.string.lt_bad_key);
                        } else if (StringsKt.startsWith(substring, "429", false)) {
                            string = r2.getString(R.string.lt_quota);
                        } else if (StringsKt.startsWith(substring, "404", false)) {
                            string = r2.getString(R.string.lt_bad_model);
                        } else {
                            string = r2.getString(R.string.lt_net);
                        }
                        Core.speak(string, false, false);
                    } else {
                        Core.speak(reply, false, false);
                        ReaderService readerService = LightningAssistant.service;
                        if (readerService != null) {
                            // After a successful reply, a ReaderTask with the same code is posted
                            // 250 ms later through the assistant's service, if one is set.
                            readerService.mainHandler.postDelayed(new ReaderTask(i2, readerService, 0, 0), 250L);
                        }
                    }
                }
                return;
        }
    }
}
