/*
 * Handles speech recognizer callbacks for one assistant listening session and drives
 * LightningAssistant from them. It plays cue sounds when the recognizer is ready and when speech
 * ends, retries or stops on errors and blank results, and stops when a stop phrase is heard.
 * Otherwise it passes the recognized text to a ReplyTask on a new thread. onError and onResults
 * ignore callbacks whose session no longer matches LightningAssistant.sessionId. Failures and
 * blank results share the LightningAssistant.pending counter, which a usable result resets to 0.
 */
package app.reader;

import android.os.Bundle;
import android.speech.RecognitionListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class SpeechListener implements RecognitionListener {
    public final int session;
    public final ReaderService service;

    public SpeechListener(int i, ReaderService readerService) {
        this.session = i;
        this.service = readerService;
    }

    @Override 
    public final void onReadyForSpeech(Bundle bundle) {
        List list = LightningAssistant.endPhrases;
        LightningAssistant.playSound(64, this.service);
    }

    @Override 
    public final void onBeginningOfSpeech() {
    }

    @Override 
    public final void onRmsChanged(float f) {
    }

    @Override 
    public final void onBufferReceived(byte[] bArr) {
    }

    @Override 
    public final void onEndOfSpeech() {
        List list = LightningAssistant.endPhrases;
        LightningAssistant.playSound(65, this.service);
    }

    @Override 
    public final void onError(int i) {
        if (this.session != LightningAssistant.sessionId) {
            return;
        }
        // SpeechRecognizer codes 1 and 2 are the network timeout and network errors: listening
        // stops with false and the lt_net message is spoken, with no retry.
        if (i == 1 || i == 2) {
            List list = LightningAssistant.endPhrases;
            LightningAssistant.stopListening(false);
            SpeechUtil.speakResource(this.service, R.string.lt_net, "getString(...)", false, false);
            return;
        } else if (i == 6 || i == 7) {
            List list2 = LightningAssistant.endPhrases;
            LightningAssistant.playSound(67, this.service);
            int base = ToggleKeys.baseIndex;
            LightningAssistant.pending++;
            // Retries are allowed while pending is at most 2. Starting from 0, the first two
            // failures retry and the third stops listening, passing true unlike the network and
            // permission stops.
            if (LightningAssistant.pending <= 2) {
                this.service.mainHandler.postDelayed(new DelayedCheck(this.session, 2), 200);
                return;
            } else {
                LightningAssistant.stopListening(true);
                return;
            }
        } else if (i != 9) {
            int base = ToggleKeys.baseIndex;
            List list3 = LightningAssistant.endPhrases;
            LightningAssistant.pending++;
            if (LightningAssistant.pending <= 2) {
                this.service.mainHandler.postDelayed(new DelayedCheck(this.session, 3), 500L);
                return;
            } else {
                List list4 = LightningAssistant.endPhrases;
                LightningAssistant.stopListening(true);
                return;
            }
        } else {
            // Code 9 means insufficient permissions: listening stops and lt_no_mic is spoken.
            List list4 = LightningAssistant.endPhrases;
            LightningAssistant.stopListening(false);
            SpeechUtil.speakResource(this.service, R.string.lt_no_mic, "getString(...)", false, false);
        }
    }

    @Override 
    public final void onResults(Bundle bundle) {
        if (this.session != LightningAssistant.sessionId) {
            return;
        }
        // Only the first candidate is used. A missing bundle or list becomes an empty string,
        // which then counts as blank.
        ArrayList stringArrayList = bundle == null ? null : bundle.getStringArrayList("results_recognition");
        String str = stringArrayList != null ? (String) CollectionsKt.first(stringArrayList) : null;
        String obj = StringsKt.trim(str != null ? str : "").toString();
        // A blank result restarts listening at once instead of after a delay, sharing the pending
        // limit with onError.
        if (StringsKt.isBlank(obj)) {
            List list = LightningAssistant.endPhrases;
            LightningAssistant.playSound(67, this.service);
            int base = ToggleKeys.baseIndex;
            LightningAssistant.pending++;
            if (LightningAssistant.pending <= 2) {
                LightningAssistant.startListening();
                return;
            } else {
                LightningAssistant.stopListening(true);
                return;
            }
        }
        List list2 = LightningAssistant.endPhrases;
        LightningAssistant.pending = 0;
        Locale locale = Locale.ROOT;
        String lowerCase = obj.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        List list3 = LightningAssistant.endPhrases;
        String string = this.service.getString(R.string.lt_stop_words);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        // lt_stop_words is a comma-separated list; each part is trimmed and lowercased, empty
        // parts are dropped, and the rest are appended to endPhrases.
        Iterable parts = StringsKt.split(string, new char[]{','}, false, 0);
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(parts, 10));
        for (String part : (Iterable<String>) parts) {
            String lowerCase2 = StringsKt.trim(part).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
            arrayList.add(lowerCase2);
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj2 : arrayList) {
            if (((String) obj2).length() > 0) {
                arrayList2.add(obj2);
            }
        }
        List stopPhrases = CollectionsKt.plus(list3, arrayList2);
        if (!stopPhrases.isEmpty()) {
            Iterator iterator = stopPhrases.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                String str2 = (String) iterator.next();
                // A phrase must match the whole utterance, its start or its end. With "stop", the
                // inputs "stop", "stop now" and "please stop" match, but "please stop now" and
                // "stopwatch" do not.
                if (Intrinsics.areEqual(lowerCase, str2) || StringsKt.startsWith(lowerCase, str2 + ' ', false) || StringsKt.endsWith(lowerCase, ' ' + str2, false)) {
                    List list4 = LightningAssistant.endPhrases;
                    LightningAssistant.playSound(68, this.service);
                    LightningAssistant.stopListening(true);
                    return;
                }
            }
        }
        List list5 = LightningAssistant.endPhrases;
        LightningAssistant.playSound(66, this.service);
        int session = this.session;
        ReaderService readerService = LightningAssistant.service;
        if (readerService != null) {
            // The reply gets the trimmed text in its original case, plus the session id. With no
            // service, the result is dropped after the cue.
            new Thread(new ReplyTask(readerService, obj, session)).start();
        }
    }

    @Override 
    public final void onPartialResults(Bundle bundle) {
    }

    @Override 
    public final void onEvent(int i, Bundle bundle) {
    }
}
