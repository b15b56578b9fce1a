/*
 * Holds a prompt's label, its title id and the ActionKind it asks for.
 */
package app.actions;

public final class PromptItem {
	public PromptItem(String label, int titleId, ActionKind ask) {
		this.label = label;
		this.titleId = titleId;
		this.ask = ask;
	}

	/**
	 * Defaults ask to NONE.
	 */
	public PromptItem(String label, int titleId) {
		this(label, titleId, ActionKind.NONE);
	}

	public final String label;
	public final int titleId;
	public final ActionKind ask;
}
