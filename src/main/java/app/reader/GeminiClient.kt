/*
 * Sends one text prompt to the model endpoint taken from LightningAssistant and turns the reply
 * into plain text for speech. requestText blocks on network I/O for up to the connect and read
 * timeouts and throws on any failure; cleanReply is its final step and can also be called alone.
 */
package app.reader

import com.bralavan.screenreader.service.ReaderService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object GeminiClient {
    @JvmField val workerThread = lazy(WorkerKind.translateThread)
    @JvmField val workerHandler = lazy(WorkerKind.translateHandler)

    @JvmField @Volatile var requestCounter = 0
    @JvmField @Volatile var inProgress = false

    @JvmStatic
    @Throws(Exception::class)
    fun requestText(service: ReaderService, apiKey: String, prompt: String): String {
        val body = JSONObject().put("contents",
            JSONArray().put(JSONObject().put("role", "user").put("parts",
                JSONArray().put(JSONObject().put("text", prompt))))).toString()
        val url = URL(LightningAssistant.endpoint(service))
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 8000
        connection.readTimeout = 20000
        connection.setRequestProperty("content-type", "application/json")
        connection.setRequestProperty("x-goog-api-key", apiKey)
        // The connection is disconnected on every outcome, including the "http <code>" exception
        // thrown for any status outside 2xx.
        return try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            if (code !in 200..299) throw Exception("http $code")
            val response = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192).readText()
            val candidates = JSONObject(response).optJSONArray("candidates")
            // Only the first candidate is read; a missing candidates, content or parts field
            // yields an empty string instead of an error.
            val parts = candidates?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
            val text = StringBuilder()
            if (parts != null) {
                var i = 0
                val n = parts.length()
                while (i < n) {
                    text.append(parts.optJSONObject(i)?.optString("text") ?: "")
                    i++
                }
            }
            cleanReply(text.toString())
        } finally {
            connection.disconnect()
        }
    }

    @JvmStatic
    fun cleanReply(text: String): String {
        // Runs of markdown marks are dropped before whitespace is collapsed, e.g. "**Hi**\n
        // there" becomes "Hi there"; the result is capped at 1200 characters.
        var out = Pattern.compile("[*#`_]+").matcher(text).replaceAll("")
        out = Pattern.compile("\\s+").matcher(out).replaceAll(" ").trim()
        // Strip surrounding straight, curly and guillemet quote marks.
        out = out.trim('"', '«', '»', '“', '”').trim()
        return out.take(1200)
    }
}
