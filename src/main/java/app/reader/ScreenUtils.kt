/*
 * Collects the screen reader's helper routines in one object: caret moves and text reading in the
 * focused field, slider and volume steps, searches of the accessibility tree for media controls,
 * video results and visible labels, clipboard paste, sound pack import and listing, battery and
 * time text, screen summaries, and turning recorded touch events into a swipe code. Many routines
 * take the ReaderService, read focus or window roots from it, act on an AccessibilityNodeInfo, and
 * then either speak through Core.speak or return a string for the caller to speak. Shared state is
 * small: the vocab cache, filled on the first lookupVocab call; the nodeBudget counter, which
 * findMediaNode resets on each top-level call; and a few volatile flags. searchYouTube and
 * summarizeWithAi block on sleeps or network I/O, and summarizeScreen moves its network call onto
 * a new thread.
 */
package app.reader

import android.app.SearchManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.text.format.DateFormat
import android.util.Log
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.shizuku.DeferredTask
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

object ScreenUtils {
 /**
  * Break characters for findSentenceEnd, which cuts just after any of them; they include Latin and
  * Arabic-script punctuation, comma forms and the newline.
  */
 private val SENTENCE_END_CHARS = ".!?؟،,\n؛;…:۔"

 // Nodes visited by the current findMediaNode walk.
 var nodeBudget = 0
 /**
  * Volatile, like the next two flags, so a write on one thread is seen by reads on other threads
  * without locking.
  */
 @Volatile var busyFlag = false
 @Volatile var stopFlag = false
 @Volatile var pauseFlag = false
 // Follows the ocr99_legacy flag (ServiceActionTask.refreshOcrSettings): the OCR scene check then
 // takes one readable node as a game screen, and the auto-OCR watch loop stops.
 @JvmField @Volatile var running = false
 // Cached key=value entries of R.raw.yt_vocab.
 var vocab: LinkedHashMap<String, String>? = null

 // Two-stroke swipe patterns: 0 none, 1 up, 2 down, 3 left, 4 right.
 val gestureDirections: Array<IntArray> = arrayOf(
  intArrayOf(0, 0), intArrayOf(1, 0), intArrayOf(2, 0), intArrayOf(3, 0), intArrayOf(4, 0),
  intArrayOf(3, 4), intArrayOf(4, 3), intArrayOf(1, 2), intArrayOf(2, 1), intArrayOf(3, 1),
  intArrayOf(3, 2), intArrayOf(4, 1), intArrayOf(4, 2), intArrayOf(1, 3), intArrayOf(1, 4),
  intArrayOf(2, 3), intArrayOf(2, 4),
 )

 /**
  * Loads R.raw.yt_vocab only once, keeping lines that are not blank, do not start with #, and
  * contain '='. Each line is split at its first '=', so 'a=b=c' maps a to b=c, and a later
  * duplicate key overwrites an earlier one. An unknown key is returned unchanged, so the caller
  * always gets a string.
  */
 fun lookupVocab(service: ReaderService, key: String): String {
 val table = vocab ?: service.resources.openRawResource(R.raw.yt_vocab).bufferedReader(Charsets.UTF_8).use { it.readLines() }
  .filter { !it.isBlank() && !it.startsWith("#") && it.contains('=') }
  .associateTo(LinkedHashMap()) { it.substringBefore('=') to it.substringAfter('=', it) }
  .also { vocab = it }
 return table[key] ?: key
 }

 /**
  * Moves the caret of the focused field by the unit named in action and returns the text crossed.
  * EDIT_WORD_... moves by word, EDIT_LINE_... by line, and anything else by character; the move
  * goes forward when action ends with NEXT and backward otherwise. An editable input-focused node
  * is preferred over the accessibility-focused one. With neither, it plays cue 7 and returns the
  * no-field message; a failed move plays cue 7 and returns null.
  */
 @JvmStatic
 fun editText(service: ReaderService, action: String): String? {
 val node = try { service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable } ?: service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) } catch (_: Throwable) { null } ?: run { service.sounds.playCue(7); return service.getString(R.string.st_no_edit) }
 // The selection end before the move. Afterwards, the text between it and the new end is what was
 // crossed: in 'the quick fox', end 4 moving a word forward to 9 yields 'quick'.
 val start = node.textSelectionEnd
 val args = Bundle().apply { putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, when (action.removePrefix("EDIT_").substringBefore('_')) { "WORD" -> AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD; "LINE" -> AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE; else -> AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER }); putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, false) }
 val moved = try { node.performAction(if (action.endsWith("NEXT")) AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY else AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY, args) } catch (_: Throwable) { false }
 if (!moved) { service.sounds.playCue(7); return null }
 // refresh reloads the node so that textSelectionEnd below reflects the move; a node that is no
 // longer editable returns null before that.
 if (!node.isEditable) return null; runCatching { node.refresh() }
 val slice = sliceText(start, node.textSelectionEnd, node.text?.toString().orEmpty())
 // A single character is spelled out through CharacterSpeller, with Arabic handling when the
 // default language is ar; longer slices are returned as they are.
 return when { slice.length == 1 -> CharacterSpeller.describeCharacter(slice, Locale.getDefault().language == "ar"); slice.isNotEmpty() -> slice; else -> null }
 }
 /**
  * Returns the end index of the next chunk of at most maxText chars starting at charPos, or
  * text.length if the rest fits. It first looks for a cut just after the last break character in
  * the window's last two thirds, then just after the last space or no-break space there. Failing
  * both, it cuts at the window's end. Example: charPos 0, maxText 30 and a '.' at index 20 of a
  * 100-char text give 21; with no break between 10 and 29 the result is 30.
  */
 fun findSentenceEnd(charPos: Int, maxText: Int, text: String): Int {
 val len = text.length; var end = (charPos + maxText).coerceAtMost(len); if (end >= len) return end
 val minBreak = charPos + (maxText / 3); val scanStart = end - 1; var found = -1
 for (si in scanStart downTo minBreak) if (text[si] in SENTENCE_END_CHARS) { found = si + 1; break }
 if (found < 0) for (si in scanStart downTo minBreak) if (text[si] == ' ' || text[si] == '\u00A0') { found = si + 1; break }
 // The fallback cut steps back one place if it would split a surrogate pair, unless that step
 // would leave an empty chunk.
 return if (found > 0) found else { val e = if (end < len && text[end].isLowSurrogate()) end - 1 else end; if (e <= charPos) end else e }
 }
 /**
  * Orders the two ends and clamps both into the text, so reversed or out-of-range positions such
  * as -1 still give a valid, possibly empty, substring; (5, 2, "abcdef") gives "cde".
  */
 fun sliceText(start: Int, end: Int, text: String): String =
 text.substring(minOf(start, end).coerceIn(0, text.length), maxOf(start, end).coerceIn(0, text.length))
 /**
  * Steps the accessibility-focused control up when direction > 0 and down otherwise, then speaks
  * the new level. It accepts a node that has range info, a class name ending in SeekBar,
  * ProgressBar, Slider or RatingBar, or a set-progress action; any other node returns false. The
  * attempts run in order: set progress, scroll forward or backward, then the music stream volume
  * for volume-like nodes. Once a node is accepted the method returns true, playing cue 5 if every
  * attempt failed.
  */
 @JvmStatic
 fun adjustSlider(direction: Int, service: ReaderService): Boolean {
  val node = try { service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY) } catch (_: Throwable) { null } ?: return false
  if (node.rangeInfo == null) {
   val className = node.className?.toString().orEmpty()
   if (!className.endsWith("SeekBar") && !className.endsWith("ProgressBar") && !className.endsWith("Slider") && !className.endsWith("RatingBar")) {
    val settable = try { node.actionList.any { it.id == android.R.id.accessibilityActionSetProgress } } catch (_: Throwable) { false }
    if (!settable) return false
   }
  }
  val range = node.rangeInfo
  val canSetProgress = try { node.actionList.any { it.id == android.R.id.accessibilityActionSetProgress } } catch (_: Throwable) { false }
  var performed: Boolean
  var spoken: String?
  if (range != null && canSetProgress) {
   val integral = range.type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT || range.type == AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_PERCENT
   val min = range.min
   val max = range.max
   var target = range.current
   val span = max - min
   // A zero or negative span keeps the current value as the target.
   if (!(span <= 0f)) {
    // One step is 5% of the range; integer ranges move at least one unit.
    val step = span * 0.05f
    // Example: an integer range 0..100 at 40 with direction 1 gives step 5 and target 45. For a
    // range 0..4 the step of 0.2 rounds to 0, so the one-unit floor makes it 1. A float range 0..1
    // moves by 0.05, and every result is clamped to min..max.
    target = (direction * (if (integral) maxOf(1f, Math.round(step).toFloat()) else step) + target).coerceIn(min, max)
   }
   val args = Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, target) }
   performed = node.performAction(android.R.id.accessibilityActionSetProgress, args)
   // The level is spoken as a share of the range: target 45 in 0..100 reads 45%, and an empty
   // range reads 0%.
   spoken = if (performed) {
    val newMin = range.min
    val newMax = range.max
    "${if (newMax > newMin) Math.round((target - newMin) * 100f / (newMax - newMin)) else 0}%"
   } else null
  } else {
   performed = false
   spoken = null
  }
  // Fallback when set-progress is missing or refused; a scroll that succeeds leaves spoken as
  // null.
  if (!performed) performed = node.performAction(if (direction > 0) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
  if (!performed) {
   val viewId = node.viewIdResourceName.orEmpty().lowercase(Locale.ROOT)
   val description = (node.contentDescription ?: "").toString().lowercase(Locale.ROOT)
   // Last resort for system UI nodes, or nodes whose view id or description mentions volume in
   // English or Arabic. It adjusts the music stream directly without showing UI, then reads the
   // level back: 7 of 15 gives 47%.
   if (node.packageName?.toString() == "com.android.systemui" || viewId.contains("volume") || description.contains("volume") || description.contains("الصوت")) {
    val audio = service.getSystemService(AudioManager::class.java)
    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (direction > 0) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER, 0)
    val maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
    val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
    spoken = "${if (maxVolume > 0f) Math.round(volume * 100f / maxVolume) else 0}%"
    performed = true
   }
  }
  DiagnosticLog.logLine("slider: dir=$direction ok=$performed range=${if (range != null) "${range.min}..${range.max} @${range.current}" else null} set=$canSetProgress")
  if (!performed) {
   service.sounds.playCue(5)
   return true
  }
  // With no percentage known, as on the scroll path, the node is passed to DeferredTask after 150
  // ms instead of being spoken now.
  if (spoken == null) service.handler.postDelayed(DeferredTask(8, node), 150L)
  else Core.speak(spoken, false, false)
  return true
 }
 /**
  * Moves the caret of the focused editable field by direction, then speaks the characters passed
  * and a start or end note. The target is the accessibility-focused node if it is editable, else
  * the input-focused node if it is both editable and focused. With neither the method returns
  * false; every other path returns true.
  */
 @JvmStatic
 fun moveCaret(direction: Int, service: ReaderService): Boolean {
 val target = try {
 val focused = service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
 if (focused?.isEditable == true) focused
 else service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable && it.isFocused }
 } catch (_: Throwable) { null } ?: return false
 // Hint text is not the field's content, so a field showing it counts as empty.
 val rawText = if (target.isShowingHintText) "" else target.text?.toString().orEmpty()
 val oldPos = target.textSelectionEnd
 val arabicScript = Locale.getDefault().language == "ar"
 // A negative selection end, meaning no caret, is treated as the end of the text. The new position
 // is checked against 0..length first: a move past either end plays cue 5 and speaks the boundary
 // without touching the field.
 val baseCaret = if (oldPos < 0) rawText.length else oldPos.coerceIn(0, rawText.length)
 val nextCaret = (baseCaret + direction).takeIf { it in 0..rawText.length }
 if (nextCaret == null) {
    service.sounds.playCue(5)
   Core.speak(service.getString(
    if (direction > 0) R.string.ed_text_end else R.string.ed_text_start), false, false)
   return true
 }

   // Tries the platform's character move. It returns the refreshed selection end only when that is
   // non-negative and differs from oldPos; otherwise it returns null so the caller falls back to
   // setting the selection directly.
   fun moveCharacter(toward: Int): Int? {
    val args = Bundle().apply {
     putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT,
      AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER)
     putBoolean(AccessibilityNodeInfo.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, false)
    }
    val action = if (toward > 0) AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
    else AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY
     val moved = runCatching { target.performAction(action, args) }.getOrDefault(false)
   if (!moved) return null
   runCatching { target.refresh() }
   return target.textSelectionEnd.takeIf {
    it >= 0 && it != oldPos
   }
  }
  val movedCaret = moveCharacter(direction)

  // Collapses the selection to one position with ACTION_SET_SELECTION; an exception counts as
  // failure.
  fun selectCaret(position: Int): Boolean {
   val args = Bundle().apply {
    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, position)
    putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, position)
   }
   return runCatching {
    target.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args)
   }.getOrDefault(false)
  }
  // The position the field reports after a granular move takes priority over the computed
  // nextCaret. If setting the selection also fails, cue 7 plays and nothing is spoken.
  val position = if (movedCaret != null) {
   movedCaret
  } else {
   if (!selectCaret(nextCaret)) {
    service.sounds.playCue(7)
    return true
   }
   nextCaret
  }
 val newStart = if (oldPos < 0) rawText.length else oldPos
 // The text between the old and new caret: 'abc' with the caret at 1 moving forward to 2 gives
 // 'b'. A password field speaks only the hidden-character message; otherwise each emoji cluster or
 // character is described, joined by spaces.
 val accessibilityText = sliceText(newStart, position, rawText)
  var spoken = ""
 if (target.isPassword) {
  spoken = service.getString(R.string.ed_char_hidden)
 } else if (accessibilityText.isNotEmpty()) {
  val clusters = CharacterSpeller.splitEmojiClusters(accessibilityText)
   spoken = clusters.joinToString(" ") { CharacterSpeller.describeCharacter(it, arabicScript) }
 }
  // Landing on 0 or on the text length adds the start or end message after the characters, joined
  // by a comma; an empty character part is dropped.
  val boundary = when (position) {
   0 -> service.getString(R.string.ed_text_start)
   rawText.length -> service.getString(R.string.ed_text_end)
   else -> null
  }
  Core.speak(listOf(spoken.takeIf { it.isNotEmpty() }, boundary)
   .filterNotNull().joinToString(", "), false, false)
 return true
 }
 /**
  * Depth-first search for the control matching action (MEDIA_PLAY_PAUSE, MEDIA_NEXT and so on). A
  * node matches when it is visible, clickable or offers ACTION_CLICK, and its trimmed lowercase
  * label (description before text) is 1 to 40 chars long and starts with one of the action's
  * tokens; 'pause video' matches MEDIA_PLAY_PAUSE. Each node is tested before its children, and
  * the first match in child order wins. A call at depth 0 resets nodeBudget, so the walk gives
  * null past 3000 nodes or deeper than 40. An unknown action has no tokens and never matches.
  */
 @JvmStatic
 fun findMediaNode(root: AccessibilityNodeInfo, action: String, depth: Int): AccessibilityNodeInfo? { if (depth==0) nodeBudget=0; if (++nodeBudget>3000||depth>40) return null; val label = ((root.contentDescription ?: root.text)?.toString().orEmpty()).trim().lowercase(Locale.ROOT); if (root.isVisibleToUser && (root.isClickable || root.actionList.any { it.id == AccessibilityNodeInfo.ACTION_CLICK }) && label.isNotEmpty() && label.length<=40) { val tokens=when(action){"MEDIA_PLAY_PAUSE" -> listOf("play","pause","تشغيل","إيقاف مؤقت","ايقاف مؤقت","إيقاف"); "MEDIA_NEXT" -> listOf("next","التالي","الفيديو التالي"); "MEDIA_PREV" -> listOf("previous","السابق","الفيديو السابق"); "MEDIA_FWD10" -> listOf("forward 10","seek forward","10 seconds forward","تقديم","إلى الأمام"); "MEDIA_BACK10" -> listOf("rewind 10","seek back","10 seconds back","back 10","ترجيع","إرجاع","إلى الخلف"); "MEDIA_PLAY" -> listOf("play","تشغيل"); "MEDIA_PAUSE" -> listOf("pause","إيقاف مؤقت","ايقاف مؤقت","إيقاف"); else -> emptyList()}; if (tokens.any { label.startsWith(it)||label==it }) return root } ; for (i in 0 until root.childCount) { val child=try { if (Build.VERSION.SDK_INT>=33) AccessibilityHelper.getChildNode(root,i) else root.getChild(i) } catch (_: Throwable){null}; if (child!=null){ val hit=findMediaNode(child,action,depth+1); if (hit!=null) return hit } } ; return null }
 /**
  * Adds a (top edge, node) pair to out for each video-like entry under node, walking children down
  * to depth 40. A visible node qualifies when its lowercase description or text has at least 12
  * chars and does not match vocab pattern yv0. It must also hold a duration such as 4:05 or
  * 1:02:03, match yv1, or match yv2 while being longer than 25 chars. The pair uses the first
  * clickable node among it and up to four ancestors, and only if that node's on-screen box is over
  * 80 px tall.
  */
 fun collectVideoNodes(service: ReaderService, tmp: Rect, out: ArrayList<Pair<Int, AccessibilityNodeInfo>>, node: AccessibilityNodeInfo?, depth: Int) {
 if (node == null || depth > 40) return
 if (node.isVisibleToUser) {
 val desc = (node.contentDescription ?: node.text ?: "").toString().lowercase(Locale.ROOT)
 if (desc.length >= 12 && !Pattern.compile(lookupVocab(service, "yv0")).matcher(desc).find()) {
 val hasDuration = Pattern.compile("\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b").matcher(desc).find()
 val viewLike = Pattern.compile(lookupVocab(service, "yv1")).matcher(desc).find()
 val relTime = Pattern.compile(lookupVocab(service, "yv2")).matcher(desc).find()
 if (hasDuration || viewLike || (relTime && desc.length > 25)) {
 var p: AccessibilityNodeInfo? = node; var hops = 0
 while (p != null && !p.isClickable && hops < 4) { p = p.parent; hops++ }
 // tmp is overwritten for each hit and its top is copied into the pair at once, so one Rect can
 // serve the whole walk.
 if (p != null && p.isClickable) { p.getBoundsInScreen(tmp); if (tmp.height() > 80) out.add(tmp.top to p) }
 }
 }
 }
 for (i in 0 until node.childCount) collectVideoNodes(service, tmp, out, node.getChild(i), depth + 1)
 }
 /**
  * Returns the first clip item coerced to text, or null when the clipboard is empty or any step
  * throws.
  */
 @JvmStatic
 fun readClipboard(service: ReaderService): String? = try {
 service.getSystemService(ClipboardManager::class.java).primaryClip
 ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(service)?.toString()
 } catch (_: Throwable) { null }
 /**
  * Prefers the provider's display name. If the query fails or has no row, it falls back to the
  * last path segment after its final '/', so 'Music/a.wav' gives 'a.wav', and to 'sound' when
  * there is no segment.
  */
 fun queryDisplayName(context: Context, uri: Uri): String {
 try {
 context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
 if (it.moveToFirst()) it.getString(0)?.let { name -> return name }
 }
 } catch (_: Throwable) {}
 return uri.lastPathSegment?.substringAfterLast('/') ?: "sound"
 }
 /**
  * Recursively lists a document tree, adding a PendingRequest for each audio file, found by
  * extension through isAudioFile or by an audio/ MIME type. Each request's callback opens the
  * stream only when it is invoked. Subdirectories recurse with depth + 1, and calls deeper than 3
  * return. The 300 limit is checked only when a directory is entered, so one listing can push out
  * past 300. Rows without a name are skipped, and an error is logged while earlier results stay in
  * out.
  */
 @JvmStatic
 fun scanDocumentTree(out: ArrayList<PendingRequest>, treeUri: Uri, context: Context, parentDoc: String, depth: Int) {
 if (depth > 3 || out.size >= 300) return
 val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDoc)
 try {
 val cursor = context.contentResolver.query(childUri, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE), null, null, null) ?: return
 cursor.use {
 while (it.moveToNext()) {
 val docId = it.getString(0)
 val name = it.getString(1) ?: continue
 val mime = it.getString(2).orEmpty()
 if (mime == DocumentsContract.Document.MIME_TYPE_DIR) scanDocumentTree(out, treeUri, context, docId!!, depth + 1)
 else if (isAudioFile(name) || mime.startsWith("audio/")) {
 val documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
 out.add(PendingRequest(name) { context.contentResolver.openInputStream(documentUri) })
 }
 }
 }
 } catch (t: Throwable) { Log.w("FSR.Packs", "tree", t) }
 }
 /**
  * Sends the local draft and the screen text to the endpoint given by LightningAssistant, with the
  * key in the x-goog-api-key header, and returns the reply text. The request is one JSON body with
  * a system instruction and a user turn. It runs on the calling thread with an 8 s connect and 15
  * s read timeout. A non-2xx status disconnects and throws with the code as the message; I/O and
  * JSON errors also propagate.
  */
 fun summarizeWithAi(service: ReaderService, localDraft: String, screenText: String): String {
  var language = "en"
  // The first configured locale picks the reply language: ar asks for Gulf Arabic, and anything
  // else or a failed read asks for English.
  try { language = service.resources.configuration.locales[0].language } catch (_: Throwable) {}
  val instruction = "You summarise a phone screen for a blind user. Reply in " +
   (if (language == "ar") "Gulf Arabic" else "English") +
   ", one short spoken sentence (max 25 words), plain text, no markdown, no emoji. Local draft: " + localDraft
  val body = JSONObject()
   .put("system_instruction",
    JSONObject().put("parts", JSONArray().put(JSONObject().put("text", instruction))))
   .put("contents",
    JSONArray().put(JSONObject().put("role", "user")
     .put("parts", JSONArray().put(JSONObject().put("text", "Screen text:\n" + screenText)))))
  val endpoint = LightningAssistant.endpoint(service)
  val connection = URL(endpoint).openConnection() as HttpURLConnection
  connection.requestMethod = "POST"
  connection.doOutput = true
  connection.connectTimeout = 8000
  connection.readTimeout = 15000
  connection.setRequestProperty("content-type", "application/json")
  connection.setRequestProperty("x-goog-api-key", LightningAssistant.getApiKey(service))
  connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
  val responseCode = connection.responseCode
  if (responseCode !in 200..299) {
   connection.disconnect()
   throw Exception(responseCode.toString())
  }
  val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
  // The text parts of the first candidate are joined together; missing fields give an empty reply
  // rather than an error.
  val parts = JSONObject(response).optJSONArray("candidates")
   ?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts")
  val reply = StringBuilder()
  if (parts != null) {
   for (index in 0 until parts.length()) reply.append(parts.optJSONObject(index)?.optString("text") ?: "")
  }
  // Runs of *, #, ` and _ are stripped, so '**Inbox** open' becomes 'Inbox open'; the result is
  // then trimmed and cut to 280 chars.
  return reply.toString().replace(Regex("[*#`_]+"), "").trim().take(280)
 }
 /**
  * Pastes into node with ACTION_PASTE first. If that fails, it builds the new text itself and
  * applies it with ACTION_SET_TEXT. Returns true when either succeeds, and false with an empty
  * clipboard or a refused set.
  */
 @JvmStatic
 fun pasteClipboard(service: ReaderService, node: AccessibilityNodeInfo): Boolean {
 val pasted = try { node.performAction(AccessibilityNodeInfo.ACTION_PASTE) } catch (_: Throwable) { false }
 if (pasted) return true
 val clip = readClipboard(service) ?: return false
 val textValue = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
  val start = node.textSelectionStart
 val end = node.textSelectionEnd
 val inserted = try {
  // A known selection is replaced; otherwise the clip is appended. 'hello world' with selection
  // 6..11 and clip 'there' becomes 'hello there'. Reversed or out-of-range ends are ordered and
  // clamped.
  val replacement = if (start >= 0 && end >= 0) {
   val lo = minOf(start, end).coerceIn(0, textValue.length); val hi = maxOf(start, end).coerceIn(0, textValue.length)
    textValue.substring(0, lo) + clip + textValue.substring(hi)
  } else textValue + clip
  node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,
   Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, replacement) })
 } catch (_: Throwable) { false }
 if (inserted) {
  // Puts the caret just after the inserted clip (11 in the example above); a failure here does not
  // change the result.
  val base = if (start >= 0 && end >= 0) minOf(start, end).coerceIn(0, textValue.length) else textValue.length
  val afterPaste = base + clip.length
  runCatching {
   node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION,
    Bundle().apply {
     putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, afterPaste)
     putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, afterPaste)
    })
  }
 }
 return inserted
 }
 /**
  * Builds a user sound pack from up to 300 pending files. Each file is copied to a cache file,
  * decoded as WAV or through SoundBank, converted to mono 48 kHz WAV and saved under a unique name
  * in the pack's sounds folder. The saved names are then matched to SoundBank event names through
  * ActionAliases, and the action-to-file map is saved with the pack. It returns the pack with the
  * counts of saved and mapped files; if nothing was saved, the folder is removed and an empty
  * selection returned.
  */
 fun importPack(context: Context, displayName: String, files: List<PendingRequest>): PackSelection {
 // The id is 'p' plus the current time in base 36, and it also names the pack folder.
 val packId = "p" + System.currentTimeMillis().toString(36)
 val packDir = File(File(context.filesDir, "earcons/user"), packId)
 val soundsDir = File(packDir, "sounds").apply { mkdirs() }
 val tmp = File(context.cacheDir, "pack_import").apply { mkdirs() }
 SoundBank(context, false)
 val used = HashSet<String>()
 for (item in files.take(300)) {
 try {
 val rawTmp = File(tmp, "in").apply { delete() }
 // A callback that yields no InputStream skips the item; use below closes the stream.
 val input = item.callback() as? InputStream ?: continue
 // Files above 3 MB are skipped.
 val complete = input.use { stream ->
 rawTmp.outputStream().use { out -> val buf = ByteArray(16 * 1024); var total = 0L; var done = false; while (true) { val n = stream.read(buf); if (n < 0) { done = true; break }; total += n; if (total > 3L * 1024 * 1024) break; out.write(buf, 0, n) }; done }
 }
 // complete is true only when the stream reached its end within the limit, so an oversized file
 // leaves a partial copy that is skipped.
 if (!complete) continue
 val bytes = rawTmp.readBytes()
 val pcm = ReaderUtils.parseWav(bytes) ?: SoundBank.decodeAudio(rawTmp) ?: continue
 // The name keeps only the letters, digits and underscores of the normalized label, or 'sound' if
 // none remain. Clashes get _2, _3 and so on, so two items named tap become tap.wav and tap_2.wav.
 // used holds these names and later decides whether anything was imported.
 val base = ActionAliases.normalizeName(item.label).replace(Regex("[^\\p{L}\\p{N}_]"), "").ifEmpty { "sound" }
 var name = "$base.wav"; var n = 2; while (!used.add(name)) { name = "${base}_$n.wav"; n++ }
 File(soundsDir, name).writeBytes(ReaderUtils.toWavBytes(ReaderUtils.toMono48k(pcm)))
 } catch (t: Throwable) { Log.w("FSR.Packs", "import ${item.label}", t) }
 }
 tmp.deleteRecursively()
 if (used.isEmpty()) { packDir.deleteRecursively(); return PackSelection(null, 0, 0) }
 File(packDir, "name.txt").writeText(displayName.trim().ifEmpty { "Pack" })
 val fileNames = used.toList()
 // The keys are names without the extension, so a match on a base name can be turned back into the
 // saved file name.
 val byBase = fileNames.associateBy { it.substringBeforeLast('.') }
 val bases = fileNames.map { it.substringBeforeLast('.') }
 val candidateActions = SoundBank.EVENT_NAMES.toList()
 val names = bases.map { base -> base to ActionAliases.normalizeName(base) }
 val mapped = LinkedHashMap<String, String>(); val usedBases = HashSet<String>()
 // 3: same name, 2: alias words appear in order, 1: alias is a substring (short ASCII aliases excluded).
 fun score(base: String, alias: String): Int {
 if (base == alias) return 3
 val baseWords = ActionAliases.splitWords(base)
  val aliasWords = ActionAliases.splitWords(alias)
 // A word match needs the alias words as one contiguous run within the base words, such as
 // [screen, on] inside [sound, screen, on].
 if (aliasWords.isNotEmpty() && baseWords.windowed(aliasWords.size).any { it == aliasWords }) return 2
 return if ((alias.all { it.code <= 0x7F } && alias.length < 6) || alias !in base) 0 else 1
  }

  // Earlier aliases win; for the same alias the higher score wins.
  for ((action, aliases) in ActionAliases.actionEntries) {
   // Actions are taken in actionEntries order, and each base is claimed by at most one action, so
   // an earlier action takes a base it shares with a later one. Actions not in
   // SoundBank.EVENT_NAMES are skipped.
   if (action !in candidateActions) continue
   var bestBase: String? = null
   var bestScore = 0
   var bestAlias = Int.MAX_VALUE
   for ((ai, alias) in aliases.withIndex()) {
    for ((base, normalizedBase) in names) {
     if (base in usedBases) continue
     val score = score(normalizedBase, alias)
     // Once an alias matches, later aliases of the same action cannot replace it; within one alias
     // a higher score wins, and equal scores keep the first base. If alias 0 scores 1 on x and
     // alias 1 scores 3 on y, x is kept.
     if (score > 0 && (ai < bestAlias || ai == bestAlias && score > bestScore)) {
      bestAlias = ai; bestScore = score; bestBase = base
     }
    }
   }
   val match = bestBase ?: continue
   mapped[action] = match; usedBases.add(match)
  }

 // A canonical action left unmatched borrows the base already mapped to its synonym, so two
 // actions can share one file here.
 for ((canonical, alias) in ActionAliases.synonymMap) { if (canonical !in candidateActions || canonical in mapped) continue; mapped[alias]?.let { mapped[canonical] = it } }
 // The stored map goes from action name to the saved file name with its extension.
 val packMap = Properties(); for ((action, base) in mapped) byBase[base]?.let { packMap.setProperty(action, it) }
 val pack = VoicePack(packId, displayName, packDir); pack.saveMap(packMap)
 return PackSelection(pack, used.size, packMap.size)
 }
 /**
  * Lists each subfolder of earcons/user as a pack, named by the trimmed name.txt, or by the folder
  * name when that file is missing or blank, and sorted with SortComparator(5). A missing parent
  * folder gives an empty list.
  */
 fun listPacks(context: Context): List<VoicePack> = File(context.filesDir, "earcons/user").listFiles()
 ?.filter { it.isDirectory }?.map { VoicePack(it.name, File(it, "name.txt").takeIf { f -> f.isFile }?.readText()?.trim()?.ifEmpty { null } ?: it.name, it) }
 ?.sortedWith(SortComparator(5)) ?: emptyList()
 /**
  * A null id matches no pack, since every pack id is a folder name.
  */
 fun findPack(context: Context, packId: String?): VoicePack? = listPacks(context).firstOrNull { it.id == packId }

/**
 * Checks only the part after the last dot, ignoring case; a name without a dot has an empty
 * extension and gives false.
 */
fun isAudioFile(name: String): Boolean =
    name.substringAfterLast('.', "").lowercase(Locale.ROOT) in setOf(
        "wav", "ogg", "mp3", "m4a", "aac", "flac", "opus", "amr", "3gp", "mid", "wma", "oga",
    )

/**
 * True when any active playback is non-speech content with media, game or unknown usage; if
 * reading the playback list throws, it falls back to AudioManager.isMusicActive.
 */
@JvmStatic
fun isMediaPlaying(manager: AudioManager): Boolean = try {
    manager.activePlaybackConfigurations.any { config ->
        val attributes = config.audioAttributes
        attributes.contentType != AudioAttributes.CONTENT_TYPE_SPEECH &&
            (attributes.usage == AudioAttributes.USAGE_MEDIA ||
                attributes.usage == AudioAttributes.USAGE_GAME ||
                attributes.usage == AudioAttributes.USAGE_UNKNOWN)
    }
} catch (_: Throwable) {
    manager.isMusicActive
}

/**
 * Searches for query and tries to start its first result. The text before and after the first '|'
 * is trimmed and joined with a space, so 'artist | song' searches 'artist song'. Without the
 * YouTube app, it opens a web search URL with the phrase encoded and returns the web message. With
 * the app, it sends a search intent through launch and returns the typing prompt for a blank
 * phrase. Otherwise it polls the screen, sleeping on the calling thread for up to about 13
 * seconds.
 */
@JvmStatic
fun searchYouTube(service: ReaderService, query: String, launch: (Intent) -> Any?): String {
    val parts = query.split('|', limit = 2)
    val phrase = listOf(parts[0].trim(), parts.getOrNull(1)?.trim().orEmpty())
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    if (service.packageManager.getLaunchIntentForPackage("com.google.android.youtube") != null) {
        launch(Intent(Intent.ACTION_SEARCH)
            .setPackage("com.google.android.youtube")
            .putExtra(SearchManager.QUERY, phrase)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        if (phrase.isBlank()) return service.getString(R.string.yt_type)
        Thread.sleep(1200)
        val deadline = SystemClock.elapsedRealtime() + 12_000
        var playRequested = false
        while (SystemClock.elapsedRealtime() < deadline) {
            // Each pass reads all window roots, or only the active one if that read fails or
            // yields none, and takes the YouTube window; its topmost video entry (smallest top) is
            // chosen.
            val roots = try { service.windows.mapNotNull { it.root } } catch (_: Exception) { emptyList() }
                .ifEmpty { listOfNotNull(service.rootInActiveWindow) }
            roots.firstOrNull { it.packageName?.toString() == "com.google.android.youtube" }?.let { root ->
                val candidates = ArrayList<Pair<Int, AccessibilityNodeInfo>>()
                collectVideoNodes(service, Rect(), candidates, root, 0)
                candidates.minByOrNull { it.first }?.second
            }?.let { first ->
                if (playRequested) {
                    val label = (first.contentDescription ?: first.text ?: "").toString()
                    val clicked = first.performAction(AccessibilityNodeInfo.ACTION_CLICK)
                    // The spoken title is the label before the first ' - ', at most 80 chars, or
                    // the phrase when that is blank; a refused click reports not found.
                    return if (clicked) service.getString(R.string.yt_playing, label.substringBefore(" - ").take(80).ifBlank { phrase })
                    else service.getString(R.string.yt_not_found, phrase)
                }
                // The first hit only confirms the results are on screen; the next pass opens it.
                playRequested = true
                Thread.sleep(500)
            } ?: Thread.sleep(400)
        }
        // Reached when the deadline passes without a second sighting of a result.
        return service.getString(R.string.yt_not_found, phrase)
    }
    launch(Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.youtube.com/results?search_query=" + URLEncoder.encode(phrase, "UTF-8"))))
    return service.getString(R.string.yt_web, phrase)
}

/**
 * Length of the segment from point from to point to after scaling x and y separately; offsets 3
 * and 4 at scale 1 give 5.
 */
fun scaledDistance(xs: FloatArray, scaleX: Float, ys: FloatArray, scaleY: Float, from: Int, to: Int): Float =
    Math.hypot(((xs[to] - xs[from]) * scaleX).toDouble(), ((ys[to] - ys[from]) * scaleY).toDouble()).toFloat()

// Vertical directions (1 up, 2 down) read the first array, the others the second.
fun pickAxis(ys: FloatArray, xs: FloatArray, direction: Int, index: Int): Float =
    if (direction != 1 && direction != 2) xs[index] else ys[index]

/**
 * Returns a left, top, right, bottom box around (x, y) clipped to the screen. It returns null for
 * a non-positive size, a NaN centre, or a box under 8 px on either axis. The padding on each side
 * is the span plus 24, kept between 64 and 45% of that dimension (or 64 if that is larger).
 * Example: width 1080, spanX 100 and x 50 give padding 124, so left clamps to 0 and right is 174.
 */
fun boundsAround(x: Float, y: Float, spanX: Float, spanY: Float, width: Int, height: Int): IntArray? {
    if (width <= 0 || height <= 0 || x.isNaN() || y.isNaN()) return null
    val padX = (maxOf(spanX, 0f) + 24f).coerceIn(64f, maxOf(64f, width * 0.45f))
    val padY = (maxOf(spanY, 0f) + 24f).coerceIn(64f, maxOf(64f, height * 0.45f))
    val left = (x - padX).toInt().coerceIn(0, width)
    val top = (y - padY).toInt().coerceIn(0, height)
    val right = (x + padX).toInt().coerceIn(0, width)
    val bottom = (y + padY).toInt().coerceIn(0, height)
    return if (right - left >= 8 && bottom - top >= 8) intArrayOf(left, top, right, bottom) else null
}

/**
 * Clamps the point to 0..width-1 and 0..height-1 with scale 1 on both axes; a zero size clamps to
 * 0.
 */
fun pointRegion(x: Float, y: Float, width: Int, height: Int): ScaledPoint {
    val clampedX = x.coerceIn(0f, (maxOf(width, 1) - 1).toFloat())
    val clampedY = y.coerceIn(0f, (maxOf(height, 1) - 1).toFloat())
    return ScaledPoint(clampedX, clampedY, 1.0f, 1.0f)
}

/**
 * Reads the sticky battery broadcast without registering a receiver; level 45 with scale 50 gives
 * 90%. If the level is missing or the scale is zero, it uses BatteryManager's capacity property
 * instead. Full counts as charging and adds the charging note after a comma.
 */
@JvmStatic
fun describeBattery(context: Context): String {
    val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = status?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = status?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
    val percentage = if (level >= 0 && scale > 0) level * 100 / scale
        else context.getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    val state = status?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0
    val charging = state == BatteryManager.BATTERY_STATUS_CHARGING ||
        state == BatteryManager.BATTERY_STATUS_FULL
    return context.getString(R.string.st_battery, percentage) +
        if (charging) ", ${context.getString(R.string.st_charging)}" else ""
}

/**
 * The time comes first, in the user's 12- or 24-hour setting, followed by the full date in the
 * default locale.
 */
@JvmStatic
fun currentTimeText(context: Context): String {
    val now = Date()
    return DateFormat.getTimeFormat(context).format(now) + ", " +
        java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(now)
}

/**
 * Speaks a short summary of the screen when the ai_screen_summary flag is on, and the off message
 * otherwise. Labels are gathered from all windows with the active one first and cleaned into up to
 * ten lines. With no API key, the local summary is spoken. Otherwise a working message is spoken
 * and summarizeWithAi runs on a new thread, falling back to the local summary on an error or a
 * blank reply.
 */
@JvmStatic
fun summarizeScreen(service: ReaderService) {
    if (!Core.flag("ai_screen_summary")) {
        Core.speak(service.getString(R.string.ai_sum_off), false, false)
        return
    }
    val labels = ArrayList<String>(24)
    // On SDK 33 and later, window roots come through AccessibilityHelper. A window that throws is
    // skipped, and if no roots remain the active window's root is used.
    val roots = try {
        service.windows.sortedWith(compareByDescending<AccessibilityWindowInfo> { it.isActive }).mapNotNull { window ->
            try {
                if (Build.VERSION.SDK_INT >= 33) AccessibilityHelper.getWindowRoot(window)
                else window.root
            } catch (_: Throwable) { null }
        }
    } catch (_: Throwable) { emptyList() }
        .ifEmpty { listOfNotNull(try { service.rootInActiveWindow } catch (_: Throwable) { null }) }
    for (root in roots) {
        collectLabels(root, labels, 0)
        if (labels.size >= 24) break
    }
    // Keep up to ten distinct lines that contain more than digits and separators.
    val lines = LinkedHashSet<String>()
    for (label in labels) {
        val line = label.replace('\n', ' ').trim().replace(Regex("\\s+"), " ")
        // Keeps lines of 2 to 80 chars that contain some character other than digits, spaces and
        // .:/-, so '12:45' and '3/4' are dropped while 'Wi-Fi' stays. The set drops repeats and
        // keeps first-seen order.
        if (line.length in 2..80 && line.any { !it.isDigit() && !it.isWhitespace() && it !in ".:/-" }) {
            lines.add(line)
            if (lines.size >= 10) break
        }
    }
    var summary = lines.joinToString(", ")
    // Past 400 chars the summary is cut to 399, trailing spaces are removed, and an ellipsis is
    // added.
    if (summary.length > 400) summary = summary.take(399).trimEnd() + "\u2026"
    if (summary.isBlank()) {
        Core.speak(service.getString(R.string.ai_sum_empty), false, false)
        return
    }
    if (LightningAssistant.getApiKey(service).isBlank()) {
        Core.speak(service.getString(R.string.ai_sum_local, summary), false, false)
        return
    }
    Core.speak(service.getString(R.string.ai_sum_working), false, false)
    Thread {
        // The draft is the cleaned summary, while the full list of raw labels goes as the screen
        // text.
        val reply = try { summarizeWithAi(service, summary, labels.joinToString("\n")) } catch (_: Throwable) { null }
        Core.speak(reply?.takeIf { it.isNotBlank() } ?: service.getString(R.string.ai_sum_local, summary), false, false)
    }.start()
}

/**
 * Adds one label per visible, non-password node, depth first, stopping past depth 36 or at 24
 * labels. The count is checked before each node adds at most one label, so the list never exceeds
 * 24. A node with no description or text that is clickable or checkable gets a label from its view
 * id. Children are visited even when the node itself is hidden or a password field.
 */
fun collectLabels(root: AccessibilityNodeInfo, out: ArrayList<String>, depth: Int) {
    if (depth > 36 || out.size >= 24) return
    if (root.isVisibleToUser && !root.isPassword) {
        val label = (root.contentDescription ?: root.text)?.toString().orEmpty().trim()
        when {
            label.isNotEmpty() -> out.add(label)
            root.isClickable || root.isCheckable -> {
                var id = root.viewIdResourceName.orEmpty().trim()
                if (id.isNotEmpty()) {
                    val slash = id.indexOf('/')
                    // Strips the package part, so 'com.app:id/btn_send' gives 'btn_send'; without
                    // a slash, the text after the last ':' and then after the last '.' is kept.
                    id = if (slash >= 0) id.substring(slash + 1)
                    else id.substringAfterLast(':', id).substringAfterLast('.', id)
                    labelFromId(id.trim())?.let(out::add)
                }
            }
        }
    }
    for (index in 0 until root.childCount) {
        val child = try {
            if (Build.VERSION.SDK_INT >= 33) AccessibilityHelper.getChildNode(root, index)
            else root.getChild(index)
        } catch (_: Throwable) { null }
        if (child != null) collectLabels(child, out, depth + 1)
    }
}

/**
 * Turns a view id into spoken words. It drops the first ViewIdNames prefix that the lowercased id
 * starts with, splits the rest at '_', '-', '.' and camel-case boundaries, and passes each piece
 * to ViewIdNames.addWord. Returns null for no words, words made only of digits, or a single word
 * under 2 chars.
 */
private fun labelFromId(id: String): String? {
    if (id.isEmpty()) return null
    var value = id
    val lower = value.lowercase(Locale.ROOT)
    for (prefix in ViewIdNames.idPrefixes) {
        if (lower.startsWith(prefix)) {
            value = value.substring(prefix.length)
            break
        }
    }
    val words = ArrayList<String>(6)
    val current = StringBuilder()
    for (index in value.indices) {
        val character = value[index]
        when {
            character == '_' || character == '-' || character == '.' -> ViewIdNames.addWord(current, words)
            // An uppercase letter starts a new word after a lowercase letter, or when a lowercase
            // letter follows it, which ends an acronym: 'HTMLView' splits into 'HTML' and 'View',
            // and 'playButton' into 'play' and 'Button'.
            character.isUpperCase() && current.isNotEmpty() &&
                (current[current.length - 1].isLowerCase() ||
                    (index + 1 < value.length && value[index + 1].isLowerCase())) ->
                {
                    ViewIdNames.addWord(current, words)
                    current.append(character)
                }
            else -> current.append(character)
        }
    }
    ViewIdNames.addWord(current, words)
    return if (words.isNotEmpty() && words.any { token -> token.any { !it.isDigit() } }) {
        if (words.size == 1 && words[0].length < 2) null else words.joinToString(" ")
    } else null
}

/**
 * Replays recorded touch events through a TouchGestureTracker to find the swipe code. Strokes are
 * measured from an anchor that moves to the current point each time the finger travels over 40 dp.
 * The direction is taken from the dominant axis; screen y grows downward, so a negative dy means
 * up (1). ACTION_UP resolves the code at its own time and fires the callback, which stores the
 * code. Returns a SpeechEvent holding the event count, whether an up was seen, the fired code, a
 * pending code and the last move time.
 */
fun classifyGesture(events: List<MotionEvent>, density: Float): SpeechEvent {
    var directionCode = 0
    val tracker = TouchGestureTracker(density) { directionCode = it }
    var upSeen = false
    for (event in events) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tracker.touching = true
                tracker.tracking = true
                tracker.directionCount = 0
                tracker.fired = false
                tracker.anchorX = event.x
                tracker.anchorY = event.y
                tracker.lastX = event.x
                tracker.lastY = event.y
                tracker.lastMoveTime = event.eventTime
            }
            MotionEvent.ACTION_MOVE -> if (tracker.touching && tracker.tracking) {
                // lastX, lastY and lastMoveTime advance only on moves over 8 dp, so small jitter
                // does not refresh the last move time.
                if (Math.hypot((event.x - tracker.lastX).toDouble(), (event.y - tracker.lastY).toDouble()) > 8 * tracker.density) {
                    tracker.lastX = event.x
                    tracker.lastY = event.y
                    tracker.lastMoveTime = event.eventTime
                }
                val dx = event.x - tracker.anchorX
                val dy = event.y - tracker.anchorY
                // With density 2 the threshold is 80 px. A move of dx 100, dy 20 records right
                // (4), and moving 100 back to the left then records left (3). Repeating the last
                // direction adds nothing.
                if (Math.hypot(dx.toDouble(), dy.toDouble()) > 40 * tracker.density) {
                    val direction = if (Math.abs(dx) > Math.abs(dy)) {
                        if (dx > 0f) 4 else 3
                    } else if (dy > 0f) 2 else 1
                    val count = tracker.directionCount
                    // At most two distinct strokes; a third one cancels the gesture.
                    if (count == 0 || tracker.directions[count - 1] != direction) {
                        if (count < 2) {
                            tracker.directionCount = count + 1
                            tracker.directions[count] = direction
                        } else {
                            tracker.tracking = false
                        }
                    }
                    tracker.anchorX = event.x
                    tracker.anchorY = event.y
                }
            }
            MotionEvent.ACTION_UP -> {
                if (tracker.touching && tracker.tracking && !tracker.fired) {
                    val code = tracker.resolveDirection(event.eventTime)
                    if (code > 0) {
                        tracker.fired = true
                        tracker.callback.invoke(code)
                    }
                }
                tracker.touching = false
            }
            MotionEvent.ACTION_CANCEL -> tracker.touching = false
            // A second finger stops tracking, so no code is fired for that gesture.
            MotionEvent.ACTION_POINTER_DOWN -> tracker.tracking = false
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) upSeen = true
    }
    // Without an up event, a gesture still being tracked with at least one stroke is resolved
    // against a very large time value to give a pending code; otherwise the pending code is 0.
    val pendingCode = if (!upSeen && directionCode == 0 && tracker.tracking && tracker.directionCount > 0)
        tracker.resolveDirection(0x3FFFFFFFFFFFFFFFL) else 0
    return SpeechEvent(events.size, upSeen, directionCode, pendingCode, tracker.lastMoveTime)
}
}
