package ai.daltenor.studio.phone;

import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the system's binding of the selected keyboard to the focused field: a keyboard
 * service's input connection is the one of the field that has focus in the focused window.
 */
@Implements(InputMethodService.class)
public class StandInKeyboardBinding extends ShadowService {

    @Implementation
    protected InputConnection getCurrentInputConnection() {
        View focused = StandInAutomation.focusedView();
        if (focused == null || !focused.onCheckIsTextEditor()) {
            return null;
        }
        return focused.onCreateInputConnection(new EditorInfo());
    }
}
