/*
 * Turns a clicked row position into the first element of the Pair at that position in itemsRef and
 * passes it to onPick; both index branches do the same thing.
 */
package app.actions;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.List;

public final class ItemClickHandler extends Lambda implements Function1 {
	public ItemClickHandler(Function1 onPick, List itemsRef, int index) {
		super(1);
		this.index = index;
		this.onPick = onPick;
		this.itemsRef = itemsRef;
	}

	public final int index;
	public final Function1 onPick;
	public final List itemsRef;

	@Override
	public final Object invoke(Object it) {
		switch (index) {
			case 0: {
				final int item = ((Number) it).intValue();
				// A position outside itemsRef throws from List.get; position 2 sends
				// itemsRef.get(2).getFirst() to onPick.
				Object first = ((Pair) itemsRef.get(item)).getFirst();
				onPick.invoke(first);
				return Unit.INSTANCE;
			}
			default: {
				final int item = ((Number) it).intValue();
				Object first = ((Pair) itemsRef.get(item)).getFirst();
				onPick.invoke(first);
				return Unit.INSTANCE;
			}
		}
	}
}
