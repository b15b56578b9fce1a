/*
 * Describes the picture under accessibility focus by sending a screenshot crop to the model and
 * speaking the answer. startDescribe checks the feature flag, platform level, key, busy flag and
 * password fields, records the focus bounds and label, raises requestSeq and posts a DescribeTask
 * plus a delayed check to the worker handler. runDescribe starts the screenshot with a
 * ScreenshotCallback carrying the same parameters; compressCrop turns a bitmap into JPEG bytes and
 * requestDescription turns those bytes into cleaned text. onDescribeDone ignores results whose
 * sequence number is no longer current.
 */
package app.reader

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.util.Base64
import android.view.accessibility.AccessibilityNodeInfo
import app.reader.ServiceApi.takeScreenshot
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import com.bralavan.screenreader.service.ReaderService
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object ImageDescriber {
    @JvmField val workerThread = lazy(WorkerKind.describeThread)
    @JvmField val workerHandler = lazy(WorkerKind.describeHandler)
    @JvmField val taskPool = HandlerExecutor()

    @JvmField @Volatile var requestSeq = 0
    @JvmField @Volatile var describing = false

    @JvmStatic
    fun startDescribe(service: ReaderService) {
        if (!Core.flag("ai_describe_image")) { SpeechUtil.speakResource(service, R.string.ai_desc_off, "getString(...)", false, false); return }
        // Below API 30 the request is refused with the failure message before any capture.
        if (Build.VERSION.SDK_INT < 30) { SpeechUtil.speakResource(service, R.string.ai_desc_fail, "getString(...)", false, false); return }
        val apiKey = LightningAssistant.getApiKey(service)
        if (apiKey.isBlank()) { SpeechUtil.speakResource(service, R.string.ai_desc_nokey, "getString(...)", false, false); return }
        if (describing) { SpeechUtil.speakResource(service, R.string.ai_desc_working, "getString(...)", false, false); return }
        var focus: AccessibilityNodeInfo? = null
        try {
            // Lookup errors are swallowed, so a missing focus leads to a whole-screen description.
            focus = service.findFocus(2)
        } catch (t: Throwable) {}
        // Focused password fields are refused before anything is captured or sent.
        if (focus?.isPassword == true) { SpeechUtil.speakResource(service, R.string.ai_desc_password, "getString(...)", false, false); return }
        var bounds = Rect()
        var label = ""
        if (focus != null) {
            try {
                focus.getBoundsInScreen(bounds)
            } catch (t: Throwable) {
                bounds.setEmpty()
            }
            // The content description is preferred over the text; the label is trimmed and capped
            // at 200 characters for the prompt.
            label = focus.contentDescription?.toString() ?: focus.text?.toString() ?: ""
            label = label.trim().take(200)
        }
        // Empty or unreadable bounds become null, which compressCrop treats as the whole
        // screenshot.
        val boundsArr = if (focus != null && !bounds.isEmpty) intArrayOf(bounds.left, bounds.top, bounds.right, bounds.bottom) else null
        describing = true
        // Each request gets a new number, which makes any earlier request's result stale in
        // onDescribeDone.
        requestSeq++
        val seq = requestSeq
        Core.speak(service.getString(R.string.ai_desc_working), false, false)
        val started = SystemClock.uptimeMillis()
        (workerHandler.value as Handler).post(DescribeTask(service, apiKey, boundsArr, label, seq, started))
        (workerHandler.value as Handler).postDelayed(DelayedCheck(seq, 0), 25000L)
    }

    @JvmStatic
    fun runDescribe(seq: Int, started: Int, elapsed: Long, service: ReaderService, apiKey: String, label: String, bounds: IntArray?) {
        try {
            // A throw while starting the capture is reported through onDescribeDone with the same
            // seq, so the busy flag is cleared if this request is still current.
            takeScreenshot(service, taskPool, ScreenshotCallback(seq, started, elapsed, service, apiKey, label, bounds))
        } catch (t: Throwable) {
            onDescribeDone(service, seq, service.getString(R.string.ai_desc_fail), "threw $t")
        }
    }

    @JvmStatic
    fun compressCrop(bitmap: Bitmap, bounds: IntArray?): ByteArray? {
        val w = bitmap.width
        val h = bitmap.height
        var rect: IntArray? = null
        // Bitmaps under 24 pixels on either side yield null.
        if (w >= 24 && h >= 24) {
            if (bounds == null || bounds.size != 4) rect = intArrayOf(0, 0, w, h)
            else {
                var left = bounds[0].coerceIn(0, w)
                var top = bounds[1].coerceIn(0, h)
                var right = bounds[2].coerceIn(0, w)
                var bottom = bounds[3].coerceIn(0, h)
                // A box under 2 pixels wide or tall after clamping falls back to the full bitmap.
                rect = if (right - left < 2 || bottom - top < 2) intArrayOf(0, 0, w, h) else {
                    // side ends up as min(width, height, 96).
                    var side = minOf(w, h)
                    if (96 <= side) side = 96
                    // Grow a small focus box to at least `side` pixels around its centre.
                    if (right - left < side) { left -= (side - (right - left) + 1) / 2; if (left < 0) left = 0; right = left + side; if (right > w) right = w; left = right - side; if (left < 0) left = 0 }
                    // Mirrors the horizontal step: a 40-pixel-tall box at top 100 with side 96
                    // moves top up by (96-40+1)/2 = 28 to 72 and bottom to 168, then is shifted
                    // back inside the bitmap if it crosses an edge.
                    if (bottom - top < side) { top -= (side - (bottom - top) + 1) / 2; if (top < 0) top = 0; bottom = top + side; if (bottom > h) bottom = h; top = bottom - side; if (top < 0) top = 0 }
                    intArrayOf(left, top, right, bottom)
                }
            }
        }
        if (rect != null) {
            val crop = Bitmap.createBitmap(bitmap, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1])
            val cw = crop.width
            val ch = crop.height
            val longest = maxOf(cw, ch)
            // The longest side is limited to 768 pixels with aspect ratio kept, e.g. a 1536x1024
            // crop scales by 0.5 to 768x512; neither side drops below 1.
            val size = if (longest <= 768) intArrayOf(cw, ch) else {
                val scale = 768.0 / longest
                intArrayOf(maxOf(1, (cw * scale).toInt()), maxOf(1, (ch * scale).toInt()))
            }
            val scaled = if (size[0] == crop.width && size[1] == crop.height) crop else Bitmap.createScaledBitmap(crop, size[0], size[1], true)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            // createBitmap can return the source itself when the crop covers all of it, so the
            // identity checks keep the caller's bitmap from being recycled here.
            if (scaled !== crop) scaled.recycle()
            if (crop !== bitmap) crop.recycle()
            return out.toByteArray()
        }
        return null
    }

    @JvmStatic
    @Throws(Exception::class)
    fun requestDescription(service: ReaderService, apiKey: String, jpeg: ByteArray, label: String): String {
        var arabic = true
        // The reply language defaults to Arabic and switches to English only when the first locale
        // can be read and is not Arabic.
        try { arabic = service.resources.configuration.locales[0].language == "ar" } catch (t: Throwable) {}
        val base64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)
        val parts = JSONArray()
        // The image goes first as inline base64 JPEG, followed by the text prompt, in a single
        // user turn.
        parts.put(JSONObject().put("inline_data", JSONObject().put("mime_type", "image/jpeg").put("data", base64)))
        var prompt = "You describe a phone screen picture for a blind user. Reply in " +
            (if (arabic) "Gulf Arabic" else "English") +
            ", at most 2 short spoken sentences (max 40 words), plain text, no markdown, no emoji. Say what the picture or icon shows and any readable text in it. Do not guess people's identity."
        if (!label.isBlank()) prompt += " The screen reader's current label for it is: \"$label\"."
        parts.put(JSONObject().put("text", prompt))
        val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts))).toString()
        val url = URL(LightningAssistant.endpoint(service))
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 8000
        connection.readTimeout = 20000
        connection.setRequestProperty("content-type", "application/json")
        connection.setRequestProperty("x-goog-api-key", apiKey)
        return try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Any non-2xx status throws, and the finally block disconnects either way.
            if (code !in 200..299) throw Exception("http $code")
            val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).readText()
            val candidates = JSONObject(response).optJSONArray("candidates")
            // Text from all parts of the first candidate is concatenated; absent fields leave it
            // empty.
            val contentParts = candidates?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
            val text = StringBuilder()
            if (contentParts != null) {
                var i = 0
                val n = contentParts.length()
                while (i < n) {
                    text.append(contentParts.optJSONObject(i)?.optString("text") ?: "")
                    i++
                }
            }
            cleanText(text.toString())
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    fun cleanText(text: String): String {
        var out = Pattern.compile("[*#`_]+").matcher(text).replaceAll("")
        out = Pattern.compile("\\s+").matcher(out).replaceAll(" ").trim()
        // Unlike cleanReply, quote marks are kept and the cap is 400 characters.
        return out.take(400)
    }

    @JvmStatic
    fun onDescribeDone(service: ReaderService, seq: Int, text: String, error: String?) {
        if (error != null) DiagnosticLog.logLine("ai describe failed: $error")
        // Errors are logged even for stale requests, but only the current seq clears describing
        // and posts the text to the main handler.
        if (requestSeq != seq) return
        describing = false
        service.mainHandler.post(ShowResult(text, 0))
    }
}
