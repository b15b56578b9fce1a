/*
 * Runs a spoken assistant session. startVoice checks for a key, the microphone permission and
 * speech recognition, then hands the start to the main thread. startListening drives a recognizer
 * whose listener is tagged with the current sessionId, and stopListening tears the session down.
 * askGemini sends the prompt, the screen text from readScreenText and the stored history to the
 * generateContent endpoint and returns the cleaned reply. A non-null service marks a running
 * session, and all settings come from the fsr_lightning preferences.
 */
package app.reader

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.accessibility.AccessibilityNodeInfo
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.shizuku.CleanupTask
import com.bralavan.screenreader.shizuku.DeferredTask
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object LightningAssistant {

    /**
     * Non-null while a session runs. startVoice treats it as "already running", and stopListening
     * clears it.
     */
    @JvmField
    @Volatile
    var service: ReaderService? = null

    /**
     * Bumped on every stopListening. A listener built before a stop therefore carries an older id
     * than the current one.
     */
    @JvmField
    @Volatile
    var sessionId = 0

    @JvmField
    @Volatile
    var continuous: Boolean = false

    @JvmField
    @Volatile
    var pending: Int = 0

    /**
     * Set to the uptime of the last stop and compared in startVoice.
     */
    @Volatile
    var lastEndTime = -4611686018427387904L

    /**
     * startListening does nothing while this is null. stopListening cancels and destroys it, then
     * clears it.
     */
    @JvmField
    var recognizer: SpeechRecognizer? = null
    @JvmField val endPhrases: List<String> = listOf("stop", "bye", "goodbye", "end chat")
    /**
     * Alternating user and model turns shared across requests. It is guarded by synchronizing on
     * itself and trimmed to the last 20 entries.
     */
    @JvmField
    val history = JSONArray()

    // short tone cue, skipped when lightning_sfx is off
    @JvmStatic
    fun playTone(up: Boolean) {
        // Falls back to ReaderService.instance only to read the sound setting. When neither is
        // set, the tone still plays.
        val s: Context? = service ?: ReaderService.instance
        if (s != null && !s.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).getBoolean("lightning_sfx", true)) return
        try {
            val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 70)
            tone.startTone(if (up) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_ACK, 180)
            // The generator is handed to DeferredTask after 400 ms, which outlasts the 180 ms
            // tone.
            service?.mainHandler?.postDelayed(DeferredTask(4, tone), 400)
        } catch (e: Throwable) {}
    }

    @JvmStatic
    fun playSound(kind: Int, s: ReaderService) {
        if (!s.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).getBoolean("lightning_sfx", true)) return
        s.sounds.playCue(kind)
    }

    /**
     * Returns false only when no key is stored and handoffClaim is set. Every other path returns
     * true, either after speaking a reason or after posting the start.
     */
    @JvmStatic
    fun startVoice(s: ReaderService, handoffStop: Boolean, handoffClaim: Boolean): Boolean {
        if (service != null) {
            // a session is already running
            s.mainHandler.post(CleanupTask(2))
            return true
        }
        // a start within 600 ms after lastEndTime only repeats the end notice
        val sinceEnd = SystemClock.uptimeMillis() - lastEndTime
        if (sinceEnd in 0L..600L) {
            lastEndTime = -4611686018427387904L
            SpeechUtil.speakResource(s, R.string.lt_ended, "getString(...)", false, false)
            return true
        }
        if (getApiKey(s).isEmpty()) {
            if (handoffClaim) return false
            SpeechUtil.speakResource(s, R.string.lt_no_key, "getString(...)", false, false)
            return true
        }
        if (s.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            SpeechUtil.speakResource(s, R.string.lt_no_mic, "getString(...)", false, false)
            return true
        }
        if (!SpeechRecognizer.isRecognitionAvailable(s)) {
            SpeechUtil.speakResource(s, R.string.lt_no_stt, "getString(...)", false, false)
            return true
        }
        // The checks above pass, and the actual start runs later on the main thread.
        s.mainHandler.post(ServiceAction(s, handoffStop, 1))
        return true
    }

    @JvmStatic
    fun startListening() {
        val s = service ?: return
        val sid = sessionId
        val rec = recognizer ?: return
        // A fresh listener is built on every call, bound to the session id read before any stop
        // can bump it.
        rec.setRecognitionListener(SpeechListener(sid, s))
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, s.packageName)
        // continuous mode waits for 1.5 s of silence before the input is complete
        if (continuous) intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L)
        try {
            rec.startListening(intent)
        } catch (e: Throwable) {
            // A failed start ends the session without the end notice and speaks the no-recognition
            // message instead.
            stopListening(false)
            Core.speak(s.getString(R.string.lt_no_stt), false, false)
        }
    }

    // sessionAnnounce speaks the end notice after the session is torn down
    @JvmStatic
    fun stopListening(sessionAnnounce: Boolean) {
        val s = service ?: return
        // Incremented first, so callbacks from the recognizer being cancelled belong to an older
        // session.
        sessionId++
        try {
            recognizer?.cancel()
            recognizer?.destroy()
        } catch (e: Throwable) {}
        playTone(false)
        recognizer = null
        service = null
        // Records the end time that lets a quick restart in startVoice be treated as a repeat.
        lastEndTime = SystemClock.uptimeMillis()
        s.micMute?.checkRecordings()
        if (sessionAnnounce) SpeechUtil.speakResource(s, R.string.lt_ended, "getString(...)", false, false)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun askGemini(s: Context, prompt: String, screen: String): String {
        val systemText = "You are Lightning, a voice assistant inside the Future Magic Screen Reader. " +
            "Replies are spoken aloud by a screen reader: short (1-3 sentences), plain text, no markdown, " +
            "no emoji, same language and dialect as the user. The user may ask about what is on their " +
            "screen; use the screen text below." +
            if (screen.isBlank()) "\n(The screen text is not available.)" else "\nCurrent screen (accessibility text):\n$screen"
        // The user turn is sent now but stored in history only after a non-empty reply, so a
        // failed request leaves history unchanged.
        val userTurn = JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", prompt)))
        val contents = JSONArray()
        // Copies history under the lock, so the request sees a consistent snapshot while other
        // calls may append.
        synchronized(history) {
            for (i in 0 until history.length()) contents.put(history.get(i))
        }
        contents.put(userTurn)
        val body = JSONObject()
            .put("system_instruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", systemText))))
            .put("contents", contents)

        val url = URL(endpoint(s))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        conn.setRequestProperty("content-type", "application/json")
        conn.setRequestProperty("x-goog-api-key", getApiKey(s))
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // A non-2xx status throws with the code and up to 200 characters of the error body.
        if (code !in 200..299) {
            val err = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty().take(200)
            throw Exception("$code $err")
        }
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        val parts = json.optJSONArray("candidates")?.optJSONObject(0)
            ?.optJSONObject("content")?.optJSONArray("parts")
        // Joins the text of every part of the first candidate. A missing candidate or parts list
        // yields an empty string.
        val raw = buildString { if (parts != null) for (i in 0 until parts.length()) append(parts.optJSONObject(i)?.optString("text").orEmpty()) }
        // Strips markdown marks before speech, so "**Hi** `x`" becomes "Hi x". An empty result
        // throws.
        val reply = raw.replace(Regex("[*#`_]+"), "").trim()
        if (reply.isEmpty()) throw Exception("500 empty")
        synchronized(history) {
            history.put(userTurn)
            history.put(JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", reply))))
            // Two entries were just added. With 22 entries, the oldest two are removed, leaving
            // 20, that is 10 exchanges.
            while (history.length() > 20) history.remove(0)
        }
        return reply
    }

    // visible screen text for the model prompt, at most 3000 chars
    @JvmStatic
    fun readScreenText(s: ReaderService): String {
        val atRoots = ArrayList<AccessibilityNodeInfo>()
        try {
            // If listing the windows throws, any roots already gathered are dropped and the active
            // window root is used instead.
            for (w in s.windows.sortedWith(SortComparator(0))) {
                val r = try { if (Build.VERSION.SDK_INT >= 33) AccessibilityHelper.getWindowRoot(w) else w.root } catch (e: Throwable) { null }
                if (r != null) atRoots.add(r)
            }
        } catch (e: Throwable) {
            atRoots.clear()
        }
        if (atRoots.isEmpty()) {
            val root = try { s.rootInActiveWindow } catch (e: Throwable) { null }
            if (root != null) atRoots.add(root)
        }
        val text = StringBuilder()
        for (root in atRoots) {
            collectText(root, text, 0)
            if (text.length >= 3000) break
        }
        // A single node can push the builder past 3000, so the result is cut again here.
        return text.toString().take(3000)
    }

    /**
     * Depth-first walk with a depth limit of 40, stopping once 3000 characters are collected. A
     * node's text wins over its content description, and children are visited even when the node
     * itself is not visible.
     */
    fun collectText(node: AccessibilityNodeInfo, out: StringBuilder, depth: Int) {
        if (depth > 40 || out.length >= 3000) return
        if (node.isVisibleToUser) {
            val own = (node.text?.toString() ?: node.contentDescription?.toString()).orEmpty().trim()
            // password text stays out of the prompt sent to the model
            if (own.isNotEmpty() && !node.isPassword) out.append(own.replace('\n', ' ')).append('\n')
        }
        for (i in 0 until node.childCount) {
            val child = try { if (Build.VERSION.SDK_INT >= 33) AccessibilityHelper.getChildNode(node, i) else node.getChild(i) } catch (e: Throwable) { null }
            if (child != null) collectText(child, out, depth + 1)
        }
    }

    @JvmStatic
    fun getApiKey(s: Context): String =
        (s.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).getString("gemini_key", "") ?: "").trim()

    @JvmStatic
    fun getModel(s: Context): String =
        (s.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).getString("gemini_model", "") ?: "").trim()
            .ifEmpty { "gemini-2.5-flash" }

    /**
     * The generateContent address of the chosen model, under the base stored as gemini_base (the
     * Gemini API when none is stored), so that a run on this machine can point it at a local server.
     */
    @JvmStatic
    fun endpoint(s: Context): String =
        (s.getSharedPreferences("fsr_lightning", Context.MODE_PRIVATE).getString("gemini_base", "") ?: "").trim()
            .ifEmpty { "https://generativelanguage.googleapis.com/v1beta" } + "/models/" + getModel(s) + ":generateContent"
}
