package ai.daltenor.studio.phone;

import android.app.UiAutomation;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowUiAutomation;

/**
 * Stand-in for the parts of UiAutomation that Robolectric leaves out: connecting, the windows on
 * screen (the screen's window, its root the real view tree), the accessibility event listener
 * (fed by StandInAccessibility) and the shell (StandInShell). Reading the active root and
 * injecting input stay Robolectric's own.
 */
@Implements(UiAutomation.class)
public class StandInAutomation extends ShadowUiAutomation {
    static volatile UiAutomation.OnAccessibilityEventListener listener;

    @Implementation
    protected void connect() {
    }

    @Implementation
    protected void connect(int flags) {
    }

    @Implementation
    protected void setOnAccessibilityEventListener(UiAutomation.OnAccessibilityEventListener eventListener) {
        listener = eventListener;
    }

    @Implementation
    protected List<AccessibilityWindowInfo> getWindows() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        StandInScreen screen = StandInScreen.current;
        if (root == null || screen == null) {
            return Collections.emptyList();
        }
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        Window shadow = Shadow.extract(window);
        Rect bounds = new Rect();
        root.getBoundsInScreen(bounds);
        shadow.root = root;
        shadow.setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadow.setId(root.getWindowId());
        shadow.setLayer(1);
        shadow.bounds = bounds;
        shadow.setActive(true);
        shadow.setFocused(true);
        shadow.setTitle(screen.getTitle());
        return Collections.singletonList(window);
    }

    /**
     * A window of the screen: its root is the real view tree, which Robolectric's setRoot
     * refuses, and its bounds are the root's.
     */
    @Implements(AccessibilityWindowInfo.class)
    public static class Window extends ShadowAccessibilityWindowInfo {
        private AccessibilityNodeInfo root;
        private Rect bounds;

        @Implementation
        @Override
        protected void getBoundsInScreen(Rect out) {
            out.set(bounds);
        }

        @Implementation
        @Override
        protected AccessibilityNodeInfo getRoot() {
            return root;
        }
    }

    @Implementation
    protected ParcelFileDescriptor executeShellCommand(String command) throws IOException {
        return StandInShell.run(command);
    }

    @Implementation
    protected ParcelFileDescriptor[] executeShellCommandRw(String command) throws IOException {
        return StandInShell.spawn(command);
    }
}
