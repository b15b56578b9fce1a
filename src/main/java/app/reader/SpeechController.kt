/*
 * Drives a TextToSpeech engine for the reader. applySettings reads channel, rate, pitch, language
 * and split settings from Core. speak packs each request into a Message for TtsHandler on a
 * dedicated urgent-priority thread; an interrupting request jumps the queue and drops queued
 * speech. stopSpeaking bumps generation and posts a stop task on a side thread under LOCK_TOKEN,
 * which a later interrupt can cancel before it runs. Until recreateEngine has built an engine and
 * engineReady is true, speak only keeps the latest text in pendingText.
 */
package app.reader

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Log
import kotlin.jvm.internal.Ref
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.shizuku.CleanupTask
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class SpeechController(val context: Context) {
    @JvmField
    @Volatile var tts: TextToSpeech? = null
    @JvmField
    @Volatile var engineReady = false
    @JvmField val ttsListener = UtteranceListener(this)

    /**
     * The Arabic and English voice bundles are set only in auto mode, and only when both voices
     * are found, so they are either both null or both set.
     */
    @Volatile var arabicParams: Bundle? = null
    @Volatile var englishParams: Bundle? = null
    @Volatile var fallbackParams: Bundle? = null
    @JvmField
    @Volatile var channel: SoundChannel = SoundChannel.ACCESSIBILITY
    var engineName: String = ""
    /**
     * An empty string means no locale is applied yet, which forces the next applyLanguage to set
     * one; "system" marks the device default locale.
     */
    @Volatile var currentLang: String = ""
    @JvmField
    @Volatile var pendingText: String? = null
    @JvmField
    var focusRequest: AudioFocusRequest? = null
    @JvmField
    @Volatile var focusGranted = false

    @Volatile var splitEnabled = true
    /**
     * The thread starts here, so handler can use its looper at once; speak messages (what 1) are
     * handled there.
     */
    val thread: HandlerThread = HandlerThread("fsr-tts", Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }
    val handler: TtsHandler = TtsHandler(this, thread.looper)

    var streamParams: Bundle = Bundle()

    /**
     * Incremented by every stopSpeaking call.
     */
    @JvmField
    @Volatile var generation = 0
    @JvmField
    @Volatile var silenced = false

    @JvmField
    val speakState = MainActivityCallback()
    val stopRunnable = SpeechTask(this, 0)

    /**
     * A level of -1 means no earcon is pending; speak uses the level only when it interrupts, then
     * resets it.
     */
    val pendingEarcon = RangeState().apply { level = -1; volume = 1f }
    /** Earcon slots already registered with the engine as "[fsrN]" (DispatchRunnable kind 9). */
    @JvmField val earconLoaded = BooleanArray(128)

    @Volatile var stopGraceEnabled = false
    @Volatile var stopOrderLegacy = false
    @Volatile var dup101Legacy = false

    val lengthLimit = lazy { WorkerKind.maxSpeechLength.invoke() as Int }

    /** Generation whose speech last reached onStart; the ServiceTask2 watchdog retries below it. */
    @JvmField
    @Volatile var startedGeneration = 0
    @Volatile var doneCount = 0
    @Volatile var startedAt = 0L
    @Volatile var lastLang: String = ""
    @Volatile var speechLang: String = "auto"

    @Volatile var callStart = 0L
    @Volatile var lastStart = 0L
    @Volatile var lastQueuedAt = 0L
    @Volatile var lastDoneAt = 0L
    @Volatile var earconsLoaded = false
    @JvmField @Volatile var cacheFiles: Array<File>? = null

    /** Set by the first successful engine init; later re-inits skip the start-up task. */
    @JvmField @Volatile var ready = false

    /** elapsedRealtime (ms) of the last watchdog re-init, 0 before any (ServiceTask2 kind 2). */
    @JvmField @Volatile var lastReinitMs = 0L

    init {
        handler.post(CleanupTask(6))
    }

    /**
     * Does nothing before an engine exists. A changed speech_engine setting rebuilds the engine;
     * otherwise the settings are applied again and any failure is only logged.
     */
    fun refreshEngine() {
        val t = tts ?: return
        if (Core.get("speech_engine") != engineName) { recreateEngine(); return }
        try { applySettings(t) } catch (e: Throwable) { Log.w("FSR.Speech", "apply", e) }
    }

    /** lang_switch_legacy changed: applySettings reads it again when it picks the auto language mode. */
    fun refreshLanguageMode() = refreshEngine()

    fun loadFlags() {
        val r = Core
        stopGraceEnabled = r.flag("stop_grace_16")
        stopOrderLegacy = r.flag("stop_order_legacy")
        dup101Legacy = r.flag("dup101_legacy")
    }

    /** stop_grace_16 or stop_order_legacy changed: stopSpeaking follows the new values from now on. */
    fun refreshStopSettings() = loadFlags()

    fun applySettings(t: TextToSpeech) {
        ReaderUtils.migrateMediaChannels()
        channel = ReaderUtils.findModeByName(Core.get("speech_channel"))
        t.setAudioAttributes(channel.audioAttributes(true))
        // This stream-only bundle is also the base that buildVoiceParams copies for each voice
        // bundle.
        val sp = Bundle().apply { putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.streamType) }
        streamParams = sp
        // Settings are stored as percentages: 100 gives 1.0f and 150 gives 1.5f.
        t.setSpeechRate(Core.int_("speech_rate", 100) / 100f)
        t.setPitch(Core.int_("speech_pitch", 100) / 100f)

        val lang = Core.get("speech_lang")
        speechLang = if (lang.isBlank()) "auto" else lang
        // Clearing currentLang makes applyLanguage below set the locale even when the language
        // name has not changed.
        currentLang = ""
        arabicParams = null
        englishParams = null
        fallbackParams = null

        // buildVoiceParams calls setLanguage for each locale and leaves the engine on English.
        // Resetting currentLang again makes the when block below reapply the chosen language.
        if (speechLang == "auto" && !Core.flag("lang_switch_legacy")) {
            val arParams = buildVoiceParams(t, Locale("ar"), sp)
            val enParams = buildVoiceParams(t, Locale.ENGLISH, sp)
            if (arParams != null && enParams != null) {
                arabicParams = arParams
                englishParams = enParams
            }
            currentLang = ""
        }

        // "auto", and any other unknown value, picks Arabic when the device default language is
        // Arabic and English otherwise.
        when (speechLang) {
            "ar" -> applyLanguage(t, "ar")
            "en" -> applyLanguage(t, "en")
            "system" -> { currentLang = "system"; t.language = Locale.getDefault() }
            else -> {
                applyLanguage(t, if (Locale.getDefault().language == "ar") "ar" else "en")
            }
        }
        if (!channel.usesFocus()) abandonFocus()
        // Any value except "0" turns splitting on, including an empty setting.
        splitEnabled = Core.get("speech_split") != "0"
    }

    /**
     * tts and engineReady are cleared first, so speak buffers text in pendingText while the new
     * engine starts. Shutdown errors are ignored. A blank package passes null, which selects the
     * default engine. The holder is handed to the init listener before the instance exists and is
     * filled right after construction.
     */
    @Synchronized
    fun recreateEngine() {
        val old = tts
        tts = null
        engineReady = false
        currentLang = ""
        try { old?.shutdown() } catch (_: Throwable) {}
        val t0 = SystemClock.elapsedRealtime()
        val pkg = Core.get("speech_engine")
        engineName = pkg
        val holder = Ref.ObjectRef<TextToSpeech>()
        val nt = TextToSpeech(context.applicationContext, TtsInitListener(holder, this, t0), if (pkg.isBlank()) null else pkg)
        holder.element = nt
        tts = nt
    }

    fun isSpeaking(): Boolean = try { tts?.isSpeaking == true } catch (_: Throwable) { false }

    fun abandonFocus() {
        val req = focusRequest ?: return
        try { audioManager.abandonAudioFocusRequest(req) } catch (_: Throwable) {}
        focusRequest = null; focusGranted = false
    }

    var lastEngine: String = ""

    fun speakText(t: TextToSpeech, text: String, interrupt: Boolean, earcon: Int, chain: Boolean, splitAt: Int, params: Bundle, utteranceId: String) {
        var firstQueueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        val chunks: List<String>?

        if (interrupt && earcon >= 0) {
            earconBundle.clear()
            earconBundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.streamType)
            earconBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, pendingEarcon.volume.coerceIn(0f, 1f))
            // Once the earcon has flushed the queue, the text is queued after it
            if (t.playEarcon("[fsr" + earcon + "]", TextToSpeech.QUEUE_FLUSH, earconBundle, "e") == TextToSpeech.SUCCESS) {
                firstQueueMode = TextToSpeech.QUEUE_ADD
            }
        }

        // Text longer than 180 chars always splits. Shorter text splits only when splitting is on
        // and splitAt falls strictly inside it. For example, 100 chars with splitAt 40 splits, but
        // splitAt 0 or 100 does not.
        val needSplit = text.length > 180 || (splitEnabled && splitAt in 1 until text.length)
        if (needSplit) {
            val limit = lengthLimit.value
            chunks = run {
                val eff = if (!splitEnabled) 0 else splitAt
                // Clamps limit - 1 into 50..1000: a limit of 4000 gives 1000, and a limit of 20
                // gives 50.
                val maxSpeechLen = Math.max(50, Math.min(1000, limit - 1))
                if (text.length <= 180 && (eff !in 1 until text.length)) listOf(text) else {
                    // Only a capacity hint, kept between 2 and 64: 3000 chars with a max of 1000
                    // gives 3000 / 500 = 6.
                    val est = text.length / (maxSpeechLen / 2)
                    val initCap = if (est < 2) 2 else est
                    val result = ArrayList<String>(if (initCap > 64) 64 else initCap)
                    var offset: Int
                    // A splitAt of 40 makes text[0, 40) the first chunk. Otherwise the first cut
                    // is searched within a window of min(180, maxSpeechLen).
                    if (eff in 1 until text.length && eff <= maxSpeechLen) {
                        result.add(text.substring(0, eff)); offset = eff
                    } else {
                        offset = ScreenUtils.findSentenceEnd(0, Math.min(180, maxSpeechLen), text)
                        result.add(text.substring(0, offset))
                    }
                    // Each findSentenceEnd call must return a position past offset for this loop
                    // to advance.
                    while (offset < text.length) {
                        val end = ScreenUtils.findSentenceEnd(offset, maxSpeechLen, text)
                        result.add(text.substring(offset, end))
                        offset = end
                    }
                    // Blank chunks are removed in place; the index advances only past a kept
                    // chunk.
                    var i = 0
                    while (i < result.size) {
                        if (result[i].isBlank()) { result.removeAt(i) } else { i++ }
                    }
                    result
                }
            }
        } else {
            chunks = null
        }

        run {
            val now = System.nanoTime()
            if (PerfStats.firstAudibleNanos == 0L) PerfStats.firstAudibleNanos = now
            if (PerfStats.speaking && interrupt) PerfStats.interruptedCount++
            PerfStats.speaking = true
            // Each utterance gets a new sequence number, and a DelayedCheck for it runs 1500 ms
            // later on the PerfStats handler.
            val seq = ++PerfStats.speechSeq
            PerfStats.actionIds.set(seq)
            PerfStats.stallIds.set(seq)
            PerfStats.handler().postDelayed(DelayedCheck(seq, 4), 1500L)
        }

        // With chain, the caller's utteranceId goes on the last chunk, so its callbacks come after
        // every chunk. Without chain, it goes on the first chunk and the rest use "u".
        if (chunks != null && chunks.size > 1) {
            if (chain) {
                t.speak(chunks[0], firstQueueMode, params, "u")
                for (i in 1 until chunks.size) {
                    t.speak(chunks[i], TextToSpeech.QUEUE_ADD, params, if (i == chunks.size - 1) utteranceId else "u")
                }
            } else {
                t.speak(chunks[0], firstQueueMode, params, utteranceId)
                for (i in 1 until chunks.size) t.speak(chunks[i], TextToSpeech.QUEUE_ADD, params, "u")
            }
        } else {
            t.speak(text, firstQueueMode, params, utteranceId)
        }

        val chunks2 = ReaderGlobals.queue
    }

    val earconBundle = Bundle()

    @JvmField
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    init {
        Handler(Looper.getMainLooper())
    }

    /**
     * Stop tasks run on this second thread under LOCK_TOKEN, so they can be removed as a group.
     */
    val sideThread: HandlerThread = HandlerThread("fsr-tts-side", Process.THREAD_PRIORITY_URGENT_DISPLAY).apply { start() }
    @JvmField
    val sideHandler: Handler = Handler(sideThread.looper)
    /**
     * Indexes spokenTimes with a mask of 63, so the 64 slots are reused in a ring.
     */
    var sequence = 0
    @JvmField
    val utteranceSeq = AtomicLong()

    fun speak(text: String, interrupt: Boolean, code: Int, splitAt: Int, repeat: Int) {
        // Codes at or above POLITE_TAG_BASE expect Core.speechDone. The early returns below report
        // it at once, so nothing is left waiting on speech that will not play.
        val barrier = code >= Core.POLITE_TAG_BASE
        if (PerfStats.speechStartNanos != 0L && PerfStats.lastAudibleMs == 0L) PerfStats.lastAudibleMs = System.nanoTime()
        if (silenced) {
            if (interrupt) stopSpeaking()
            if (barrier) Core.speechDone(code)
            return
        }
        val t = tts
        if (t == null || !engineReady) {
            // Only the latest text is kept; each earlier one is overwritten.
            pendingText = text
            if (barrier) Core.speechDone(code)
            return
        }
        // Reading the level and resetting it to -1 makes the earcon play on one interrupt only.
        val v = if (interrupt) pendingEarcon.level.also { pendingEarcon.level = -1 } else -1
        // Under the current stop order, queued speech sent while a stop is still pending (state 1)
        // carries bit 28.
        val extra = if (!interrupt && !stopOrderLegacy && speakState.activity.get() == 1) 1 shl 28 else 0
        // arg1 packs: bit 0 interrupt, bits 1-16 splitAt, bits 17-20 repeat, bits 21-27 level + 1, bit 28 extra
        val token = splitAt.coerceIn(0, 65535) shl 1 or (if (interrupt) 1 else 0) or ((repeat and 0xF) shl 17) or ((v + 1 and 0x7F) shl 21) or extra
        val msg = Message.obtain(handler, 1, token, code, text)
        // Interrupting speech resets a pending stop from 1 to 0, cancels any stop task not yet run
        // and drops queued speak messages, then puts this message first.
        if (interrupt) {
            utteranceSeq.incrementAndGet()
            speakState.activity.compareAndSet(1, 0)
            sideHandler.removeCallbacksAndMessages(LOCK_TOKEN)
            handler.removeMessages(1)
            handler.sendMessageAtFrontOfQueue(msg)
        } else {
            handler.sendMessage(msg)
        }
        // Records the send time of each request in the spokenTimes ring.
        spokenTimes[sequence and 63] = System.nanoTime()
        sequence++
    }

    val spokenTimes = LongArray(64)
    val abandonFocusRunnable = SpeechTask(this, 2)
    val requestFocusRunnable = SpeechTask(this, 1)

    /**
     * Drops pending text and earcon, bumps generation and removes queued speak messages. It then
     * replaces any earlier stop task with one that runs after 0 ms, or 16 ms when stop_grace_16 is
     * on. The legacy order posts WatchdogTask with the current utteranceSeq; otherwise the state
     * goes to 1 and stopRunnable is posted.
     */
    fun stopSpeaking() {
        pendingText = null
        pendingEarcon.level = -1
        generation++
        handler.removeMessages(1)
        val se = utteranceSeq.get()
        sideHandler.removeCallbacksAndMessages(LOCK_TOKEN)
        val delay = if (stopGraceEnabled) 16L else 0L
        if (stopOrderLegacy) {
            sideHandler.postAtTime(WatchdogTask(this, se), LOCK_TOKEN, SystemClock.uptimeMillis() + delay)
        } else {
            speakState.activity.set(1)
            sideHandler.postAtTime(stopRunnable, LOCK_TOKEN, SystemClock.uptimeMillis() + delay)
        }
    }

    /** Same as stopSpeaking, e.g. when a finger goes down on the screen (TouchBridge). */
    fun stop() = stopSpeaking()

    /**
     * Any lang other than "ar" selects English. currentLang is recorded even when setting the
     * locale throws.
     */
    fun applyLanguage(t: TextToSpeech, lang: String) {
        if (currentLang == lang) return
        try { t.language = if (lang == "ar") Locale("ar") else Locale.ENGLISH } catch (_: Throwable) {}
        currentLang = lang
    }

    /**
     * Speaks one space at volume 0 on the channel's stream with the caller's queue mode. In auto
     * mode it then queues one more silent space for each voice bundle. All use utterance id "w".
     */
    fun primeEngine(t: TextToSpeech, flush: Int) {
        val p = Bundle()
        p.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
        p.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, channel.streamType)
        t.speak(" ", flush, p, "w")
        val ap = arabicParams
        val ep = englishParams
        if (ap != null && ep != null) {
            for (base in arrayOf(ap, ep)) {
                val pb = Bundle(base); pb.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
                t.speak(" ", TextToSpeech.QUEUE_ADD, pb, "w")
            }
        }
    }

    companion object {
        /**
         * One shared token for posting stop tasks and removing them.
         */
        @JvmField val LOCK_TOKEN = Any()

        @JvmStatic
        fun buildVoiceParams(t: TextToSpeech, loc: Locale, sp: Bundle): Bundle? = try {
            val v = if (t.setLanguage(loc) >= 0) t.voice else null
            val vn = v?.name
            if (v != null && vn != null && !vn.isBlank()) {
                Bundle(sp).apply {
                    val vlocale = v.locale
                    putString("voiceName", vn)
                    // The ISO3 getters throw when the locale has no three-letter code
                    putString("language", (try { vlocale?.isO3Language } catch (_: Throwable) { null }) ?: "")
                    putString("country", (try { vlocale?.isO3Country } catch (_: Throwable) { null }) ?: "")
                    putString("variant", vlocale?.variant ?: "")
                }
            } else {
                null
            }
        } catch (_: Throwable) { null }
    }
}

/**
 * The no-arg MainActivityCallback is the speak state: its primary AtomicInteger is 0 idle, 1 stop
 * pending, 2 stopping (SpeechTask kind 0), and its secondary object is the lock around that stop.
 */
private val MainActivityCallback.activity: AtomicInteger
    get() = primary as AtomicInteger
