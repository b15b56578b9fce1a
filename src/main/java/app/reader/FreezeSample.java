/*
 * Value pair of a duration in milliseconds and a text line. Equality and hashing use both fields.
 */
package app.reader;

import kotlin.jvm.internal.Intrinsics;

public final class FreezeSample {
	public final int ms;
	public final String line;

	public FreezeSample(String line, int ms) {
		this.ms = ms;
		this.line = line;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FreezeSample)) {
			return false;
		}
		FreezeSample freezeSample = (FreezeSample) obj;
		int otherMs = freezeSample.ms;
		if (this.ms != otherMs) {
			return false;
		}
		return Intrinsics.areEqual(this.line, freezeSample.line);
	}

	@Override
	public final int hashCode() {
		// hash = 31 * hash(ms) + line.hashCode(), so line must be non-null here.
		int hash = Integer.hashCode(this.ms) * 31;
		return this.line.hashCode() + hash;
	}

	@Override
	public final String toString() {
		// The printed label is "R", not the class name.
		return "R(ms=" + this.ms + ", line=" + this.line + ")";
	}
}
