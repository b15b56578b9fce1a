/*
 * Holds the state of a touch swipe recognizer and turns up to two recorded direction codes into
 * one gesture code once no movement has come for 600 ms.
 */
package app.reader;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class TouchGestureTracker {
    public float lastX;
    public int directionCount;
    public final int[] directions;
    public float anchorX;
    public float anchorY;
    public boolean fired;
    public final Function1 callback;
    public boolean touching;
    public final float density;
    public float lastY;
    public volatile long lastMoveTime;
    public volatile boolean tracking;

    public TouchGestureTracker(float density, Function1<Integer, Unit> listener) {
        this.density = density;
        this.callback = listener;
        this.directions = new int[2];
    }

    /**
     * Returns 0 while no direction is recorded or a move came less than 600 ms ago. One direction
     * gives 1000 plus its code, two are matched as a two-digit pair (e.g. 3 then 4 is 34, giving
     * 1005), and a pair not in the table, such as a repeated direction, gives 0.
     */
    public final int resolveDirection(long now) {
        if (directionCount != 0 && now - lastMoveTime >= 600) {
            int[] row = directions;
            int primary = row[0];
            if (directionCount == 1) {
                return 1000 + primary;
            }
            // Two-step gestures: first and second direction as a two-digit number.
            int combined = primary * 10 + row[1];
            switch (combined) {
                case 12: return 1007;
                case 13: return 1013;
                case 14: return 1014;
                case 21: return 1008;
                case 23: return 1015;
                case 24: return 1016;
                case 31: return 1009;
                case 32: return 1010;
                case 34: return 1005;
                case 41: return 1011;
                case 42: return 1012;
                case 43: return 1006;
                default: return 0;
            }
        }
        return 0;
    }
}
