/*
 * Lowercases with Locale.ROOT so the order does not change with device locale; both index values
 * compare identically.
 */
package app.actions;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.util.Comparator;
import java.util.Locale;

// Orders pairs by their second element, case-insensitively.
public final class ItemComparator implements Comparator {
	public ItemComparator(int index) {
		this.index = index;
	}

	public final int index;

	@Override
	public final int compare(Object left, Object right) {
		switch (index) {
			case 0: {
				String first = ((String) ((Pair) left).getSecond()).toLowerCase(Locale.ROOT);
				String second = ((String) ((Pair) right).getSecond()).toLowerCase(Locale.ROOT);
				// A null second element throws at toLowerCase before reaching here; ("x","Apple")
				// sorts before ("y","banana").
				return ComparisonsKt.compareValues(first, second);
			}
			default: {
				String first = ((String) ((Pair) left).getSecond()).toLowerCase(Locale.ROOT);
				String second = ((String) ((Pair) right).getSecond()).toLowerCase(Locale.ROOT);
				return ComparisonsKt.compareValues(first, second);
			}
		}
	}
}
