/*
 * Four ways to inject a tap; gestureName is the label written into log lines.
 */
package app.reader;

public enum TapStyle {
    TAP("tap90"),
    LONG("long300"),
    MOVE("move"),
    DOUBLE("two-stroke");

    public final String gestureName;

    TapStyle(String str) {
        this.gestureName = str;
    }
}
