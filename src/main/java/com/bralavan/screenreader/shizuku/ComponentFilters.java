package com.bralavan.screenreader.shizuku;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Pure component-filter helpers. */
public abstract class ComponentFilters {

    /**
     * Matches package/class, where the class part may start with a dot for a package-relative
     * name. $ is allowed for nested classes.
     */
    public static final o.j_2 COMPONENT_PATTERN = new o.j_2("^[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*/\\.?[A-Za-z0-9_$]+(\\.[A-Za-z0-9_$]+)*$");

    public static String normalizeComponent(String c) {
        o.e_2.e(c, "c");
        int slash = s.g_2.P(c, '/', false, 6);
        if (slash <= 0) return c;
        String pkg = c.substring(0, slash);
        o.e_2.d(pkg, "substring(...)");
        String rest = c.substring(slash + 1);
        o.e_2.d(rest, "substring(...)");
        return s.o_2.K(rest, ".") ? pkg + "/" + pkg + rest : c;
    }

    public static boolean isComponentListed(List<String> list, String component) {
        o.e_2.e(component, "component");
        // Both sides are normalized, so an entry matches whichever of the supported spellings each
        // side uses for the class part.
        String n = normalizeComponent(component);
        if (list.isEmpty()) return false;
        for (String item : list) {
            if (o.e_2.a(normalizeComponent(item), n)) return true;
        }
        return false;
    }

    /**
     * Parses a colon-separated component list. Returns an empty list for blank or "null",
     * null if the value contains a newline or space or if any item is malformed, else the list.
     */
    public static List<String> parseComponentList(String raw) {
        o.e_2.e(raw, "raw");
        String cur = s.g_2.g0(raw).toString();
        if (cur.length() == 0 || cur.equals("null")) return g.p_2.a;
        if (s.g_2.M(cur, '\n') || s.g_2.M(cur, ' ')) return null;
        ArrayList<String> kept = new ArrayList<>();
        for (Object obj : s.g_2.Y(cur, new char[]{':'}, 0, 6)) {
            String s = (String) obj;
            // Empty items are dropped rather than rejected.
            if (s.length() > 0) kept.add(s);
        }
        if (!kept.isEmpty()) {
            for (String c : kept) {
                // One malformed item rejects the whole list with null, not just that entry.
                if (!((Pattern) COMPONENT_PATTERN.b).matcher(c).matches()) return null;
            }
        }
        return kept;
    }
}
