/*
 * Wraps the native fsr_core library as a singleton. load() loads it once and passes it the path of
 * fsr_config.json in the app files directory. The resulting ready flag then gates the Kotlin
 * wrappers for config reads and writes, events and hot flags. The native side calls back into
 * onEffect and onNav, which forward to the service held in effects and do nothing while that is
 * null. onNav turns one navigation into three handleEffect calls.
 */
package com.bralavan.screenreader.core

import android.content.Context
import android.util.Log
import bridge.EffectListener
import com.bralavan.screenreader.service.ReaderService
import java.io.File
import java.nio.ByteBuffer

/** Bridge to the native core library: config access, events and engine callbacks. */
object Core {
    /**
     * Event types for call. The reply, if any, is text, such as the JSON notification array read
     * for EV_NOTIF_LIST.
     */
    const val EV_WEB_NAV_FAILED = 1
    const val EV_PRON_GET = 2
    const val EV_PRON_SET = 3
    const val EV_PRON_TEST = 4
    const val EV_PROFILE_GET = 5
    const val EV_PROFILE_SET = 6
    const val EV_PROFILE_LIST = 7
    const val EV_LABEL_SET = 8
    const val EV_LABELS_GET = 9
    const val EV_LABELS_SET = 10
    const val EV_NOTIF = 11
    const val EV_NOTIF_LIST = 12
    const val EV_NOTIF_CLEAR = 13
    const val EV_NOTIF_READ = 14
    const val EV_SEL = 15
    const val EV_MENU_RUN = 16
    const val EV_SEARCH = 17
    const val EV_SCROLL_RESULT = 18

    /**
     * Effect kinds passed to handleEffect; onNav emits only FOCUS, EARCON and SPEAK.
     */
    const val SPEAK = 1
    const val STOP = 2
    const val EARCON = 3
    const val FOCUS = 4
    const val CLICK = 5
    const val LONG_CLICK = 6
    const val SCROLL = 7
    const val REFRESH = 8
    const val WINDOWS = 9
    const val ACTION = 10
    const val COPY = 11
    const val OCR = 12
    const val TAP = 13
    const val VIBRATE = 14
    const val APPLY = 15
    const val WEB_NAV = 16
    const val ASK = 17
    const val EDIT = 18

    const val F_HOVER = 1
    const val F_FOCUSED = 2
    const val F_NODE_UPDATE = 3
    const val F_WINDOWS = 4
    const val F_TEXT = 5
    const val F_NOTIFY = 6
    const val F_ANNOUNCE = 7
    const val F_TOUCH = 8

    const val P_REFRESH = 0
    const val P_HOVER = 1
    const val P_FOCUSED = 2
    const val P_UPDATE = 3

    const val T_EXPLORE = 1
    const val T_CLICK = 2
    const val T_LONG_CLICK = 3
    const val T_DELEGATE = 4
    const val T_EXPLORE_AT = 5
    const val T_GESTURE = 6

    const val POLITE_TAG_BASE = 1073741824

    /**
     * Volatile, so a load on one thread is seen by callers on others. Only load sets it, to the
     * result of init.
     */
    @Volatile
    var ready = false
        private set

    fun load(context: Context) {
        // Once ready, repeat loads return at once. If the library fails to load or init returns
        // false, ready stays false and the next load tries again; load errors are only logged.
        if (ready) return
        try {
            System.loadLibrary("fsr_core")
            val config = File(context.filesDir, "fsr_config.json").absolutePath
            ready = init(config)
        } catch (error: Throwable) {
            Log.e("FSR", "native core", error)
        }
    }

    /**
     * Before the core is loaded this reads as "", so int_ returns its default and flag returns
     * false. int_ also takes the default for any non-numeric value: "12" gives 12, but "12px"
     * gives the default.
     */
    fun get(key: String): String = if (ready) cfgGet(key) else ""

    fun int_(key: String, default: Int): Int =
        get(key).toIntOrNull() ?: default

    /**
     * Only the exact string "1" counts as true, so "true" or "01" read as false. This matches
     * setFlag, which writes "1" or "0".
     */
    fun flag(key: String): Boolean = get(key) == "1"

    /**
     * Writes made before the core is ready are dropped, not queued.
     */
    fun set(key: String, value: String) {
        if (ready) cfgSet(key, value)
    }

    fun setFlag(key: String, value: Boolean) {
        set(key, if (value) "1" else "0")
    }

    /** Sends an event to the core; null while the core is not loaded. */
    fun call(type: Int, id: Long = 0L, arg: Int = 0, text: String? = null): String? =
        if (ready) ev(type, id, arg, text) else null

    /** True when [flag] is set in the core's packed HOT_* config; [default] until the core is loaded. */
    fun hot(flag: Int, default: Boolean): Boolean =
        if (ready) (flag and hotCfg()) != 0 else default

    /**
     * Bit values for hot. A hotCfg of 5 has HOT_PRACTICE and HOT_TTS_EARCONS set, but not
     * HOT_MIXER.
     */
    const val HOT_PRACTICE = 1
    const val HOT_MIXER = 2
    const val HOT_TTS_EARCONS = 4

    /** Effect callback from the native core, handed to the service. */
    @JvmStatic
    fun onEffect(callbackKind: Int, id: Long, v1: Int, v2: Int, text: String?) {
        // effects is read once into a local, so a concurrent clear can't make the checked value
        // null before the call.
        val listener = effects
        if (listener != null) {
            (listener as ReaderService).handleEffect(callbackKind, id, v1, v2, text)
        }
    }

    /** Navigation callback; each of the three 2-bit groups of [mode] selects one step. */
    @JvmStatic
    fun onNav(
        mode: Int,
        sourceId: Long,
        v0: Int,
        v1: Int,
        targetId: Long,
        v2: Int,
        text: String,
    ) {
        val listener = effects ?: return
        // Groups run from the low bits up, and every call makes exactly three effects. Group g is
        // (mode shr 2g) and 3: 0 focuses sourceId, 1 plays an earcon, and 2 or 3 speaks text for
        // targetId. Example: mode 36 is 0b100100, which gives focus, then earcon, then speak.
        for (group in 0..2) {
            when ((mode shr (group * 2)) and 3) {
                0 -> (listener as ReaderService).handleEffect(FOCUS, sourceId, v0, 0, null)
                1 -> {
                    // next holds the bits above this group. The earcon carries id 1 only when v2
                    // is 0 and one of the next two groups is exactly 2. In mode 36 the earcon
                    // group sees next = 2, so with v2 = 0 its id is 1.
                    val next = mode shr (group * 2 + 2)
                    val targetClicked =
                        v2 == 0 &&
                            (
                                (next and 3) == 2 ||
                                    ((next shr 2) and 3) == 2
                            )
                    (listener as ReaderService).handleEffect(EARCON, if (targetClicked) 1L else 0L, v1, 0, null)
                }
                else -> (listener as ReaderService).handleEffect(SPEAK, targetId, v2, 0, text)
            }
        }
    }

    /** Receiver of the native callbacks; while null they are no-ops. */
    @Volatile
    var effects: EffectListener? = null

    /** Takes the config file path. */
    @JvmStatic external fun init(settings: String): Boolean
    /**
     * cfgGet and cfgSet back get and set. Unlike those wrappers, these and the other externals
     * below make no ready check and need the library loaded by load.
     */
    @JvmStatic external fun cfgGet(key: String): String
    @JvmStatic external fun cfgSet(key: String, value: String)
    @JvmStatic external fun evalConds(expr: String): Boolean
    /**
     * Takes an action as JSON text; the notification history passes a NOTIF_LAST object with sync
     * false.
     */
    @JvmStatic external fun run(action: String, sync: Boolean): Boolean
    /** Runs a named action. */
    @JvmStatic external fun runNamed(action: String): Boolean
    @JvmStatic external fun predictEarcon(id: Int): Int
    @JvmStatic external fun predictSpeak(id: Int): String
    @JvmStatic external fun gestTiming(): Long
    @JvmStatic external fun silentByDefault(callbackKind: Int): Boolean
    @JvmStatic external fun stringKeys(): String
    @JvmStatic external fun setStrings(json: String)
    @JvmStatic external fun stats(): String
    @JvmStatic external fun setState(kind: Int, flags: Int, packageName: String)
    @JvmStatic external fun filter(type: Int, flags: Int, id: Int, listId: Int, time: Long): Int
    @JvmStatic external fun filterBatch(data: ByteBuffer, count: Int)
    @JvmStatic external fun ocrPreprocess(argb: IntArray)
    @JvmStatic external fun ocrUpscale(width: Int, height: Int, touch: Boolean): Float
    @JvmStatic external fun ocrResult(
        width: Int,
        height: Long,
        lines: IntArray,
        hasSpeech: BooleanArray,
        excluded: String,
    )
    @JvmStatic external fun toneWav(preset: Int): ByteArray?
    @JvmStatic external fun gesture(type: Int): Boolean
    @JvmStatic external fun setScreen(width: Int, height: Int)
    @JvmStatic external fun speechStarted(utterance: Int)
    @JvmStatic external fun speechDone(utterance: Int)
    @JvmStatic external fun gravity(x: Float, y: Float, z: Float)
    @JvmStatic external fun resetGesture(name: String)
    @JvmStatic external fun cfgExport(): String
    @JvmStatic external fun cfgImport(json: String): Boolean
    @JvmStatic external fun usesSensors(): Boolean
    /**
     * Read afresh on every hot call; the value is not cached on the Kotlin side.
     */
    @JvmStatic external fun hotCfg(): Int
    @JvmStatic external fun setGestureActions(name: String, actions: String): Boolean
    @JvmStatic external fun assignedCounts(): IntArray
    @JvmStatic external fun touchSetup(density: Float)
    @JvmStatic external fun touch(data: ByteBuffer): Long
    @JvmStatic external fun touchTick(uptime: Long): Long
    @JvmStatic external fun touchCommit(downTime: Int)
    @JvmStatic external fun gestureNames(): String
    @JvmStatic external fun gestureActions(name: String): String
    @JvmStatic external fun speechTiming(defHi: Long, defReg: Long, defLow: Long)
    @JvmStatic external fun ev(type: Int, id: Long, arg: Int, text: String?): String?
    @JvmStatic external fun speak(text: String, queue: Boolean, earcon: Boolean)
    @JvmStatic external fun text(changed: Boolean, before: String, after: String, start: Int, removed: Int, added: Int)
    @JvmStatic external fun nodes(mode: Int, specificChars: Int, skipWasInvisible: Boolean, pathOut: ByteBuffer?, pathCount: Int, listAccum: ByteBuffer?, listCount: Int)
    @JvmStatic external fun content(listId: Int, v: Int, itemCount: Long)
    @JvmStatic external fun windows(packed: IntArray, firstPkg: String)
    @JvmStatic external fun announce(msg: String)
}
