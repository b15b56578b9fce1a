/*
 * Sets an AccessibilityServiceInfo's motion event sources to 0, so no source is requested.
 */
package app.reader;

import android.accessibilityservice.AccessibilityServiceInfo;

public abstract class ServiceInfoUtils {
    public static final void clearMotionEventSources(AccessibilityServiceInfo info) {
        info.setMotionEventSources(0);
    }
}
