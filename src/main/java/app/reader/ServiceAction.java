/*
 * Runnable that changes a ReaderService according to mode. Mode 0 sets or clears bit 2048 in the
 * service's accessibility info flags, and every other mode starts a LightningAssistant listening
 * session.
 */
package app.reader;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.speech.SpeechRecognizer;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.CleanupTask;

import java.util.List;

public final class ServiceAction implements Runnable {
    public final int mode;

    public final ReaderService service;

    public final boolean on;

    public ServiceAction(ReaderService readerService, boolean z, int mode) {
        this.mode = mode;
        this.service = readerService;
        this.on = z;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AccessibilityService service = this.service;
                AccessibilityServiceInfo info;
                // A null info or any failure reading or writing it ends the action silently.
                try {
                    info = service.getServiceInfo();
                    if (info == null) {
                        return;
                    }
                } catch (Throwable thrown) {
                    return;
                }
                boolean on = this.on;
                try {
                    // -2049 is the complement of 2048, so clearing leaves every other flag as it
                    // was; the edited info takes effect only once it is passed back to
                    // setServiceInfo.
                    info.flags = on
                            ? (info.flags | 2048)
                            : (info.flags & -2049);
                    service.setServiceInfo(info);
                } catch (Throwable thrown) {
                }
                return;
            }
            default: {
                ReaderService r = this.service;
                boolean on = this.on;
                List phrases = LightningAssistant.endPhrases;
                // Assistant state is replaced before the recognizer exists: a new session number,
                // no pending work and an empty history, emptied under the history's own lock.
                LightningAssistant.service = r;
                LightningAssistant.continuous = on;
                LightningAssistant.sessionId++;
                LightningAssistant.pending = 0;
                synchronized (LightningAssistant.history) {
                    while (LightningAssistant.history.length() > 0) {
                        LightningAssistant.history.remove(0);
                    }
                }
                try {
                    // If the recognizer cannot be created, the user hears lt_no_stt,
                    // LightningAssistant.service is cleared, and no tone or delayed task follows.
                    LightningAssistant.recognizer = SpeechRecognizer.createSpeechRecognizer(r);
                } catch (Throwable error) {

                    SpeechUtil.speakResource(
                            r,
                            R.string.lt_no_stt,
                            "getString(...)",
                            false,
                            false
                    );

                    LightningAssistant.service = null;
                    return;
                }
                LightningAssistant.playTone(true);

                MicMuteController recorder = r.micMute;

                if (recorder != null) {
                    recorder.checkRecordings();
                }
                // CleanupTask(3) runs on the service's main handler 300 ms after the session
                // starts.
                r.mainHandler.postDelayed(new CleanupTask(3), 300L);
                return;
            }
        }
    }
}
