package com.bralavan.screenreader.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.shizuku.CleanupTask;
import com.bralavan.screenreader.shizuku.ShellAction;

import app.interop.DispatchRunnable;
import app.reader.AccessibilityEventTask;
import app.reader.AccessibilityHelper;
import app.reader.BackgroundTask;
import app.reader.CacheSlot;
import app.reader.ClipOrSpeakTask;
import app.reader.CommandTask;
import app.reader.DelayedPost;
import app.reader.DeviceStateMonitor;
import app.reader.DiagnosticLog;
import app.reader.EventSlotPool;
import app.reader.FocusNav;
import app.reader.FocusTracker;
import app.reader.FrameEventPump;
import app.reader.GenerationHolder;
import app.reader.GestureProbe;
import app.reader.GestureTracker;
import app.reader.ImageDescriber;
import app.reader.HtmlActionTask;
import app.reader.KeepAliveAudio;
import app.reader.LazyAction;
import app.reader.LightningAssistant;
import app.reader.LongRefTable;
import app.reader.MicMuteController;
import app.reader.NodeActionTask2;
import app.reader.NodeTreeSerializer;
import app.reader.OcrMoveCallback;
import app.reader.OcrSession;
import app.reader.OcrTapCallback;
import app.reader.PerfStats;
import app.reader.ReaderBroadcastReceiver;
import app.reader.ReaderCallback;
import app.reader.ReaderTask;
import app.reader.ReaderTickTask;
import app.reader.ReaderUtils;
import app.reader.ServiceActionTask;
import app.reader.ServiceApi;
import app.reader.ServiceCallTask;
import app.reader.ServiceContext;
import app.reader.ServiceRunnable;
import app.reader.ServiceTask;
import app.reader.ServiceTask2;
import app.reader.SlotTable;
import app.reader.SoundBank;
import app.reader.SoundTask;
import app.reader.SpeechController;
import app.reader.SpeechVolumeSmoother;
import app.reader.Stroke;
import app.reader.StrokePatterns;
import app.reader.TapGestureCallback;
import app.reader.TapStyle;
import app.reader.TapTimingState;
import app.reader.Throttle;
import app.reader.TimestampedFlag;
import app.reader.TouchBridge;
import app.reader.TouchState;
import app.reader.UiActionTask;
import app.util.UtilsKt;

import bridge.EffectListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import kotlin.jvm.functions.Function1;

/** The screen reader: the accessibility service that feeds events to the core and carries out its effects. */
public final class ReaderService extends AccessibilityService implements EffectListener {

    /** The running service, or null when none runs. */
    public static volatile ReaderService instance;

    /**
     * Offsets in ms after a successful scroll at which the scrolled container is read again, each
     * timed from the scroll (NodeActionTask2): three reads cover a short, a typical and a slow
     * scroll animation.
     */
    public static final long[] tapDelaysMs = {150L, 400L, 900L};

    /**
     * HTML element types for ACTION_NEXT/PREVIOUS_HTML_ELEMENT, indexed by the WEB_NAV mode 0..6,
     * in the order of the usual web reading controls.
     */
    public static final String[] itemTypeNames = {"HEADING", "LINK", "CONTROL", "LIST", "TABLE", "LANDMARK", "GRAPHIC"};

    // ---- threads and handlers ----

    public Handler mainHandler;
    private Handler walkerHandler;
    private Handler workerHandler;
    public Handler soundHandler;
    public Handler fx;
    public Handler fxHandler;
    /** The walker thread's handler, for slider re-reads and the mic-mute callback. */
    public Handler handler;
    private final ArrayList<HandlerThread> threads = new ArrayList<>();

    // ---- speech and sounds ----

    private SpeechController speech;
    private SoundBank sounds;
    public MicMuteController micMute;
    /** Applies the audio settings. */
    public KeepAliveAudio keepAlive;
    public Vibrator vibrator;
    public boolean earlySpeak;
    public boolean speechLogEnabled;
    public boolean gestureBurstLegacy;
    private volatile boolean progressSound;
    private volatile boolean speechMuted;

    // ---- events, windows and nodes ----

    public EventSlotPool eventSlots;
    public FrameEventPump framePump;
    public final Throttle eventThrottle = new Throttle();
    public final ConcurrentLinkedDeque<Triple<AccessibilityEvent, Integer, Long>> pendingEvents = new ConcurrentLinkedDeque<>();
    public final ConcurrentHashMap.KeySetView<Long, Boolean> deferredNodes = ConcurrentHashMap.newKeySet();
    public final AtomicBoolean deferredFlag = new AtomicBoolean(false);
    public volatile long lastInteractionMs;
    public final TapTimingState eventGate = new TapTimingState();
    public final NodeHolds holds = new NodeHolds();
    public final NodeTreeSerializer nodeCollector = new NodeTreeSerializer();
    public final SlotTable windowCache = new SlotTable();
    public final SpeechVolumeSmoother progressLimiter = new SpeechVolumeSmoother();
    public volatile CharSequence lastPackage;
    public final Map<Long, PendingIntent> pendingIntents = new ConcurrentHashMap<>();
    private final ScreenCache screenCache = new ScreenCache();
    /** Bumped for each full window walk, so an older walk still running stops. */
    private final AtomicInteger walkGeneration = new AtomicInteger();
    private final AtomicLong notificationSeq = new AtomicLong();
    private final Point screenSize = new Point();

    // ---- focus, actions, device state ----

    public FocusTracker focusTracker;
    public ServiceContext actions;
    public DeviceStateMonitor deviceState;
    private final DeviceEvents deviceEvents = new DeviceEvents();
    private ReaderBroadcastReceiver debugReceiver;
    private ReaderBroadcastReceiver configReceiver;

    // ---- gestures, own touch engine, practice ----

    public volatile int gestureState;
    public volatile TouchBridge tracker;
    public volatile boolean startupPending;
    public volatile boolean practiceMode;
    public volatile int voiceSource;
    public volatile int lastSwipeMm = -1;
    public volatile long lastSwipeMs;
    public final Hold hold = new Hold();
    public final GestureTracker clickDetector = new GestureTracker();
    private volatile boolean touchExplorationForced;
    private final Runnable holdExpiry = () -> releaseHold("timeout");
    private final Runnable practiceTimeout = new ServiceActionTask(16, this);

    // ---- OCR and game mode ----

    private OcrScanner ocr;
    public volatile boolean gameMode;
    public volatile boolean ocrWatchScheduled;
    public Runnable ocrWatchRunnable;
    private Runnable ocrWatchLoop;
    public volatile long ocrAllowedAtMs;
    public String lastAutoOcrKey;
    public long lastAutoOcrAt;
    public final GenerationHolder navCounter = new GenerationHolder();

    // ---- OCR item taps and pass-through ("direct touch") ----

    public final TouchState passThroughState = new TouchState();
    public volatile long passThroughMs;
    public volatile long passStartMs;
    public volatile boolean passThroughItemArea;
    public volatile long passThroughArmedAt;
    public Runnable passThroughCheck;
    private Runnable passThroughWatch;
    public volatile long earlyItemAreaStartMs;
    public volatile long touchStartMs;
    public volatile long touchEndMs;
    public volatile long injectedTapMs;
    public volatile long tapGuardUntil;
    public final GenerationHolder tapCounter = new GenerationHolder();
    public final GenerationHolder tapGeneration = new GenerationHolder();
    public final GenerationHolder ocrTapCounter = new GenerationHolder();
    public Lazy realTouchPackages;
    public Lazy tapStyleStore;
    public volatile int fingerItemIndex = -1;
    public volatile long fingerItemTime;
    public float lastTapX;
    public float lastTapY;
    public long lastTapTime;
    public int tapRepeat;
    public volatile int[] tappedItemBounds;
    /** The picture an injected tap or a pass-through session is compared against. */
    private volatile int[] pictureBaseline;

    // =====================================================================================
    // Lifecycle
    // =====================================================================================

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mainHandler = new Handler(Looper.getMainLooper());
        // The performance log (PerfLastLogActivity) and the stall log (STALL_LOG_SHARE) are written
        // under files/ while the reader runs; the stall watchdog polls during touches.
        PerfStats.appContext = getApplicationContext();
        PerfStats.logEnabled = true;
        walkerHandler = startThread("fsr-walker");
        workerHandler = startThread("fsr-worker");
        soundHandler = startThread("fsr-sound");
        fx = startThread("fsr-fx");
        fxHandler = fx;
        handler = walkerHandler;

        speech = new SpeechController(this);
        // The controller starts without an engine: the first TextToSpeech is made here.
        speech.recreateEngine();
        sounds = new SoundBank(this, true);
        keepAlive = new KeepAliveAudio();
        vibrator = getSystemService(Vibrator.class);
        micMute = new MicMuteController(this, handler, new ReaderCallback(1, this));

        windowCache.slots = new CacheSlot[0];
        eventSlots = new EventSlotPool(this);
        framePump = new FrameEventPump(this);
        focusTracker = new FocusTracker(new ShellAction(this, ReaderService.class, "findNodeById",
                "findNodeById(J)Landroid/view/accessibility/AccessibilityNodeInfo;", 6));
        actions = new ServiceContext(this, this, null);
        realTouchPackages = LazyKt.lazy(new LazyAction(3, this));
        // The tap method remembered per package (ReaderTask reads it) and the tap style stored
        // after a working tap (OcrTapCheck writes it) are one StyleStore, so what is stored is
        // read back.
        tapStyleStore = LazyKt.lazy(new LazyAction(6, this));
        passThroughCheck = new ReaderTickTask(1, this);
        passThroughWatch = new ReaderTickTask(3, this);
        ocrWatchLoop = new ReaderTickTask(4, this);
        // The re-armable watch is code 5, which runs the scene check (code 10) on the fx thread;
        // code 10 walks up to 400 nodes, too much for the main thread it is posted on.
        ocrWatchRunnable = new ServiceActionTask(5, this);

        instance = this;
        Core.INSTANCE.setEffects(this);

        deviceState = new DeviceStateMonitor(this);
        IntentFilter state = new IntentFilter();
        state.addAction(Intent.ACTION_SCREEN_ON);
        state.addAction(Intent.ACTION_SCREEN_OFF);
        state.addAction(Intent.ACTION_USER_PRESENT);
        state.addAction(Intent.ACTION_BATTERY_CHANGED);
        state.addAction(Intent.ACTION_POWER_CONNECTED);
        state.addAction(Intent.ACTION_POWER_DISCONNECTED);
        state.addAction(Intent.ACTION_BATTERY_LOW);
        register(deviceState.stateCallback, state);
        // The debug receiver takes this package's ".DEBUG" and is not exported, so only this app
        // (or a test) can inject gestures and OCR scans.
        debugReceiver = new ReaderBroadcastReceiver(0, this);
        register(debugReceiver, new IntentFilter(getPackageName() + ".DEBUG"));
        configReceiver = new ReaderBroadcastReceiver(1, this);
        register(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        try {
            deviceState.updateKeyguardState();
            deviceState.updateTimeOfDay();
        } catch (Throwable t) {
            Log.w("FSR.Service", "device state", t);
        }

        earlySpeak = !"0".equals(Core.INSTANCE.get("early_speak"));
        gestureBurstLegacy = Core.INSTANCE.flag("gesture_burst_legacy");
        progressSound = Core.INSTANCE.flag("progress_sound");
        micMute.syncRecordingCallback();
        soundHandler.post(sounds::initialize);
        soundHandler.post(() -> keepAlive.applyAudioSettings(this));
        // Code 7 resets the sounds and plays event 32, reader_on.
        soundHandler.post(new ServiceActionTask(7, this));
        updateScreenSize();
        // The strings the core speaks in (rd_rate), as the settings screen hands them.
        UtilsKt.loadStrings(this);
        walkerHandler.post(new ServiceActionTask(1, this));
        // Code 15 sets ScreenUtils.running from ocr99_legacy and arms the OCR watch; code 19 picks
        // own or Android gestures and the hold watch; code 9 re-applies the renice tweak.
        mainHandler.post(new ServiceActionTask(15, this));
        mainHandler.post(new ServiceActionTask(19, this));
        fx.post(new ServiceActionTask(9, this));
        mainHandler.postDelayed(new ReaderTickTask(2, this), 15000L);
    }

    @Override
    public void onInterrupt() {
        SpeechController s = speech;
        if (s != null) s.stopSpeaking();
        SoundBank b = sounds;
        if (b != null) b.stop();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        shutDown();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        shutDown();
        super.onDestroy();
    }

    private void shutDown() {
        if (instance != this) return;
        instance = null;
        PerfStats.logEnabled = false;
        PerfStats.gestureActive = false;
        // Kind 5 writes the summary and the recent lines to the performance log file.
        PerfStats.handler().post(new CleanupTask(5));
        if (Core.INSTANCE.getEffects() == this) Core.INSTANCE.setEffects(null);
        if (LightningAssistant.service == this) LightningAssistant.stopListening(false);
        TouchBridge t = tracker;
        if (t != null) t.unregister();
        unregister(deviceState != null ? deviceState.stateCallback : null);
        unregister(debugReceiver);
        unregister(configReceiver);
        try {
            if (deviceState != null) deviceState.sensorManager.unregisterListener(deviceState);
        } catch (Throwable ignored) {
        }
        MicMuteController mic = micMute;
        if (mic != null && mic.registered) {
            try {
                mic.audioManager.unregisterAudioRecordingCallback(mic.recordingCallback);
            } catch (Throwable ignored) {
            }
            mic.registered = false;
        }
        KeepAliveAudio k = keepAlive;
        if (k != null && k.track != null) k.closeTrack(k.track);
        SpeechController s = speech;
        if (s != null) {
            s.stopSpeaking();
            TextToSpeech tts = s.tts;
            if (tts != null) {
                try {
                    tts.shutdown();
                } catch (Throwable ignored) {
                }
            }
        }
        // Kind 0 releases the sound pool; quitSafely lets it run first.
        if (sounds != null) soundHandler.post(new SoundTask(sounds, 0));
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        for (HandlerThread thread : threads) thread.quitSafely();
        if (focusTracker != null) focusTracker.thread.quitSafely();
        if (actions != null) actions.handler.getLooper().quitSafely();
    }

    private Handler startThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        threads.add(thread);
        return new Handler(thread.getLooper());
    }

    private void register(ReaderBroadcastReceiver receiver, IntentFilter filter) {
        try {
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(receiver, filter);
        } catch (Throwable t) {
            Log.w("FSR.Service", "register receiver", t);
        }
    }

    private void unregister(ReaderBroadcastReceiver receiver) {
        if (receiver == null) return;
        try {
            unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

    // =====================================================================================
    // Accessors
    // =====================================================================================

    public SpeechController getSpeech() {
        return speech;
    }

    public SoundBank getSounds() {
        return sounds;
    }

    public Handler getWalkerHandler() {
        return walkerHandler;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public DeviceEvents getDeviceEvents() {
        return deviceEvents;
    }

    public ScreenCache screenCache() {
        return screenCache;
    }

    /** The OCR front end, created on first use. */
    public synchronized OcrScanner getOcr() {
        if (ocr == null) ocr = new OcrScanner();
        return ocr;
    }

    // =====================================================================================
    // Effects of the core
    // =====================================================================================

    /**
     * Effect sink of the native core (Core.onEffect / Core.onNav). It runs on the core's calling
     * thread, which may be the main thread or a worker: work that reads nodes goes to the walker
     * thread, UI work to the main thread and actions to ServiceContext's own thread.
     */
    public void handleEffect(int kind, long id, int v1, int v2, String text) {
        if (speech == null) return;
        switch (kind) {
            case Core.SPEAK: {
                // v1 is the speech code (barriers report Core.speechDone), bit 0 of v2 queues
                // instead of interrupting. Bit 1 (earcon) is not read: speak has no earcon argument.
                if (speechLogEnabled) Log.i("FSR.Speech", "speak [" + v1 + "/" + v2 + "] " + text);
                if (text == null || text.isEmpty()) {
                    if (v1 >= Core.POLITE_TAG_BASE) Core.speechDone(v1);
                    return;
                }
                speech.speak(text, (v2 & 1) == 0, v1, 0, 0);
                return;
            }
            case Core.STOP:
                speech.stopSpeaking();
                return;
            case Core.EARCON:
                // An item action picked (FocusNav) plays its own outcome earcon when activated.
                if (v1 == 2 && FocusNav.lastNode != null) return;
                // Id 1 (the navigation target counts as clicked) cuts off the sound still playing
                // first (ServiceTask kind 1); otherwise the earcon plays over it (kind 6).
                soundHandler.post(new ServiceTask(this, v1, id != 0 ? 1 : 6));
                return;
            case Core.FOCUS:
                navCounter.generation++;
                // Show-on-screen is always asked for; DeferredTask only scrolls a node that is off
                // screen or has no bounds, so v1 is not needed to choose it.
                focusTracker.pending.set(new TimestampedFlag(id, true));
                if (focusTracker.running.compareAndSet(false, true)) focusTracker.handler.post(focusTracker.binder);
                return;
            case Core.CLICK:
            case Core.LONG_CLICK:
                walkerHandler.post(new NodeActionTask2(this, id, kind, 1));
                return;
            case Core.SCROLL:
                walkerHandler.post(new NodeActionTask2(this, id, v1, 0));
                return;
            case Core.REFRESH:
                // Id 0 walks the active window, a window id with low half 0 that window.
                walkerHandler.post(() -> {
                    if ((int) id != 0) refreshNode((int) (id >> 32), (int) id);
                    else if (id != 0) sendWindow((int) (id >> 32));
                    else sendActiveWindow();
                });
                return;
            case Core.WINDOWS:
                walkerHandler.post(new ServiceActionTask(1, this));
                return;
            case Core.ACTION: {
                // runAction may block (up to 13 s for YT_PLAY), so it never runs on the main thread:
                // a synchronous request (v1 1) runs here only when this is not the main thread.
                UiActionTask task = new UiActionTask(actions, text, 0);
                if (v1 == 1 && Looper.myLooper() != Looper.getMainLooper()) task.run();
                else actions.handler.post(task);
                return;
            }
            case Core.COPY:
                mainHandler.post(new ClipOrSpeakTask(this, text, 0));
                return;
            case Core.OCR:
                fxHandler.post(() -> getOcr().recognize(v1, id, text));
                return;
            case Core.TAP:
                mainHandler.post(new ReaderTask(this, v1, v2, 1));
                return;
            case Core.VIBRATE:
                mainHandler.post(new ServiceTask(this, v1, 0));
                return;
            case Core.APPLY:
                mainHandler.post(this::reloadConfig);
                return;
            case Core.WEB_NAV:
                walkerHandler.post(new HtmlActionTask(this, id, v1, v2));
                return;
            case Core.ASK:
                mainHandler.post(new CommandTask(this, v1, id, text));
                return;
            case Core.EDIT:
                walkerHandler.post(new ServiceRunnable(this, id, v1, v2, text));
                return;
            default:
                Log.w("FSR.Service", "unknown effect " + kind);
        }
    }

    // =====================================================================================
    // Accessibility events
    // =====================================================================================

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || framePump == null) return;
        int type = event.getEventType();
        long now = SystemClock.uptimeMillis();
        switch (type) {
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                touchStartMs = now;
                lastInteractionMs = now;
                PerfStats.gestureActive = true;
                PerfStats.handler().post(PerfStats.stallPoller);
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                touchEndMs = now;
                lastInteractionMs = now;
                PerfStats.gestureActive = false;
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START:
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END:
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                lastInteractionMs = now;
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                CharSequence pkg = event.getPackageName();
                walkerHandler.post(new DispatchRunnable(pkg, this, 8));
                walkerHandler.post(new ServiceActionTask(1, this));
                if (Core.INSTANCE.flag("auto_ocr")) {
                    mainHandler.removeCallbacks(ocrWatchRunnable);
                    mainHandler.postDelayed(ocrWatchRunnable, 1000L);
                }
                break;
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                walkerHandler.post(new ServiceActionTask(8, this));
                break;
            default:
                break;
        }
        int cls = filterClass(event, type);
        // Without the core nothing can filter or use the events (filterBatch would throw).
        if (cls == 0 || !Core.INSTANCE.getReady()) return;
        long signature = signature(event, type);
        if (progressSound && (type == AccessibilityEvent.TYPE_VIEW_SELECTED
                || (type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                && (event.getContentChangeTypes() & AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION) != 0))) {
            // The item tracker keys its slots by the event's source signature, so the changes of
            // one slider are filtered together.
            workerHandler.post(new BackgroundTask(copyOf(event), this, signature));
        }
        enqueue(event, type, cls, signature, now);
    }

    /**
     * Writes one slot of the frame pump. Slot layout (32 little-endian bytes, the one the core's
     * filterBatch reads): +0 event type, +4 the filter class (F_*) that comes back as
     * dispatchEvent's 2nd argument, +8 content change types, +12 window id, +16/+20 low and high
     * word of the signature, +24 the route asked for (3 urgent, 11 deliver, 4 toast), +28 low 32
     * bits of the uptime in ms.
     */
    private void enqueue(AccessibilityEvent event, int type, int cls, long signature, long now) {
        FrameEventPump pump = framePump;
        if (pump.pendingCount >= pump.events.length) pump.drainBatch();
        int i = pump.pendingCount;
        int route;
        AccessibilityEvent copy = null;
        CharSequence text = null;
        if (cls == Core.F_ANNOUNCE && type == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            route = 4;
            text = eventText(event);
        } else {
            route = cls == Core.F_FOCUSED || cls == Core.F_HOVER || cls == Core.F_TEXT ? 3 : 11;
            copy = copyOf(event);
        }
        int off = i * 32;
        ByteBuffer b = pump.buffer;
        b.putInt(off, type);
        b.putInt(off + 4, cls);
        b.putInt(off + 8, event.getContentChangeTypes());
        b.putInt(off + 12, event.getWindowId());
        b.putInt(off + 16, (int) signature);
        b.putInt(off + 20, (int) (signature >>> 32));
        b.putInt(off + 24, route);
        b.putInt(off + 28, (int) now);
        pump.events[i] = copy;
        pump.texts[i] = text;
        pump.pendingCount = i + 1;
        if (!pump.frameScheduled) {
            pump.frameScheduled = true;
            ((Choreographer) pump.choreographer.getValue()).postFrameCallback(pump);
        }
    }

    /** The core's filter class (Core.F_*) for an event type, or 0 for events the core does not get. */
    private static int filterClass(AccessibilityEvent event, int type) {
        switch (type) {
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                return Core.F_HOVER;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return Core.F_FOCUSED;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                return Core.F_NODE_UPDATE;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
            case AccessibilityEvent.TYPE_WINDOWS_CHANGED:
                return Core.F_WINDOWS;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                return Core.F_TEXT;
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                // A notification carries its Notification; anything else is a toast.
                return event.getParcelableData() instanceof Notification ? Core.F_NOTIFY : Core.F_ANNOUNCE;
            case AccessibilityEvent.TYPE_ANNOUNCEMENT:
                return Core.F_ANNOUNCE;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                return Core.F_TOUCH;
            default:
                return 0;
        }
    }

    /** Window id in the high word, a hash of class name and type in the low word. */
    private static long signature(AccessibilityEvent event, int type) {
        CharSequence c = event.getClassName();
        int low = (c != null ? c.toString().hashCode() : 0) * 31 + type;
        return ((long) event.getWindowId() << 32) | (low & 0xffffffffL);
    }

    /** Events outlive the callback, so the service keeps its own copy. */
    private static AccessibilityEvent copyOf(AccessibilityEvent event) {
        if (Build.VERSION.SDK_INT >= 30) return ServiceApi.copyEvent(event);
        return AccessibilityEvent.obtain(event);
    }

    private static String eventText(AccessibilityEvent event) {
        List<CharSequence> parts = event.getText();
        String text = parts == null || parts.isEmpty() ? "" : TextUtils.join(" ", parts);
        if (text.trim().isEmpty() && event.getContentDescription() != null) text = event.getContentDescription().toString();
        return text;
    }

    /**
     * Receives each event the core let through (FrameEventPump) and hands it to a pooled task on the
     * walker thread; route 3 (urgent) goes to the front of that queue.
     */
    public void dispatchEvent(AccessibilityEvent e, int filterClass, long signature, int route) {
        EventSlotPool pool = eventSlots;
        int n = pool.slots.length;
        for (int tries = 0; tries < n; tries++) {
            int i = pool.cursor;
            pool.cursor = (i + 1) % n;
            if (pool.slotBusy.compareAndSet(i, 0, 1)) {
                AccessibilityEventTask task = pool.slots[i];
                task.pendingEvent = e;
                task.filterClass = filterClass;
                task.eventTime = e.getEventTime();
                task.eventFlags = e.getContentChangeTypes();
                if (route == 3) walkerHandler.postAtFrontOfQueue(task);
                else walkerHandler.post(task);
                return;
            }
        }
        // All 64 slots are waiting: the event is dropped.
        if (Build.VERSION.SDK_INT < 30) e.recycle();
    }

    /**
     * Handles one event on the walker thread, with its time and content change types as
     * AccessibilityEventTask and ReaderTickTask pass them; change types -1 marks an event flushed
     * after a deferral. filterClass is the filter class (Core.F_*) the event was enqueued with.
     */
    public void handleEvent(AccessibilityEvent e, int filterClass, long eventTime, int changeTypes) {
        boolean keep = false;
        try {
            if (changeTypes != -1 && filterClass == Core.F_NODE_UPDATE && SystemClock.uptimeMillis() - lastInteractionMs < 250) {
                // While the user interacts, content changes wait: a stored single node by its key,
                // anything else as the whole event.
                AccessibilityNodeInfo source = (changeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE) == 0 ? e.getSource() : null;
                long key = source != null ? nodeKey(source) : 0L;
                if (key != 0 && findNodeById(key) != null) {
                    deferredNodes.add(key);
                } else {
                    pendingEvents.add(new Triple<>(e, filterClass, eventTime));
                    keep = true;
                }
                if (deferredFlag.compareAndSet(false, true)) walkerHandler.postDelayed(new ReaderTickTask(0, this), 250L);
                return;
            }
            switch (filterClass) {
                case Core.F_HOVER:
                    sendNodes(Core.P_HOVER, e.getSource(), 64);
                    break;
                case Core.F_FOCUSED: {
                    AccessibilityNodeInfo source = e.getSource();
                    // Accessibility focus on another item ends the item-action selection made on
                    // the one before, so activating the new item does not run the action picked
                    // for the old one (NodeActionTask2, doubleTapAction).
                    AccessibilityNodeInfo picked = FocusNav.lastNode;
                    if (picked != null && source != null && e.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
                            && nodeKey(picked) != nodeKey(source)) {
                        FocusNav.stop(this);
                    }
                    sendNodes(Core.P_FOCUSED, source, 64);
                    break;
                }
                case Core.F_NODE_UPDATE: {
                    // A flushed event (-1) waited as a whole event, so its subtree is read.
                    boolean subtree = changeTypes == -1 || (changeTypes & AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE) != 0;
                    sendNodes(Core.P_UPDATE, e.getSource(), subtree ? 2000 : 1);
                    break;
                }
                case Core.F_WINDOWS:
                    sendActiveWindow();
                    break;
                case Core.F_TEXT:
                    sendText(e);
                    break;
                case Core.F_NOTIFY:
                    sendNotification(e);
                    break;
                case Core.F_ANNOUNCE: {
                    String text = eventText(e);
                    if (!text.isEmpty()) Core.announce(text);
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable th) {
            Log.w("FSR.Service", "event " + filterClass, th);
        } finally {
            if (!keep && Build.VERSION.SDK_INT < 30) {
                try {
                    e.recycle();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Text events go to Core.text. A selection change is sent with changed false,
     * start = selection start and added = the selected length. An empty field's event carries its
     * hint, so the text goes as empty when the change leaves none, or the item count (the text's
     * length) is 0.
     */
    private void sendText(AccessibilityEvent e) {
        String after = TextUtils.join("", e.getText());
        if (e.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {
            CharSequence before = e.getBeforeText();
            if (before != null && before.length() - e.getRemovedCount() + e.getAddedCount() == 0) after = "";
            Core.text(true, before != null ? before.toString() : "", after, e.getFromIndex(), e.getRemovedCount(), e.getAddedCount());
        } else {
            int from = e.getFromIndex();
            int to = e.getToIndex();
            if (e.getItemCount() == 0) after = "";
            Core.text(false, after, after, from, 0, Math.max(0, to - from));
        }
    }

    /**
     * Keeps the content intent for the notification history (ActionLambda reads pendingIntents)
     * and hands "pkg\napp\ntitle\ntext" (arg 1: the package leads, for the per-app reading mode)
     * to the core under a fresh uid.
     */
    private void sendNotification(AccessibilityEvent e) {
        Parcelable data = e.getParcelableData();
        if (!(data instanceof Notification)) return;
        Notification n = (Notification) data;
        long uid = notificationSeq.incrementAndGet();
        if (n.contentIntent != null) pendingIntents.put(uid, n.contentIntent);
        String pkg = e.getPackageName() != null ? e.getPackageName().toString() : "";
        String app = pkg;
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            app = pm.getApplicationLabel(ai).toString();
        } catch (Throwable ignored) {
        }
        Bundle extras = n.extras;
        CharSequence title = extras != null ? extras.getCharSequence(Notification.EXTRA_TITLE) : null;
        CharSequence body = extras != null ? extras.getCharSequence(Notification.EXTRA_TEXT) : null;
        if (body == null) body = eventText(e);
        Core.INSTANCE.call(Core.EV_NOTIF, uid, 1, pkg + "\n" + app + "\n" + (title != null ? title : "") + "\n" + body);
    }

    public void announceToast(CharSequence text) {
        if (text == null || text.length() == 0) return;
        try {
            Core.announce(text.toString());
        } catch (Throwable t) {
            Log.w("FSR.Service", "toast", t);
        }
    }

    // =====================================================================================
    // Node store
    // =====================================================================================

    /** The core's id of a node: window id in the high half, node hash in the low half. */
    private static long nodeKey(AccessibilityNodeInfo node) {
        return ((long) node.getWindowId() << 32) | (node.hashCode() & 0xffffffffL);
    }

    private LongRefTable tableFor(int windowId) {
        synchronized (windowCache) {
            return windowCache.slotFor(windowId);
        }
    }

    /**
     * Serialises the tree under node (at most maxNodes records) and hands it to the core in mode;
     * a one-node read tells the core that the node's children were skipped, not gone.
     */
    private void sendNodes(int mode, AccessibilityNodeInfo node, int maxNodes) {
        if (node == null) return;
        int windowId = node.getWindowId();
        synchronized (nodeCollector) {
            LongRefTable refs = tableFor(windowId);
            if (!nodeCollector.serialize(node, windowId, refs, maxNodes, walkGeneration, walkGeneration.get(), 0L)) return;
            Core.nodes(mode, windowId, maxNodes == 1, nodeCollector.nodeBuffer, nodeCollector.nodeCount, nodeCollector.textBuffer, nodeCollector.textOffset);
        }
    }

    /** Walks the active window again for the core (P_REFRESH); a newer walk stops this one. */
    private void sendActiveWindow() {
        walkGeneration.incrementAndGet();
        AccessibilityNodeInfo root;
        try {
            root = getRootInActiveWindow();
        } catch (Throwable t) {
            root = null;
        }
        sendNodes(Core.P_REFRESH, root, 2000);
    }

    /** Walks the window of that id for the core (P_REFRESH), as READER_WINDOW_NEXT/PREV ask. */
    private void sendWindow(int windowId) {
        walkGeneration.incrementAndGet();
        AccessibilityNodeInfo root = null;
        try {
            for (AccessibilityWindowInfo w : getWindows()) {
                if (w.getId() == windowId) root = Build.VERSION.SDK_INT >= 33 ? AccessibilityHelper.getWindowRoot(w) : w.getRoot();
            }
        } catch (Throwable ignored) {
        }
        // A window with no root hands the core an empty walk of it.
        if (root == null) Core.nodes(Core.P_REFRESH, windowId, false, null, 0, null, 0);
        else sendNodes(Core.P_REFRESH, root, 2000);
    }

    /** Looks a node up by the core's id ("High half is the window id, low half the node id"). */
    public AccessibilityNodeInfo findNodeById(long id) {
        LongRefTable table;
        synchronized (windowCache) {
            table = windowCache.find((int) (id >> 32));
        }
        if (table == null || id == 0) return null;
        try {
            AtomicLongArray keys = table.longs;
            AtomicReferenceArray refs = table.refs;
            int n = Math.min(keys.length(), refs.length());
            int mask = keys.length() - 1;
            int slot = ReaderUtils.hashLong(id) & mask;
            for (int probe = 0; probe < n; probe++) {
                long key = keys.get(slot);
                if (key == id) return (AccessibilityNodeInfo) refs.get(slot);
                if (key == 0) return null;
                slot = (slot + 1) & mask;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Releases a held node. The int id is the node's low half (its hash); its reference is
     * dropped from every window table, the key stays so lookups keep probing past it.
     */
    public void releaseNode(int id) {
        CacheSlot[] slots = windowCache.slots;
        if (slots == null) return;
        for (CacheSlot s : slots) {
            AtomicLongArray keys = s.value.longs;
            AtomicReferenceArray refs = s.value.refs;
            int n = Math.min(keys.length(), refs.length());
            for (int i = 0; i < n; i++) {
                long key = keys.get(i);
                if (key != 0 && (int) key == id) refs.set(i, null);
            }
        }
    }

    /** Refreshes the node packed as (window id, node hash) and sends its record (P_UPDATE). */
    public void refreshNode(int windowId, int nodeHash) {
        AccessibilityNodeInfo node = findNodeById(((long) windowId << 32) | (nodeHash & 0xffffffffL));
        if (node == null) return;
        try {
            if (!node.refresh()) return;
        } catch (Throwable t) {
            return;
        }
        sendNodes(Core.P_UPDATE, node, 1);
    }

    /**
     * Re-reads for the core the subtree of the node (window id, node hash) that ReaderTask kinds
     * 2/4 post after a scroll.
     */
    public void rereadSubtree(int windowId, int nodeHash) {
        AccessibilityNodeInfo node = findNodeById(((long) windowId << 32) | (nodeHash & 0xffffffffL));
        if (node == null) return;
        try {
            node.refresh();
        } catch (Throwable ignored) {
        }
        sendNodes(Core.P_REFRESH, node, 512);
    }

    /** Step 0 of GestureProbe, 800 ms after a scroll: the scrolled node is read once more. */
    public void rereadScrolledNode(int windowId, int nodeHash) {
        rereadSubtree(windowId, nodeHash);
    }

    /** Finds the deepest visible node under (x, y), children drawn last (on top) first. */
    public static AccessibilityNodeInfo findNodeAt(AccessibilityNodeInfo root, int x, int y, Rect tmp, int depth) {
        if (root == null || depth > 80) return null;
        root.getBoundsInScreen(tmp);
        if (!tmp.contains(x, y) || !root.isVisibleToUser()) return null;
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            AccessibilityNodeInfo child;
            try {
                child = root.getChild(i);
            } catch (Throwable t) {
                child = null;
            }
            AccessibilityNodeInfo found = findNodeAt(child, x, y, tmp, depth + 1);
            if (found != null) return found;
        }
        return root;
    }

    // =====================================================================================
    // Windows and screen
    // =====================================================================================

    /**
     * Sends the window list to the core: 8 ints per window (id, type, layer, 1 active | 2 focused,
     * left, top, right, bottom) and the package of the first application window. Tables of windows
     * that are gone are dropped.
     */
    public void updateWindows() {
        List<AccessibilityWindowInfo> windows;
        try {
            windows = getWindows();
        } catch (Throwable t) {
            return;
        }
        int[] packed = new int[windows.size() * 8];
        Set<Integer> ids = new HashSet<>();
        String firstPkg = "";
        Rect r = new Rect();
        int i = 0;
        for (AccessibilityWindowInfo w : windows) {
            w.getBoundsInScreen(r);
            ids.add(w.getId());
            packed[i] = w.getId();
            packed[i + 1] = w.getType();
            packed[i + 2] = w.getLayer();
            packed[i + 3] = (w.isActive() ? 1 : 0) | (w.isFocused() ? 2 : 0);
            packed[i + 4] = r.left;
            packed[i + 5] = r.top;
            packed[i + 6] = r.right;
            packed[i + 7] = r.bottom;
            i += 8;
            if (firstPkg.isEmpty() && w.getType() == AccessibilityWindowInfo.TYPE_APPLICATION) {
                try {
                    AccessibilityNodeInfo root = w.getRoot();
                    if (root != null && root.getPackageName() != null) firstPkg = root.getPackageName().toString();
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            Core.windows(packed, firstPkg);
        } catch (Throwable t) {
            Log.w("FSR.Service", "windows", t);
        }
        synchronized (windowCache) {
            ArrayList<CacheSlot> kept = new ArrayList<>();
            for (CacheSlot s : windowCache.slots) if (ids.contains(s.key)) kept.add(s);
            windowCache.slots = kept.toArray(new CacheSlot[0]);
        }
    }

    public void updateScreenSize() {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getSystemService(WindowManager.class).getDefaultDisplay().getRealMetrics(dm);
            synchronized (screenSize) {
                screenSize.set(dm.widthPixels, dm.heightPixels);
            }
            Core.setScreen(dm.widthPixels, dm.heightPixels);
        } catch (Throwable t) {
            Log.w("FSR.Service", "screen size", t);
        }
    }

    public Point getScreenSize() {
        synchronized (screenSize) {
            return new Point(screenSize);
        }
    }

    /** Top-left corner of the active window, (0, 0) when unknown. */
    public Point windowOffset() {
        Rect r = new Rect();
        try {
            for (AccessibilityWindowInfo w : getWindows()) {
                if (w.isActive()) {
                    w.getBoundsInScreen(r);
                    return new Point(r.left, r.top);
                }
            }
        } catch (Throwable ignored) {
        }
        return new Point();
    }

    /** Package of the active window, else the last foreground package, else "?". */
    public String currentPackage() {
        try {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null && root.getPackageName() != null) return root.getPackageName().toString();
        } catch (Throwable ignored) {
        }
        return foregroundPackage();
    }

    public String foregroundPackage() {
        CharSequence p = lastPackage;
        return p != null ? p.toString() : "?";
    }

    // =====================================================================================
    // Speech, sounds, settings
    // =====================================================================================

    /**
     * SPEECH_MUTE_TOGGLE. Unlike SPEECH_MODE_TOGGLE (cues 88/89) it answers with the
     * speech_off (35) or speech_on (34) cue.
     */
    public void toggleSpeechMute() {
        boolean mute = !speechMuted;
        speechMuted = mute;
        if (mute) speech.stopSpeaking();
        speech.silenced = mute;
        sounds.playCue(mute ? 35 : 34, true);
    }

    /** fast_mode or progress_sound changed: the sound bank loads again from the settings. */
    public void readSoundSettings() {
        progressSound = Core.INSTANCE.flag("progress_sound");
        soundHandler.post(sounds::reloadIfLoaded);
    }

    /** The cue after the click detector is reset: the activate sound (event 2). */
    public void playSoundCue() {
        sounds.play(2);
    }

    /** Everything read from the settings again, e.g. after a config import or an APPLY effect. */
    public void reloadConfig() {
        earlySpeak = !"0".equals(Core.INSTANCE.get("early_speak"));
        gestureBurstLegacy = Core.INSTANCE.flag("gesture_burst_legacy");
        speech.loadFlags();
        speech.refreshEngine();
        readSoundSettings();
        soundHandler.post(() -> keepAlive.applyAudioSettings(this));
        if (micMute != null) micMute.syncRecordingCallback();
        deviceState.updateKeyguardState();
        mainHandler.post(new ServiceActionTask(15, this));
        mainHandler.post(new ServiceActionTask(19, this));
    }

    /** A notice (English, e.g. "remembered for <pkg>") is a toast and a log line, not speech. */
    public void showNotice(String text, long ms) {
        DiagnosticLog.logLine("notice: " + text);
        mainHandler.post(() -> Toast.makeText(this, text, ms >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }

    // =====================================================================================
    // Gestures, own touch engine, practice mode
    // =====================================================================================

    @Override
    @SuppressWarnings("deprecation")
    protected boolean onGesture(int gestureId) {
        onSystemGesture(gestureId);
        return true;
    }

    /** A system (Android) gesture, or one the debug receiver injects. */
    public void onSystemGesture(int gestureId) {
        lastInteractionMs = SystemClock.uptimeMillis();
        voiceSource = 0;
        navCounter.generation++;
        // With FLAG_SERVICE_HANDLES_DOUBLE_TAP (ServiceAction mode 0) the double tap comes here.
        if ((gestureId == GESTURE_DOUBLE_TAP || gestureId == GESTURE_DOUBLE_TAP_AND_HOLD)
                && doubleTapAction(gestureId == GESTURE_DOUBLE_TAP_AND_HOLD)) return;
        deviceEvents.onGesture();
        runOwnGesture(gestureId);
    }

    /** Start of a gesture the own engine recognised (TouchBridge action 6). */
    public void onOwnGesture(int param) {
        voiceSource = 1;
        lastInteractionMs = SystemClock.uptimeMillis();
        TouchBridge t = tracker;
        if (t != null && t.pendingEvents.size() > 1) {
            MotionEvent first = t.pendingEvents.get(0);
            MotionEvent last = t.pendingEvents.get(t.pendingEvents.size() - 1);
            float px = (float) Math.hypot(last.getX() - first.getX(), last.getY() - first.getY());
            float dpmm = getResources().getDisplayMetrics().xdpi / 25.4f;
            if (dpmm > 0) {
                lastSwipeMm = Math.round(px / dpmm);
                lastSwipeMs = lastInteractionMs;
            }
        }
        mainHandler.post(new ServiceTask(this, param, 9));
    }

    /**
     * Runs the actions the core has for the gesture code. Own-engine gestures (through
     * ServiceTask kind 9) and system gestures both go to Core.gesture, the core's only gesture entry.
     */
    public void runOwnGesture(int code) {
        try {
            Core.gesture(code);
        } catch (Throwable t) {
            Log.w("FSR.Service", "gesture " + code, t);
        }
    }

    /** The gesture's timing starts at startNanos (the finger's last UP when it was under 50 ms ago). */
    public void beginGesture(long startNanos) {
        PerfStats.gestureStartNanos = startNanos;
        lastInteractionMs = SystemClock.uptimeMillis();
    }

    /**
     * The own engine's double tap (false) or double-tap-and-hold (true): an active item-action
     * selection (FocusNav) takes it; otherwise the controller clicks.
     */
    public boolean doubleTapAction(boolean longPress) {
        if (FocusNav.lastNode == null) return false;
        LazyAction activate = new LazyAction(longPress ? 2 : 1, this);
        mainHandler.post(activate::invoke);
        return true;
    }

    /** Own gestures (API 33, own_gestures on) through TouchBridge, else Android gestures. */
    public void refreshGestureMode() {
        boolean own = Build.VERSION.SDK_INT >= 33 && Core.INSTANCE.flag("own_gestures");
        TouchBridge t = tracker;
        if (!own) {
            if (t != null) t.unregister();
            return;
        }
        if (t == null) {
            t = new TouchBridge(this);
            tracker = t;
        }
        if (t.isRegistered() || !t.register()) return;
        startupPending = false;
        // The probe falls back to Android gestures if no touch arrives in the next 10 s.
        mainHandler.postDelayed(new GestureProbe(this, TouchBridge.eventCount, 1), 10000L);
    }

    /**
     * FLAG_REQUEST_TOUCH_EXPLORATION_MODE is asked for while practice forces it, or while
     * no hold is active; a hold lets touches reach the app.
     */
    public void setTouchExplorationFlag(boolean on) {
        touchExplorationForced = on;
        applyTouchExploration();
    }

    private void applyTouchExploration() {
        try {
            AccessibilityServiceInfo info = getServiceInfo();
            if (info == null) return;
            boolean want = touchExplorationForced || !hold.active;
            int flags = want ? info.flags | AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE
                    : info.flags & ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
            if (flags != info.flags) {
                info.flags = flags;
                setServiceInfo(info);
            }
        } catch (Throwable t) {
            Log.w("FSR.Service", "touch exploration", t);
        }
    }

    /**
     * Leaves practice mode from the overlay's exit button or its time limit: the core's
     * practice_mode flag is toggled back, and CommandTask's end branch removes the overlay.
     */
    public void dismissPractice() {
        if (Core.INSTANCE.flag("practice_mode")) Core.runNamed("PRACTICE_TOGGLE");
        mainHandler.post(new CommandTask(this, 7, 0L, ""));
    }

    /**
     * Re-arms the watches. The hold ends at its time, and practice mode ends after
     * practice_timeout_min minutes (0 = no limit).
     */
    public void updateHoldWatch() {
        mainHandler.removeCallbacks(holdExpiry);
        mainHandler.removeCallbacks(practiceTimeout);
        if (hold.active) mainHandler.postAtTime(holdExpiry, hold.until);
        int minutes = Core.INSTANCE.int_("practice_timeout_min", 0);
        if (practiceMode && minutes > 0) mainHandler.postDelayed(practiceTimeout, minutes * 60000L);
        applyTouchExploration();
    }

    /** The hold lets touches through to the app (no touch exploration) for ms. */
    public void acquireHold(String reason, long ms) {
        hold.active = true;
        hold.until = SystemClock.uptimeMillis() + ms;
        DiagnosticLog.logLine("hold: on for " + ms + " ms (" + reason + ")");
        sounds.play(92);
        updateHoldWatch();
    }

    public void releaseHold(String reason) {
        if (!hold.active) return;
        hold.active = false;
        DiagnosticLog.logLine("hold: off (" + reason + ")");
        sounds.play(93);
        updateHoldWatch();
    }

    public String engineStatus() {
        TouchBridge t = tracker;
        if (t != null && t.isRegistered()) {
            return "own gesture engine, state " + TouchBridge.controllerState + ", " + TouchBridge.eventCount + " touch events";
        }
        String error = TouchBridge.lastError;
        return "Android gestures, API " + Build.VERSION.SDK_INT + (error == null || error.isEmpty() ? "" : ", own engine: " + error);
    }

    public String diagnosticText() {
        return "events " + TouchBridge.eventCount + ", gestures " + TouchBridge.actionCount + ", state " + TouchBridge.controllerState
                + ", touch exploration " + (touchExplorationForced || !hold.active ? "on" : "off");
    }

    // =====================================================================================
    // OCR and game mode
    // =====================================================================================

    /** Game mode: the screen needs OCR; turning it on starts the OCR watch loop (auto_ocr_screen). */
    public void setGameMode(String reason, boolean on) {
        if (gameMode != on) DiagnosticLog.logLine("game mode " + (on ? "on" : "off") + ": " + reason);
        gameMode = on;
        if (on && !ocrWatchScheduled && Core.INSTANCE.flag("auto_ocr_screen")) {
            ocrWatchScheduled = true;
            // The scene check has just asked for a full OCR, so the loop's own scans wait 2 s.
            ocrAllowedAtMs = SystemClock.uptimeMillis() + 2000L;
            mainHandler.postDelayed(ocrWatchLoop, 1000L);
        }
    }

    // =====================================================================================
    // Injected taps and pass-through ("direct touch")
    // =====================================================================================

    /** Injects a tap at (x, y), a long press when NodeActionTask2's RectTapTask asks for one. */
    public void tapAt(float x, float y, boolean longPress) {
        long duration = longPress ? ViewConfiguration.getLongPressTimeout() + 100L : 60L;
        dispatchGesture(tapGesture(x, y, duration), null, mainHandler);
    }

    private static GestureDescription tapGesture(float x, float y, long durationMs) {
        Path p = new Path();
        p.moveTo(Math.max(0f, x), Math.max(0f, y));
        return new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0L, Math.max(1L, durationMs))).build();
    }

    /** One OCR-item tap; a first try is retried once when cancelled, then the screen is read again. */
    public void tapOcrItem(float x, float y, long durationMs, int seq, boolean retry) {
        long now = SystemClock.uptimeMillis();
        TapGestureCallback cb = new TapGestureCallback(seq, retry, x, y, durationMs, now, this, x, y);
        if (!dispatchGesture(tapGesture(x, y, durationMs), cb, mainHandler)) {
            DiagnosticLog.logLine("ocr tap #" + (seq + 1) + ": dispatch refused");
        }
        if (!retry) {
            int gen = ++ocrTapCounter.generation;
            fxHandler.postDelayed(new ServiceTask2(this, gen, 0, null), 1200L);
        }
    }

    /**
     * Injects a tap in the style methods[repeat] (the one remembered for pkg leads, each repeat tries
     * the next). The picture before the tap is taken first, so the check afterwards can tell whether
     * the tap worked.
     */
    public void injectTap(int tapId, float x, float y, int repeat, String pkg, List methods, long startedAt) {
        final int gen = ++ocrTapCounter.generation;
        injectedTapMs = SystemClock.uptimeMillis();
        takePicture(grid -> {
            pictureBaseline = grid;
            mainHandler.post(new ServiceCallTask(this, repeat, x, y, gen, pkg, methods, startedAt));
        });
    }

    /**
     * Injects the tap in the style order[actionIndex]; the result goes through DelayedPost and
     * ServiceStateRunnable to the picture check (comparePicture with OcrTapCheck).
     */
    public void tapWithStyle(int actionIndex, float x, float y, int seq, String pkg, List order, long enqueuedUptimeMs) {
        if (seq != ocrTapCounter.generation || order == null || order.isEmpty()) return;
        TapStyle style = (TapStyle) order.get(Math.min(actionIndex, order.size() - 1));
        List strokes = StrokePatterns.strokesFor(style);
        DelayedPost finisher = new DelayedPost(this, seq, style, pkg, order, x, y, actionIndex, enqueuedUptimeMs);
        OcrTapCallback done = new OcrTapCallback(actionIndex, style, x, y, SystemClock.uptimeMillis(), finisher);
        float px = Math.max(0f, x);
        float py = Math.max(0f, y);
        boolean sent;
        try {
            Stroke first = (Stroke) strokes.get(0);
            if (first.continuing) {
                Path p = new Path();
                p.moveTo(px, py);
                p.lineTo(px + first.dx, py + first.dy);
                GestureDescription.StrokeDescription sd = new GestureDescription.StrokeDescription(p, first.startMs, first.durationMs, true);
                OcrMoveCallback move = new OcrMoveCallback(sd, strokes, finisher, this, done, px, first, py, actionIndex);
                sent = dispatchGesture(new GestureDescription.Builder().addStroke(sd).build(), move, mainHandler);
            } else {
                GestureDescription.Builder b = new GestureDescription.Builder();
                for (Object o : strokes) {
                    Stroke s = (Stroke) o;
                    Path p = new Path();
                    p.moveTo(px + s.dx, py + s.dy);
                    b.addStroke(new GestureDescription.StrokeDescription(p, s.startMs, s.durationMs));
                }
                sent = dispatchGesture(b.build(), done, mainHandler);
            }
        } catch (Throwable t) {
            sent = false;
        }
        if (!sent) finisher.invoke();
    }

    /**
     * Compares the screen with the kept picture: cb gets true when the screen changed against it,
     * false when not, null when there is no picture to compare.
     * Mode 0 follows an injected tap, mode 6 is the pass-through watchdog; both compare with the
     * picture taken before (injectTap, beginPassThrough). seq is checked by the callbacks.
     */
    public void comparePicture(int seq, int mode, Function1 cb) {
        final int[] before = pictureBaseline;
        takePicture(after -> {
            Boolean changed = before == null || after == null ? null : picturesDiffer(before, after);
            mainHandler.post(() -> cb.invoke(changed));
        });
    }

    /** Takes a screenshot (API 30) as a 24 x 48 grid of grey levels; done gets null on failure. */
    private void takePicture(Consumer<int[]> done) {
        if (Build.VERSION.SDK_INT < 30) {
            done.accept(null);
            return;
        }
        try {
            ServiceApi.takeScreenshot(this, ImageDescriber.taskPool, new TakeScreenshotCallback() {
                @Override
                public void onSuccess(ScreenshotResult result) {
                    int[] grid = null;
                    HardwareBuffer buffer = result.getHardwareBuffer();
                    try {
                        Bitmap hw = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                        if (hw != null) {
                            Bitmap small = Bitmap.createScaledBitmap(hw.copy(Bitmap.Config.ARGB_8888, false), 24, 48, true);
                            grid = new int[24 * 48];
                            for (int y = 0; y < 48; y++) {
                                for (int x = 0; x < 24; x++) {
                                    int c = small.getPixel(x, y);
                                    grid[y * 24 + x] = (((c >> 16) & 255) * 3 + ((c >> 8) & 255) * 6 + (c & 255)) / 10;
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                        grid = null;
                    } finally {
                        buffer.close();
                    }
                    done.accept(grid);
                }

                @Override
                public void onFailure(int errorCode) {
                    done.accept(null);
                }
            });
        } catch (Throwable t) {
            done.accept(null);
        }
    }

    /** More than 2% of the cells changed by more than 24 grey levels. */
    private static boolean picturesDiffer(int[] a, int[] b) {
        int changed = 0;
        for (int i = 0; i < a.length && i < b.length; i++) if (Math.abs(a[i] - b[i]) > 24) changed++;
        return changed * 50 > a.length;
    }

    /** Remembers whether pkg takes only real touches, persisted in fsr_tap100 "pass" (read by LazyAction 3). */
    @SuppressWarnings("unchecked")
    public static void rememberPassThrough(ReaderService s, String pkg, boolean realTouch) {
        if (pkg == null || pkg.isEmpty() || "?".equals(pkg)) return;
        HashSet<String> set = (HashSet<String>) s.realTouchPackages.getValue();
        String joined;
        synchronized (set) {
            boolean changed = realTouch ? set.add(pkg) : set.remove(pkg);
            if (!changed) return;
            joined = TextUtils.join(",", set);
        }
        try {
            s.getSharedPreferences("fsr_tap100", 0).edit().putString("pass", joined).apply();
        } catch (Throwable ignored) {
        }
    }

    /** Arms a silent pass-through region over the tapped item (API 30); false when it fails. */
    public boolean armPassThrough(int[] itemBounds) {
        if (Build.VERSION.SDK_INT < 30 || itemBounds == null || itemBounds.length < 4) return false;
        try {
            Region area = new Region(itemBounds[0], itemBounds[1], itemBounds[2], itemBounds[3]);
            ServiceApi.setTouchPassthrough(this, area);
            ServiceApi.setGesturePassthrough(this, area);
            earlyItemAreaStartMs = SystemClock.uptimeMillis();
            return true;
        } catch (Throwable t) {
            DiagnosticLog.logLine("pass-through: arming failed: " + t);
            return false;
        }
    }

    public void endEarlyItemArea(String reason) {
        if (earlyItemAreaStartMs == 0) return;
        earlyItemAreaStartMs = 0;
        mainHandler.removeCallbacks(passThroughCheck);
        if (!passThroughState.enabled) clearPassThroughRegion();
        DiagnosticLog.logLine("pass-through: item area ended (" + reason + ")");
    }

    /**
     * Direct touch for ms: touches reach the app (in the early-armed item area, else on the whole
     * screen) until the watchdog (ReaderTickTask 3) ends the session.
     */
    public void beginPassThrough(String reason, long ms) {
        long now = SystemClock.uptimeMillis();
        TouchState st = passThroughState;
        st.touchDone = false;
        st.since = now;
        st.foregroundPackage = foregroundPackage();
        passThroughMs = ms;
        passStartMs = now;
        passThroughItemArea = earlyItemAreaStartMs != 0;
        st.enabled = true;
        if (!passThroughItemArea && Build.VERSION.SDK_INT >= 30) {
            try {
                Point size = getScreenSize();
                Region all = new Region(0, 0, Math.max(1, size.x), Math.max(1, size.y));
                ServiceApi.setTouchPassthrough(this, all);
                ServiceApi.setGesturePassthrough(this, all);
            } catch (Throwable t) {
                DiagnosticLog.logLine("pass-through: region failed: " + t);
            }
        }
        DiagnosticLog.logLine("pass-through: " + reason + " -> direct touch for " + ms + " ms");
        mainHandler.removeCallbacks(passThroughWatch);
        mainHandler.post(passThroughWatch);
    }

    public void endPassThrough(String reason) {
        if (!passThroughState.enabled) return;
        passThroughState.enabled = false;
        passThroughItemArea = false;
        earlyItemAreaStartMs = 0;
        mainHandler.removeCallbacks(passThroughWatch);
        clearPassThroughRegion();
        DiagnosticLog.logLine("pass-through: ended (" + reason + ")");
    }

    private void clearPassThroughRegion() {
        if (Build.VERSION.SDK_INT < 30) return;
        try {
            ServiceApi.setTouchPassthrough(this, new Region());
            ServiceApi.setGesturePassthrough(this, new Region());
        } catch (Throwable ignored) {
        }
    }

    // =====================================================================================
    // Small state holders read by the callers
    // =====================================================================================

    /** The user-toggled hold (PASS_THROUGH_TOGGLE): active until the uptime in until. */
    public static final class Hold {
        public volatile boolean active;
        public volatile long until;
    }

    /** Ids of held nodes; ServiceTask kind 2 releases an id only while it is still here. */
    public static final class NodeHolds {
        public final Set<Integer> ids = ConcurrentHashMap.newKeySet();
    }

    /** The screen cache is the node store (windowCache); a new foreground package drops it. */
    public final class ScreenCache {
        public void invalidate() {
            walkGeneration.incrementAndGet();
            synchronized (windowCache) {
                windowCache.slots = new CacheSlot[0];
            }
        }
    }

    /** A gesture's device-state side pushes the time of day before the core checks conditions. */
    public final class DeviceEvents {
        public void onGesture() {
            lastInteractionMs = SystemClock.uptimeMillis();
            DeviceStateMonitor monitor = deviceState;
            if (monitor != null) monitor.updateTimeOfDay();
        }
    }

    /**
     * OCR front end: takes the screenshot, prepares it with the core (ocrPreprocess, ocrUpscale) and
     * reports through OcrSession/Core.ocrResult. No text recognizer is bundled, so a finished scan
     * reports no lines.
     */
    public final class OcrScanner {
        public volatile String reason = "";
        public volatile boolean probe;
        public volatile Function1 onDone;

        public void recognize(int mode, long id, String rect) {
            scan(mode, id, rect);
        }

        public void scanRegion(int mode, long id, String rect) {
            scan(mode, id, rect);
        }

        public void scan(int mode, long id, String rect) {
            OcrSession session = new OcrSession(ReaderService.this);
            session.callback = onDone;
            onDone = null;
            boolean touch = probe;
            if (Build.VERSION.SDK_INT < 30) {
                session.complete(0, id, rect);
                return;
            }
            try {
                ServiceApi.takeScreenshot(ReaderService.this, ImageDescriber.taskPool, new TakeScreenshotCallback() {
                    @Override
                    public void onSuccess(ScreenshotResult result) {
                        HardwareBuffer buffer = result.getHardwareBuffer();
                        try {
                            Bitmap hw = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                            Bitmap bm = hw != null ? hw.copy(Bitmap.Config.ARGB_8888, false) : null;
                            if (bm != null) {
                                int w = bm.getWidth();
                                int h = bm.getHeight();
                                int[] argb = new int[w * h];
                                bm.getPixels(argb, 0, w, 0, 0, w, h);
                                Core.ocrPreprocess(argb);
                                Core.ocrUpscale(w, h, touch);
                                Core.ocrResult(w, h, new int[0], new boolean[0], "");
                                session.done = true;
                            }
                        } catch (Throwable t) {
                            Log.w("FSR.Ocr", "scan", t);
                        } finally {
                            buffer.close();
                        }
                        session.complete(session.done ? 2 : 0, id, rect);
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        session.complete(0, id, rect);
                    }
                });
            } catch (Throwable t) {
                session.complete(0, id, rect);
            }
        }
    }
}
