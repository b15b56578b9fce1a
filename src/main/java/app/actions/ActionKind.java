/*
 * Lists the kinds of action that PromptItem and Rule carry in ask.
 */
package app.actions;

public enum ActionKind {
	NONE, NAV, TEXT, TOGGLE, GLOBAL, APP, VOLUME, RINGER,
	MS, SWIPE, INTERACT, BRIGHT, SETTING, NOTIF, FMD_RULE,
	TTS, SHELL, NUMBER, INTENT, A11Y, YT, ACTIVITY
}
