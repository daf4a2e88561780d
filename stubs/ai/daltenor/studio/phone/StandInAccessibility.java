package ai.daltenor.studio.phone;

import android.app.UiAutomation;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityManager;

/**
 * Stand-in for the system's accessibility service: accessibility is on, and each event the
 * screen's views send goes to the UiAutomation listener, as the system delivers it.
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
}
