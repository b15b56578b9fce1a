/*
 * Runs a job that either copies text to the clipboard or speaks it, chosen by kind. The
 * constructor takes the service, the text and then the kind.
 */
package app.reader;

import android.content.ClipData;
import android.content.ClipboardManager;

import com.bralavan.screenreader.service.ReaderService;

public final class ClipOrSpeakTask implements Runnable {
    public final int kind;
    public final ReaderService service;
    public final String text;

    public ClipOrSpeakTask(ReaderService readerService, String str, int i) {
        this.kind = i;
        this.service = readerService;
        this.text = str;
    }

    @Override
    public final void run() {
        ReaderService readerService = this.service;
        switch (this.kind) {
            case 0:
                String str = this.text;
                long[] jArr = ReaderService.tapDelaysMs;
                try {
                    // Kind 0 labels the clip "fsr" and swallows any failure while setting the
                    // clipboard, so nothing is reported.
                    readerService.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("fsr", str));
                    return;
                } catch (Throwable unused) {
                    return;
                }
            default:
                long[] jArr2 = ReaderService.tapDelaysMs;
                String str2 = this.text;
                // Any kind other than 0 speaks the text instead. This path has no try block, so a
                // throw from speak reaches whoever runs the task.
                readerService.getSpeech().speak(str2, true, 0, 0, 0);
                return;
        }
    }
}
