/*
 * Value holder for a class name, a label and an exported flag, with structural equality over all
 * three fields. It follows the data-class pattern, so it can be compared or used as a hash key by
 * content.
 */
package app.actions;

import kotlin.jvm.internal.Intrinsics;

public final class Item {
    public final boolean exported;
    public final String cls;
    public final String label;

    public Item(String cls, String label, boolean exported) {
        this.cls = cls;
        this.label = label;
        this.exported = exported;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof Item)) {
            return false;
        } else {
            Item item = (Item) other;
            String otherCls = item.cls;
            // Intrinsics.areEqual treats two nulls as equal. Fields are compared in
            // declaration-independent order: cls, then label, then exported.
            if (!Intrinsics.areEqual(this.cls, otherCls)) {
                return false;
            } else if (!Intrinsics.areEqual(this.label, item.label)) {
                return false;
            } else {
                return this.exported == item.exported;
            }
        }
    }

    @Override
    public int hashCode() {
        // The hash is built with the usual 31-multiplier scheme over the same three fields that
        // equals compares, so equal items hash alike. For example, Item("a", "b", false) gives
        // (("a".hashCode() * 31) + "b".hashCode()) * 31 + Boolean.hashCode(false).
        int result = this.cls.hashCode();
        result = result * 31 + this.label.hashCode();
        return result * 31 + Boolean.hashCode(this.exported);
    }

    @Override
    public String toString() {
        return "Item(cls=" + this.cls + ", label=" + this.label + ", exported=" + this.exported + ')';
    }
}
