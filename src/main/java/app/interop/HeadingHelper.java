package app.interop;

import android.widget.TextView;

/**
 * setAccessibilityHeading exists only from API 28, so callers must check the API level first.
 */
public abstract class HeadingHelper {

    // Marks the view as an accessibility heading so screen readers can jump between sections.
    public static void applyHeading(TextView v) {
        v.setAccessibilityHeading(true);
    }
}
