/*
 * Packs several UI callbacks into one function object: `kind` picks the branch, and `target`,
 * `holder` and `items` are cast to whatever that branch needs, so every construction site must
 * pass them in the matching order and types. The input is a list index for every kind except 1,
 * which takes typed text; each branch either acts at once or hands the result to a callback it was
 * given.
 */
package app.reader

import app.actions.GestureSaveAction
import app.actions.Item
import app.actions.ReaderSettings
import app.actions.Rule
import app.interop.RuleEntry
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.lite.R
import com.bralavan.screenreader.service.ReaderService
import com.bralavan.screenreader.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

class ActionLambda(val target: Any?, val holder: Any?, val items: Any?, val kind: Int) : (Any?) -> Unit {
    /**
     * Kind 3 keeps the activity as target and the picker callback as holder, so the arguments are
     * reordered before delegating.
     */
    constructor(list: ArrayList<*>, activity: MainActivity, onPicked: Function1<*, *>) : this(activity, onPicked, list, 3)
    constructor(json: JSONObject, list: ArrayList<*>, onChanged: Function0<*>) : this(json, onChanged, list, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                val i = (o as Number).toInt(); val uid = (target as JSONArray).getJSONObject(i).optLong("id")
                val svc = holder as ReaderService; val intent = svc.pendingIntents[uid]
                // A notification id with no stored pending intent is only reported as read;
                // otherwise the user is offered read or open.
                if (intent == null) Core.call(Core.EV_NOTIF_READ, uid) else ReaderUtils.showChoiceDialog(svc, (items as List<*>)[i] as String, listOf(svc.getString(R.string.nt_read), svc.getString(R.string.nt_open)), ActionCallback(uid, intent))
            }
            1 -> {
                val t = o as String
                // Any '|' inside either piece becomes a space, so the result has at most one '|'
                // separator; e.g. holder "a|b" and text " x " give "a b|x", and blank text gives
                // just "a b".
                val params = (holder as String).replace("|", " ").trim() +
                    (if (t.isBlank()) "" else "|" + t.replace("|", " ").trim())
                (target as JSONObject).put("param", params); (items as Function0<*>).invoke()
            }
            2 -> {
                val i = (o as Number).toInt(); val list = items as List<RuleEntry>
                (target as JSONObject).put("param", list[i].name).put("value", list[i].id).put("mode", list[i].pkg); (holder as Function0<*>).invoke()
            }
            3 -> {
                val i = (o as Number).toInt(); val r = (items as List<Rule>)[i]; val b = JSONObject().put("type", r.label)
                (target as MainActivity).editActionParam(r, b, JsonCallback(holder as (Any?) -> Unit, b, 5))
            }
            4 -> (target as (String) -> Unit).invoke((holder as String) + "/" + (items as List<Item>)[(o as Number).toInt()].cls)
            else -> {
                val i = (o as Number).toInt()
                val ra = target as ReaderSettings; val h = holder as String
                // The profile is reloaded on every call, so edits start from what is saved.
                val e = ReaderSettings.loadProfile(h); val g = e.optJSONObject("gestures") ?: JSONObject(); val s = ra.activity
                // Choice 0 drops the gesture key and choice 1 keeps it with an empty action list,
                // both saving and redrawing; any other choice leaves saving to the add menu.
                when (i) { 0 -> { g.remove(items as String); e.put("gestures", g); ReaderSettings.saveProfile(ra, h, e); s.renderTopScreen() }
                    1 -> { g.put(items as String, JSONArray()); e.put("gestures", g); ReaderSettings.saveProfile(ra, h, e); s.renderTopScreen() }
                    else -> s.showGestureAddMenu(GestureSaveAction(g, items as String, e, ra, h)) }
            }
        }
    }
}
