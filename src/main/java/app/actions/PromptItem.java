package app.actions;

public final class PromptItem {
	public PromptItem(String label, int priority, ActionKind ask) {
		this.label = label;
		this.priority = priority;
		this.ask = ask;
	}

	/**
	 * Without an explicit kind, ask defaults to NONE.
	 */
	public PromptItem(String label, int priority) {
		this(label, priority, ActionKind.NONE);
	}

	public final String label;
	public final int priority;
	public final ActionKind ask;
}
