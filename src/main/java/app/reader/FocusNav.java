/*
 * Lets the user step through the actions of the accessibility-focused node and run the chosen one,
 * and nudges a focused range control up or down. cycleActions builds a labeled action list when
 * focus moves to another node or the list is empty, then advances a wrapping index and speaks the
 * entry. activateSelected runs the selected entry after stop clears the shared state. The static
 * fields lastNode, actions, index and active hold that state, and setActive posts the active flag
 * to the main handler only when it changes. adjustProgress works on its own, trying set-progress
 * first, then scrolling, then announcing the result.
 */
package app.reader;

import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.accessibility.AccessibilityNodeInfo;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.util.UtilsKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public abstract class FocusNav {
    /**
     * Node whose actions are cached in actions. cycleActions compares it with the current focus to
     * decide whether to rebuild, and stop sets it to null.
     */
    public static volatile AccessibilityNodeInfo lastNode;
    /**
     * Last value handed to setActive, which uses it to skip posts that would change nothing.
     */
    public static volatile boolean active;
    /**
     * LabeledAction entries built by cycleActions, already deduplicated by label.
     */
    public static volatile List actions = CollectionsKt.emptyList();
    /**
     * Position in actions. -1 means nothing is chosen yet, so the next cycle starts at the first
     * entry going forward or the last going backward.
     */
    public static volatile int index = -1;
    /**
     * Action ids that filterActions removes, plus the ACTION_SHOW_ON_SCREEN id read when the class
     * loads.
     */
    public static final Set ignoredActionIds = UtilsKt.setOf(new Integer[]{1, 2, 4, 8, 64, 128, 256, 512, 1024, 2048, 131072,
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SHOW_ON_SCREEN.getId()});

    public static void adjustProgress(int direction, ReaderService service) {
        String string;
        AccessibilityNodeInfo slider;
        boolean performed = false;
        try {
            // Mode 2 is FOCUS_ACCESSIBILITY, so this acts on the node the reader has focused. A
            // throw is treated like having no focus.
            slider = service.findFocus(2);
        } catch (Throwable unused) {
            slider = null;
        }
        if (slider == null) {
            return;
        }
        AccessibilityNodeInfo.RangeInfo ri = slider.getRangeInfo();
        boolean hasState = false;
        // Only range controls that list ACTION_SET_PROGRESS get an exact target value. The loop
        // stops at the first match whether the call succeeds or throws.
        if (ri != null) {
            List<AccessibilityNodeInfo.AccessibilityAction> actionList = slider.getActionList();
            if (!actionList.isEmpty()) {
                Iterator<AccessibilityNodeInfo.AccessibilityAction> it = actionList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    int id = it.next().getId();
                    AccessibilityNodeInfo.AccessibilityAction action = AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS;
                    if (id == action.getId()) {
                        // One step is a twentieth of the range, at least 1 for integer ranges
                        float step = (ri.getMax() - ri.getMin()) / 20.0f;
                        // Type 0 is an integer range. For 0..10 the step 0.5 rounds to 1; for 0..4
                        // the step 0.2 rounds to 0 and is lifted to 1. Float ranges use the raw
                        // step. For 0..100 at 50 going down, 50 - 5 = 45 is then passed through
                        // coerceIn with min and max as bounds.
                        float newValue = UtilsKt.coerceIn(direction * (ri.getType() == 0 ? Math.max(1.0f, Math.round(step)) : step)
                                + ri.getCurrent(), ri.getMin(), ri.getMax());
                        try {
                            int id2 = action.getId();
                            Bundle args = new Bundle();
                            // The platform reads the target value from this argument key for
                            // ACTION_SET_PROGRESS.
                            args.putFloat("android.view.accessibility.action.ARGUMENT_PROGRESS_VALUE", newValue);
                            performed = slider.performAction(id2, args);
                            break;
                        } catch (Throwable unused2) {
                            break;
                        }
                    }
                }
            }
        }
        if (!performed) {
            // Fallback when set-progress is absent or not accepted. 4096 and 8192 are the scroll
            // forward and scroll backward action ids, chosen by direction.
            int id3 = direction > 0 ? 4096 : 8192;
            try {
                performed = slider.performAction(id3);
            } catch (Throwable unused3) {
            }
        }
        if (!performed) {
            // Neither action was accepted, so sound 7 plays and nothing is spoken.
            service.getSounds().play(7);
            return;
        }
        try {
            // The short pause and refresh let the range and state description read below show the
            // new value rather than the cached one.
            Thread.sleep(60L);
            slider.refresh();
        } catch (Throwable unused4) {
        }
        AccessibilityNodeInfo.RangeInfo ri2 = slider.getRangeInfo();
        // On API 30 and above, a non-blank state description is spoken as is, in place of a
        // computed percentage.
        if (Build.VERSION.SDK_INT >= 30) {
            CharSequence stateDescription = slider.getStateDescription();
            if (stateDescription != null && !StringsKt.isBlank(stateDescription)) {
                hasState = true;
            }
            if (hasState) {
                string = String.valueOf(slider.getStateDescription());
                // Sound 72 plays for up and 73 for down, the same as on the percentage path below.
                service.getSounds().play(direction > 0 ? 72 : 73);
                if (string != null) {
                    Core.speak(string, false, false);
                    return;
                }
                return;
            }
        }
        // Gives the percent of the way from min to max: min 0, max 200 and current 50 give
        // round(5000 / 200) = 25%. A missing or empty range gives null, so only the sound plays.
        string = ri2 == null || ri2.getMax() <= ri2.getMin() ? null : Math.round((ri2.getCurrent() - ri2.getMin()) * 100.0f / (ri2.getMax() - ri2.getMin())) + "%";
        service.getSounds().play(direction > 0 ? 72 : 73);
        if (string != null) {
            Core.speak(string, false, false);
        }
    }

    /**
     * The node's actions minus ignoredActionIds. Any error yields CollectionsKt.emptyList(), never null.
     */
    public static List filterActions(AccessibilityNodeInfo n) {
        List actionList = null;
        try {
            List<AccessibilityNodeInfo.AccessibilityAction> actions2 = n.getActionList();
            ArrayList arrayList = new ArrayList();
            for (Object obj : actions2) {
                if (!ignoredActionIds.contains(Integer.valueOf(((AccessibilityNodeInfo.AccessibilityAction) obj).getId()))) {
                    arrayList.add(obj);
                }
            }
            actionList = arrayList;
        } catch (Throwable unused) {
        }
        return actionList != null ? actionList : CollectionsKt.emptyList();
    }

    /**
     * Clears the cached node, list and selection and then deactivates. It returns at once when
     * already idle, so nothing is posted.
     */
    public static void stop(ReaderService service) {
        if (lastNode == null && !active) {
            return;
        }
        lastNode = null;
        index = -1;
        actions = CollectionsKt.emptyList();
        setActive(service, false);
    }

    /**
     * Appends text separated by ". ". Null or empty input is skipped, as is text that StringsKt.contains
     * reports as already in sb.
     */
    public static final void appendText(StringBuilder sb, CharSequence charSequence) {
        String trim;
        String str;
        if (charSequence != null && (str = charSequence.toString()) != null) {
            trim = StringsKt.trim(str).toString();
        } else {
            trim = null;
        }
        if (trim == null || trim.length() == 0) {
            return;
        }
        // This is a case-sensitive substring test. If sb holds "Send button", a later "Send" is
        // dropped but "send" is kept.
        if (!StringsKt.contains(sb, trim, false)) {
            // The separator goes only between pieces, never before the first.
            if (sb.length() > 0) {
                sb.append(". ");
            }
            sb.append(trim);
        }
    }

    // Visits at most about 80 nodes and 8 levels deep; the counter grows on every call
    public static final void collectText(Ref.IntRef count, StringBuilder sb, AccessibilityNodeInfo node, int depth) {
        // Post-increment compares before counting, so with count starting at 0, calls 0 through 80
        // proceed, which is 81 nodes. Because the counter is shared across the whole walk,
        // remaining siblings are skipped once it runs out.
        if (count.element++ > 80 || depth > 8) {
            return;
        }
        // Fields are read in this fixed order: content description first, then text, state
        // description and hint. appendText drops any piece already contained.
        appendText(sb, node.getContentDescription());
        appendText(sb, node.getText());
        if (Build.VERSION.SDK_INT >= 30) {
            appendText(sb, node.getStateDescription());
        }
        appendText(sb, node.getHintText());
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfo child = null;
            try {
                // A child that cannot be fetched is skipped, and the depth-first walk continues
                // with its siblings.
                child = node.getChild(i);
            } catch (Throwable unused) {
            }
            if (child != null) {
                collectText(count, sb, child, depth + 1);
            }
        }
    }

    public static void cycleActions(int direction, ReaderService service) {
        AccessibilityNodeInfo info = null;
        try {
            info = service.findFocus(2);
        } catch (Throwable unused) {
        }
        // With no focused node, the ia_none string is spoken and the cached list is left as it
        // was.
        if (info == null) {
            SpeechUtil.speakResource(service, R.string.ia_none, "getString(...)", false, false);
            return;
        }
        // The list is rebuilt only when focus moved to another node (by equals) or the last build
        // produced nothing. Otherwise repeated calls keep cycling the same list.
        if (!Intrinsics.areEqual(lastNode, info) || actions.isEmpty()) {
            ArrayList list = new ArrayList();
            List nodeActions = filterActions(info);
            // Each of the node's own actions becomes an entry labeled by actionLabel, in the
            // node's order.
            for (AccessibilityNodeInfo.AccessibilityAction action : (List<AccessibilityNodeInfo.AccessibilityAction>) nodeActions) {
                String label = actionLabel(service, action);
                JsonCallback perform = new JsonCallback(info, action, 0);
                list.add(new LabeledAction(label, perform));
            }
            boolean hasClick = false;
            for (Object item : nodeActions) {
                if (((AccessibilityNodeInfo.AccessibilityAction) item).getId() == 16) {
                    hasClick = true;
                    break;
                }
            }
            boolean hasLongClick = false;
            for (Object item : nodeActions) {
                if (((AccessibilityNodeInfo.AccessibilityAction) item).getId() == 32) {
                    hasLongClick = true;
                    break;
                }
            }
            // Borrow click and long click from the nearest ancestor that offers them
            if (!hasClick || !hasLongClick) {
                AccessibilityNodeInfo parent = null;
                try {
                    parent = info.getParent();
                } catch (Throwable unused) {
                }
                int level = 0;
                // At most four ancestors are checked. The first one offering either action ends
                // the search, even if it supplies only one of the two missing actions.
                while (parent != null && level < 4) {
                    List parentActions = filterActions(parent);
                    AccessibilityNodeInfo.AccessibilityAction click = null;
                    for (Object item : parentActions) {
                        if (((AccessibilityNodeInfo.AccessibilityAction) item).getId() == 16) {
                            click = (AccessibilityNodeInfo.AccessibilityAction) item;
                            break;
                        }
                    }
                    AccessibilityNodeInfo.AccessibilityAction longClick = null;
                    for (Object item : parentActions) {
                        if (((AccessibilityNodeInfo.AccessibilityAction) item).getId() == 32) {
                            longClick = (AccessibilityNodeInfo.AccessibilityAction) item;
                            break;
                        }
                    }
                    if (click == null && longClick == null) {
                        try {
                            parent = parent.getParent();
                        } catch (Throwable unused) {
                            parent = null;
                        }
                        level++;
                        continue;
                    }
                    if (!hasClick && click != null) {
                        String label = actionLabel(service, click);
                        NodeActionTask parentAction = new NodeActionTask(parent, 0);
                        // A borrowed click is inserted at the front, so it is reached first going
                        // forward. A borrowed long click is appended at the end.
                        list.add(0, new LabeledAction(label, parentAction));
                    }
                    if (!hasLongClick && longClick != null) {
                        String label = actionLabel(service, longClick);
                        NodeActionTask parentAction = new NodeActionTask(parent, 1);
                        list.add(new LabeledAction(label, parentAction));
                    }
                    break;
                }
            }
            // A spell entry is added when the node has text. LazyAction kind 0 speaks the focused
            // text and returns true.
            if (CharacterSpeller.getNodeText(info).length() > 0) {
                String string = service.getString(R.string.a_item_spell);
                LazyAction spell = new LazyAction(0, service);
                list.add(new LabeledAction(string, spell));
            }
            CharSequence text = null;
            try {
                text = info.getText();
            } catch (Throwable unused) {
            }
            if (text instanceof Spanned) {
                Spanned spanned = (Spanned) text;
                ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
                for (ClickableSpan span : spans) {
                    int spanStart = spanned.getSpanStart(span);
                    // getSpanStart and getSpanEnd return -1 for a span no longer attached.
                    // Clamping both to 0 yields an empty link text instead of an exception.
                    if (spanStart < 0) {
                        spanStart = 0;
                    }
                    int spanEnd = spanned.getSpanEnd(span);
                    if (spanEnd < 0) {
                        spanEnd = 0;
                    }
                    String linkText = StringsKt.trim(spanned.subSequence(spanStart, spanEnd).toString()).toString();
                    // The link text is appended after ": " only when it is non-empty and differs
                    // from the whole trimmed text. A node whose text is a single link therefore
                    // gets just the open-link label.
                    String label = service.getString(R.string.ia_open_link) + (linkText.length() > 0
                            && !linkText.equals(StringsKt.trim(text.toString()).toString()) ? ": ".concat(linkText) : "");
                    JsonCallback open = new JsonCallback(span, service, 1);
                    list.add(new LabeledAction(label, open));
                }
            }
            // Drop entries whose label was already seen
            HashSet seen = new HashSet();
            // The first entry for each label is kept, in list order, so a borrowed click at the
            // front wins over a later entry with the same label.
            ArrayList unique = new ArrayList();
            for (Object item : list) {
                if (seen.add(((LabeledAction) item).label)) {
                    unique.add(item);
                }
            }
            actions = unique;
            // A freshly built list always restarts the selection.
            index = -1;
        }
        List current = actions;
        // With nothing to offer, sound 7 plays and ia_none is spoken. lastNode is not updated and
        // actions stays empty, so the next call rebuilds.
        if (current.isEmpty()) {
            service.getSounds().play(7);
            String string = service.getString(R.string.ia_none);
            Core.speak(string, false, false);
            return;
        }
        int next;
        if (index < 0) {
            next = direction > 0 ? 0 : current.size() - 1;
        } else {
            // Java's % keeps the sign, so adding size once makes the result non-negative. With
            // size 3, index 0 and direction -1, shifted is -1 and (3 - 1) % 3 = 2. Index 2 with
            // direction +1 gives 0.
            int shifted = (index + direction) % current.size();
            next = (current.size() + shifted) % current.size();
        }
        index = next;
        // lastNode is set only after an entry is picked, tying the cached list to this node.
        lastNode = info;
        service.getSounds().play(52);
        Core.speak(((LabeledAction) current.get(index)).label, false, false);
        setActive(service, true);
    }

    public static void setActive(ReaderService service, boolean on) {
        if (active == on) {
            return;
        }
        // active changes at once on the caller's thread, while the ServiceAction runs later on the
        // main handler. Repeated calls with the same value post only once.
        active = on;
        service.mainHandler.post(new ServiceAction(service, on, 0));
    }

    /**
     * A non-blank label supplied by the node wins. Otherwise the id picks a built-in string, and
     * ids without a match get ia_other.
     */
    public static String actionLabel(ReaderService service, AccessibilityNodeInfo.AccessibilityAction a) {
        CharSequence label = a.getLabel();
        String name;
        if (label != null) {
            String labelText = label.toString();
            if (labelText != null && !StringsKt.isBlank(labelText)) {
                return labelText;
            }
        }
        int id = a.getId();
        if (id == 16) {
            name = service.getString(R.string.ia_click);
        } else if (id == 32) {
            name = service.getString(R.string.ia_long);
        } else if (id == AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId()) {
            name = service.getString(R.string.ia_dismiss);
        } else if (id == 262144) {
            name = service.getString(R.string.ia_expand);
        } else if (id == 524288) {
            name = service.getString(R.string.ia_collapse);
        } else if (id == 4096) {
            name = service.getString(R.string.ia_scroll_fwd);
        } else if (id == 8192) {
            name = service.getString(R.string.ia_scroll_back);
        } else if (id == 16384) {
            name = service.getString(R.string.ia_copy);
        } else if (id == 65536) {
            name = service.getString(R.string.ia_cut);
        } else if (id == 32768) {
            name = service.getString(R.string.ia_paste);
        } else {
            name = service.getString(R.string.ia_other);
        }
        return name;
    }

    public static boolean activateSelected(ReaderService service) {
        // With no cached node there is nothing to activate and the method returns false. Otherwise
        // it returns true even when the action fails.
        AccessibilityNodeInfo node = lastNode;
        if (node == null) {
            return false;
        }
        // getOrNull gives null when index is -1 or out of range, which ends in sound 7.
        LabeledAction labeledAction = (LabeledAction) CollectionsKt.getOrNull(actions, index);
        // State is cleared before the action runs, so the action sees no active selection and the
        // next cycle rebuilds from scratch.
        stop(service);
        boolean ok = false;
        if (labeledAction != null) {
            try {
                Function0 action = labeledAction.action;
                // Only a Boolean true result counts as success. False, a null action or any throw
                // plays sound 7 instead of 2.
                if (action != null && (Boolean) action.invoke()) {
                    ok = true;
                }
            } catch (Throwable unused) {
            }
        }
        service.getSounds().play(ok ? 2 : 7);
        return true;
    }
}
