package ai.daltenor.studio.phone;

import android.app.UiAutomation;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityWindowInfo;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the parts of UiAutomation that Robolectric leaves out: connecting, the windows on
 * screen (each window's root its real view tree), the accessibility event listener
 * (fed by StandInAccessibility) and the shell (StandInShell). Reading the active root and
 * injecting input stay Robolectric's own.
 */
@Implements(UiAutomation.class)
public class StandInAutomation extends ShadowUiAutomation {
    static volatile UiAutomation.OnAccessibilityEventListener listener;
    /** The window id of each root view, given when it is first seen. */
    private static final Map<View, Integer> WINDOW_IDS = new WeakHashMap<>();
    private static int nextWindowId;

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

    /**
     * Every window on screen, top first: each root view that the window manager holds, its type,
     * layer (z-order: by window type, the later added above), bounds and title from its layout
     * params, the first focusable one active and focused, its root its own view tree.
     */
    @Implementation
    protected List<AccessibilityWindowInfo> getWindows() {
        List<AccessibilityWindowInfo> windows = new ArrayList<>();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            List<View> roots = roots();
            View focused = focusedRoot(roots);
            for (int i = 0; i < roots.size(); i++) {
                View view = roots.get(i);
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                AccessibilityNodeInfo root = new AccessibilityNodeInfo(view);
                root.setQueryFromAppProcessEnabled(view, true);
                root.refresh();
                AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
                Window shadow = Shadow.extract(window);
                Rect bounds = new Rect();
                root.getBoundsInScreen(bounds);
                shadow.root = root;
                shadow.setType(params.type == WindowManager.LayoutParams.TYPE_INPUT_METHOD
                    ? AccessibilityWindowInfo.TYPE_INPUT_METHOD
                    : params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW
                    ? AccessibilityWindowInfo.TYPE_APPLICATION : AccessibilityWindowInfo.TYPE_SYSTEM);
                shadow.setId(root.getWindowId());
                shadow.setLayer(roots.size() - i);
                shadow.bounds = bounds;
                shadow.setActive(view == focused);
                shadow.setFocused(view == focused);
                shadow.setTitle(params.accessibilityTitle != null ? params.accessibilityTitle : params.getTitle());
                windows.add(window);
            }
        });
        return windows;
    }

    /**
     * The root views on screen, top first (z-order: by window type, the later added above), each
     * with its own window id, which its nodes carry.
     */
    static synchronized List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getWindowVisibility() == View.VISIBLE && view.isShown()) {
                roots.add(0, view);
                Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
                int id = WINDOW_IDS.computeIfAbsent(view, v -> nextWindowId++);
                ReflectionHelpers.setField(attachInfo, "mAccessibilityWindowId", id);
            }
        }
        roots.sort(Comparator.comparingInt(view -> -((WindowManager.LayoutParams) view.getLayoutParams()).type));
        return roots;
    }

    /** The window that has focus: the top one of roots that can take it. */
    private static View focusedRoot(List<View> roots) {
        for (View view : roots) {
            int flags = ((WindowManager.LayoutParams) view.getLayoutParams()).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return view;
            }
        }
        return null;
    }

    /** The view that has focus in the focused window, or null. */
    static View focusedView() {
        View root = focusedRoot(roots());
        return root == null ? null : root.findFocus();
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
