package app.actions

import org.json.JSONArray

// Top-level forms of ReaderSettings' stores, for the Kotlin callers of this package that call
// them unqualified (ImportExportHandler, LabelEditHandler).

/** The pronunciation entries; see [ReaderSettings.loadEntries]. */
fun loadEntries(): JSONArray = ReaderSettings.loadEntries()

/** Stores the pronunciation entries and returns the core's "added,total,badRegexCount"; see [ReaderSettings.saveEntries]. */
fun saveEntries(owner: ReaderSettings, entries: JSONArray): String? = ReaderSettings.saveEntries(owner, entries)

/** The custom labels; see [ReaderSettings.loadLabels]. */
fun loadLabels(): JSONArray = ReaderSettings.loadLabels()
