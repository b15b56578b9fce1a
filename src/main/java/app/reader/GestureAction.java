/*
 * The results that GestureTracker.onEvent returns to tell its caller what to do.
 */
package app.reader;

public enum GestureAction {
    NONE,
    WAIT,
    PLAY_NOW,
    CANCEL,
    CUT
}
