/*
 * Static pass-throughs to AccessibilityService, LocationManager and AccessibilityEvent calls.
 * Every display-scoped call passes 0 as the display id.
 */
package app.reader;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Region;
import android.location.LocationManager;
import android.view.accessibility.AccessibilityEvent;

import com.bralavan.screenreader.service.ReaderService;

import java.util.concurrent.Executor;

public abstract class ServiceApi {
    public static AccessibilityEvent copyEvent(AccessibilityEvent e) {
        // Returns a new event built by the copy constructor.
        return new AccessibilityEvent(e);
    }

    public static void requestLocation(LocationManager lm, String provider, Executor executor, LocationConsumer consumer) {
        // No cancellation signal is passed, so the request cannot be cancelled through this call.
        // The consumer receives the result on executor.
        lm.getCurrentLocation(provider, null, executor, consumer);
    }

    public static void setTouchPassthrough(ReaderService service, Region region) {
        service.setTouchExplorationPassthroughRegion(0, region);
    }

    public static void takeScreenshot(ReaderService service, HandlerExecutor executor, AccessibilityService.TakeScreenshotCallback callback) {
        service.takeScreenshot(0, executor, callback);
    }

    public static void setGesturePassthrough(ReaderService service, Region region) {
        service.setGestureDetectionPassthroughRegion(0, region);
    }
}
