/*
 * Helpers that compare and validate Android component names written as "package/class".
 * normalizeComponent expands the short form into the full form. isComponentListed compares
 * normalized names, so the short and full spellings of one component count as equal.
 * parseComponentList turns a raw colon-separated setting into a list that is empty, valid or null.
 */
package com.bralavan.screenreader.shizuku;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/** Pure component-filter helpers. */
public abstract class ComponentFilters {

    /**
     * Accepts dot-separated word segments, then a slash, then an optional leading dot and class
     * segments that may contain "$", so "com.a/.Main$Inner" matches and "com.a" does not.
     */
    public static final Regex COMPONENT_PATTERN = new Regex("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*/\\.?[A-Za-z0-9_$]+(\\.[A-Za-z0-9_$]+)*$");

    /**
     * Example: "com.a/.Main" becomes "com.a/com.a.Main", while "com.a/com.a.Main" is returned
     * unchanged.
     */
    public static String normalizeComponent(String c) {
        Intrinsics.checkNotNullParameter(c, "c");
        int slash = StringsKt.indexOf(c, '/', 0, false);
        // A missing slash gives -1 and a leading slash gives 0, and neither has a package to
        // prepend, so the input comes back as is.
        if (slash <= 0) return c;
        String pkg = c.substring(0, slash);
        Intrinsics.checkNotNullExpressionValue(pkg, "substring(...)");
        String rest = c.substring(slash + 1);
        Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
        return StringsKt.startsWith(rest, ".", false) ? pkg + "/" + pkg + rest : c;
    }

    /**
     * The listed entry and the queried component are both normalized, so "com.a/.Main" is found in
     * a list holding "com.a/com.a.Main".
     */
    public static boolean isComponentListed(List<String> list, String component) {
        Intrinsics.checkNotNullParameter(component, "component");
        String n = normalizeComponent(component);
        if (list.isEmpty()) return false;
        for (String item : list) {
            if (Intrinsics.areEqual(normalizeComponent(item), n)) return true;
        }
        return false;
    }

    /**
     * Parses a colon-separated component list. Returns an empty list for blank or "null",
     * null if the value contains a newline or space or if any item is malformed, else the list.
     */
    public static List<String> parseComponentList(String raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        String cur = StringsKt.trim(raw).toString();
        if (cur.length() == 0 || cur.equals("null")) return CollectionsKt.emptyList();
        if (StringsKt.contains(cur, '\n', false) || StringsKt.contains(cur, ' ', false)) return null;
        ArrayList<String> kept = new ArrayList<>();
        // Empty items are dropped, so "a.b/.C::d/e" yields two entries and "::" yields an empty
        // list rather than null.
        for (Object obj : StringsKt.split(cur, new char[]{':'}, false, 0)) {
            String s = (String) obj;
            if (s.length() > 0) kept.add(s);
        }
        if (!kept.isEmpty()) {
            for (String c : kept) {
                if (!((Pattern) COMPONENT_PATTERN.toPattern()).matcher(c).matches()) return null;
            }
        }
        return kept;
    }
}
