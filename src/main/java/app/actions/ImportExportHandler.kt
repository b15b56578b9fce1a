/*
 * A callback that runs one action, chosen by which, on the result of a file picker, choice dialog
 * or input dialog. Cases 0 to 3 export or merge pronunciation entries and labels through a
 * document Uri. Case 4 stores a notification read mode, and cases 5 and 6 continue per-app flows
 * from a package name. Any other value speaks a test phrase. The input type depends on which: a
 * Uri for 0 to 3, a Number for 4, and a String otherwise, so a mismatched type throws
 * ClassCastException.
 */
package app.actions

import android.net.Uri
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pronunciation and label import/export, notification settings, app profiles
 * and the pronunciation test; [which] selects the action.
 */
internal class ImportExportHandler(
    private val owner: ReaderSettings,
    private val which: Int
) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        when (which) {
            0 -> {
                val doc = input as Uri
                val entries = loadEntries()
                // Entries are written pretty-printed with two-space indentation.
                owner.writeTextFile(doc, entries.toString(2))
            }
            1 -> {
                val doc = input as Uri
                // When readTextFile yields null the action ends without any message.
                val json = owner.readTextFile(doc) ?: return Unit
                val activity = owner.activity
                // Only a top-level JSON array is accepted; a parse failure shows io_failed and
                // leaves stored entries unchanged.
                val parsed = try {
                    JSONArray(json)
                } catch (e: Throwable) {
                    activity.toast(owner.text(R.string.io_failed))
                    return Unit
                }
                // Imported entries replace existing ones with the same `from`.
                val existing = loadEntries()
                val merged = JSONArray()
                // Keys of incoming objects; non-object elements map to null, and a missing "from"
                // becomes "" through optString, so it matches existing entries that also lack one.
                val importedFrom = (0 until parsed.length())
                    .map { parsed.optJSONObject(it)?.optString("from") }
                    .toSet()
                // Existing entries keep their order and imported ones are appended, so for a
                // duplicate key only the imported version survives: existing [a, b] plus imported
                // [b', c] gives [a, b', c].
                for (i in 0 until existing.length()) {
                    if (existing.getJSONObject(i).optString("from") !in importedFrom) {
                        merged.put(existing.getJSONObject(i))
                    }
                }
                for (i in 0 until parsed.length()) {
                    parsed.optJSONObject(i)?.let { merged.put(it) }
                }
                // The save result starts with two comma-separated counts: added and total.
                val report = saveEntries(owner, merged)
                // A null report counts as 0 added of 0 total; "3,12" shows 3 and 12, and a
                // non-numeric part falls back to 0.
                val parts = report?.split(',') ?: listOf("0", "0")
                activity.uiBuilder.showMessage(
                    owner.text(R.string.pr_import),
                    owner.text(
                        R.string.pr_imported,
                        parts[0].toIntOrNull() ?: 0, parts.getOrNull(1)?.toIntOrNull() ?: 0
                    )
                )
                activity.renderTopScreen()
            }
            2 -> {
                val doc = input as Uri
                // Labels are wrapped in an object with version 1, unlike the bare array written
                // for entries.
                val out = JSONObject().put("v", 1).put("labels", loadLabels())
                owner.writeTextFile(doc, out.toString(2))
            }
            3 -> {
                val doc = input as Uri
                val json = owner.readTextFile(doc) ?: return Unit
                // Accepts either that wrapped form or a bare array; when the object parse fails or
                // has no "labels" array, the text is retried as an array.
                val arr = try {
                    JSONObject(json).optJSONArray("labels")
                } catch (e: Throwable) {
                    null
                } ?: try {
                    JSONArray(json)
                } catch (e: Throwable) {
                    null
                }
                val activity = owner.activity
                if (arr == null) {
                    activity.toast(owner.text(R.string.io_failed))
                    return Unit
                }
                // Imported labels are appended to the current ones without removing duplicates,
                // unlike the entry import.
                val merged = loadLabels()
                for (i in 0 until arr.length()) {
                    arr.optJSONObject(i)?.let { merged.put(it) }
                }
                val report = Core.call(
                    Core.EV_LABELS_SET, 0L, 0,
                    JSONObject().put("labels", merged).toString()
                )
                // The reply is shown as the imported count; null or non-numeric text shows 0.
                val imported = report?.toIntOrNull() ?: 0
                activity.uiBuilder.showMessage(
                    owner.text(R.string.lb_import),
                    owner.text(R.string.lb_imported, imported)
                )
                activity.renderTopScreen()
            }
            4 -> {
                val index = (input as Number).toInt()
                // The dialog index selects from notifyModes; an out-of-range index throws.
                Core.set("notif_read", owner.notifyModes[index])
                owner.activity.renderTopScreen()
            }
            5 -> {
                val pkg = input as String
                // Preselects choice 0 and hands the picked index to NotifAppSetter for this
                // package.
                owner.activity.uiBuilder.showChoiceDialog(
                    owner.activity.appLabel(pkg), owner.notifyModeNames(), 0,
                    NotifAppSetter(owner, pkg, 1)
                )
            }
            6 -> {
                val pkg = input as String
                // Store an empty profile for the package when none is returned.
                if (Core.call(Core.EV_PROFILE_GET, 0L, 0, pkg).isNullOrEmpty()) {
                    Core.call(Core.EV_PROFILE_SET, 0L, 0, "$pkg\n{}")
                }
                owner.activity.pushScreen("prof:$pkg")
            }
            else -> {
                val text = input as String
                // Blank text does nothing; otherwise the spoken form is shown, or the original
                // text when the call returns null.
                if (!text.isBlank()) {
                    val activity = owner.activity
                    val spoken = Core.call(Core.EV_PRON_TEST, 0L, 0, text)
                    activity.uiBuilder.showMessage(
                        owner.text(R.string.pr_test),
                        owner.text(R.string.pr_test_result, spoken ?: text)
                    )
                }
            }
        }
        return Unit
    }
}
