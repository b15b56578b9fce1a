package app.reader;

import functions.EarconListener;

import intrinsics.Checks;
import intrinsics.LambdaBase;

/**
 * One-argument function: passes a non-null string and the enabled flag to GestureFilter.apply.
 */
public final class StringMapper extends LambdaBase implements EarconListener {
	public final boolean enabled;

	public StringMapper(boolean enabled) {
		super(1);
		this.enabled = enabled;
	}

	@Override
	public final Object invoke(Object obj) {
		String str = (String) obj;
		Checks.checkNotNullParameter(str, "it");
		return GestureFilter.apply(str, this.enabled);
	}
}
