package app.reader;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * One-argument function: passes a non-null string and the enabled flag to CharacterSpeller.describeCharacter.
 */
public final class StringMapper extends Lambda implements Function1 {
	public final boolean enabled;

	public StringMapper(boolean enabled) {
		super(1);
		this.enabled = enabled;
	}

	@Override
	public final Object invoke(Object obj) {
		String str = (String) obj;
		Intrinsics.checkNotNullParameter(str, "it");
		return CharacterSpeller.describeCharacter(str, this.enabled);
	}
}
