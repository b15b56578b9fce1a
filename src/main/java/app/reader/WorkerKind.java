/*
 * Factories, one per static instance, whose invoke builds the object named by index. The result is
 * a started background HandlerThread, a Handler on such a thread's looper, the Choreographer,
 * Unit, or the speech input length limit. Handler cases fetch their thread through the owning
 * class's getValue before reading its looper. Each invoke builds a new object, so keeping a single
 * instance is up to the holder.
 */
package app.reader;

import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.view.Choreographer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class WorkerKind extends Lambda implements Function0 {
    public static final WorkerKind choreographer;
    public static final WorkerKind translateHandler;
    public static final WorkerKind describeThread;
    public static final WorkerKind perfHandler;
    public static final WorkerKind locationThread;
    public static final WorkerKind logHandler;
    public static final WorkerKind logThread;
    public static final WorkerKind maxSpeechLength;
    public static final WorkerKind perfThread;
    public static final WorkerKind describeHandler;
    public static final WorkerKind locationHandler;
    public static final WorkerKind translateThread;
    public static final WorkerKind unitValue;
    /**
     * Selects the branch in invoke. The static block assigns 0 through 12, and 12 falls to the
     * default branch.
     */
    public final int index;

    static {
        describeHandler = new WorkerKind(0, 0);
        describeThread = new WorkerKind(0, 1);
        translateHandler = new WorkerKind(0, 2);
        translateThread = new WorkerKind(0, 3);
        locationHandler = new WorkerKind(0, 4);
        locationThread = new WorkerKind(0, 5);
        unitValue = new WorkerKind(0, 6);
        perfHandler = new WorkerKind(0, 7);
        perfThread = new WorkerKind(0, 8);
        choreographer = new WorkerKind(0, 9);
        maxSpeechLength = new WorkerKind(0, 10);
        logHandler = new WorkerKind(0, 11);
        logThread = new WorkerKind(0, 12);
    }

    public WorkerKind(int i, int i2) {
        super(i);
        this.index = i2;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0:
                // HandlerThread.getLooper waits until the thread's looper is prepared, so a
                // just-started thread still yields its looper here.
                return new Handler(((HandlerThread) ImageDescriber.workerThread.getValue()).getLooper());
            case 1:
                Thread thread = new HandlerThread("fsr-ai-describe");
                thread.start();
                return thread;
            case 2:
                return new Handler(((HandlerThread) GeminiClient.workerThread.getValue()).getLooper());
            case 3:
                Thread thread2 = new HandlerThread("fsr-ai-translate");
                thread2.start();
                return thread2;
            case 4:
                return new Handler(((HandlerThread) LocationHelper.locationThread.getValue()).getLooper());
            case 5:
                Thread thread3 = new HandlerThread("fsr-loc");
                thread3.start();
                return thread3;
            case 6:
                return Unit.INSTANCE;
            case 7:
                return new Handler(((HandlerThread) PerfStats.perfThread.getValue()).getLooper());
            case 8:
                // The perf and log threads pass an explicit priority; the other threads use the
                // HandlerThread default.
                Thread thread4 = new HandlerThread("fsr-perf", 10);
                thread4.start();
                return thread4;
            case 9:
                return Choreographer.getInstance();
            case 10:
                try {
                    // Falls back to 4000 if the call throws; the result is a boxed Integer either
                    // way.
                    return Integer.valueOf(TextToSpeech.getMaxSpeechInputLength());
                } catch (Throwable th) {
                    return 4000;
                }
            case 11:
                return new Handler(((HandlerThread) DiagnosticLog.logThread.getValue()).getLooper());
            default:
                Thread thread5 = new HandlerThread("fsr-log", 10);
                thread5.start();
                return thread5;
        }
    }
}
