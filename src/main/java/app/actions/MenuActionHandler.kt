/*
 * Runs one menu action, chosen by which, when invoked with no arguments. Most cases hand an
 * ImportExportHandler to a picker so that the follow-up step runs once the user picks. Each picker
 * is paired with the handler case that expects its result: the export pickers get a default file
 * name and true, and the import pickers get an empty name and false. Any value above 9 opens the
 * pronunciation test input.
 */
package app.actions

import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R

/** Actions started from [owner]; [which] selects the action to run. */
internal class MenuActionHandler(
    private val owner: ReaderSettings,
    private val which: Int
) : () -> Unit {
    override fun invoke() {
        when (which) {
            0 -> owner.editEntry(-1)
            1 -> owner.activity.startFilePicker(
                "pronunciation.json", ImportExportHandler(owner, 0), true
            )
            2 -> owner.activity.startFilePicker(
                "", ImportExportHandler(owner, 1), false
            )
            3 -> owner.activity.startFilePicker(
                "labels.json", ImportExportHandler(owner, 2), true
            )
            4 -> owner.activity.startFilePicker(
                "", ImportExportHandler(owner, 3), false
            )
            5 -> {
                // The top screen is redrawn after the history is cleared so it shows the result.
                Core.call(Core.EV_NOTIF_CLEAR)
                owner.activity.renderTopScreen()
            }
            6 -> owner.activity.pushScreen("notif_h")
            // ImportExportHandler case 5 reads the value it receives as a package name and opens a
            // notification mode choice for it.
            7 -> owner.activity.loadGestureFile(ImportExportHandler(owner, 5))
            // Case 6 ensures a profile exists for the picked package before opening its screen.
            8 -> owner.activity.loadGestureFile(ImportExportHandler(owner, 6))
            9 -> owner.activity.pushScreen("dict")
            else -> owner.activity.uiBuilder.showInputDialog(
                owner.text(R.string.pr_test), "", null, false,
                ImportExportHandler(owner, 7)
            )
        }
        return Unit
    }
}
