/*
 * Static wrappers over accessibility APIs: the touch interaction controller of the service's
 * default display, an unchecked cast of any object to that controller's callback type, and root
 * and child node lookups that pass the fixed value 10 as the second argument.
 */
package app.reader;

import android.accessibilityservice.TouchInteractionController;
import android.view.Display;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.bralavan.screenreader.service.ReaderService;

public abstract class AccessibilityHelper {

  public static TouchInteractionController getTouchController(ReaderService service) {
    return service.getTouchInteractionController(Display.DEFAULT_DISPLAY);
  }

  public static TouchInteractionController.Callback asTouchCallback(Object obj) {
    return (TouchInteractionController.Callback) obj;
  }

  public static AccessibilityNodeInfo getWindowRoot(AccessibilityWindowInfo window) {
    return window.getRoot(10);
  }

  public static AccessibilityNodeInfo getChildNode(AccessibilityNodeInfo node, int index) {
    return node.getChild(index, 10);
  }
}
