package ai.daltenor.studio.phone;

import android.app.UiAutomation;
import android.graphics.Matrix;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.IAccessibilityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityManager;

/**
 * Stand-in for the system's accessibility service: accessibility is on, and each event the
 * screen's views send goes to the UiAutomation listener, as the system delivers it; a window's
 * nodes are placed on screen by the window's place.
 */
@Implements(AccessibilityManager.class)
public class StandInAccessibility extends ShadowAccessibilityManager {

    @Implementation
    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Implementation
    @Override
    protected void sendAccessibilityEvent(AccessibilityEvent event) {
        UiAutomation.OnAccessibilityEventListener listener = StandInAutomation.listener;
        if (listener != null) {
            listener.onAccessibilityEvent(AccessibilityEvent.obtain(event));
        }
    }

    /** The system's transform of a window to the screen: a move by the window's place. */
    @Implementation
    @Override
    protected Object getWindowTransformationSpec(int windowId) {
        IAccessibilityManager.WindowTransformationSpec spec =
            (IAccessibilityManager.WindowTransformationSpec) super.getWindowTransformationSpec(windowId);
        for (View root : StandInAutomation.roots()) {
            if (root.getAccessibilityWindowId() == windowId) {
                int[] place = new int[2];
                root.getLocationOnScreen(place);
                Matrix matrix = new Matrix();
                matrix.setTranslate(place[0], place[1]);
                matrix.getValues(spec.transformationMatrix);
            }
        }
        return spec;
    }
}
