package app.actions;

public final class Rule {
	public Rule(String label, int titleId, int category, ActionKind ask, boolean needsShizuku) {
		this.label = label;
		this.titleId = titleId;
		this.category = category;
		this.ask = ask;
		this.needsShizuku = needsShizuku;
	}

	public Rule(String label, int titleId, int category, ActionKind ask, boolean needsShizuku, int mask) {
		// Bit 8 of mask forces ask to NONE and bit 16 forces needsShizuku to false; other bits are
		// ignored. For example, a mask of 0x18 gives NONE and false.
		this(label, titleId, category, (mask & 8) != 0 ? ActionKind.NONE : ask, (mask & 0x10) != 0 ? (false) : needsShizuku);
	}

	public final String label;
	public final int titleId;
	public final int category;
	public final ActionKind ask;

	public final boolean needsShizuku;
}
