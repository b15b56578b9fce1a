package app.actions;

public final class Rule {
	public Rule(String label, int minLength, int maxLength, ActionKind ask, boolean optional) {
		this.label = label;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.ask = ask;
		this.optional = optional;
	}

	public Rule(String label, int minLength, int maxLength, ActionKind ask, boolean optional, int mask) {
		// Bit 8 of mask forces ask to NONE and bit 16 forces optional to false; other bits are
		// ignored. For example, a mask of 0x18 gives NONE and false.
		this(label, minLength, maxLength, (mask & 8) != 0 ? ActionKind.NONE : ask, (mask & 0x10) != 0 ? (false) : optional);
	}

	public final String label;
	public final int minLength;
	public final int maxLength;
	public final ActionKind ask;

	public final boolean optional;
}
