package ai.daltenor.studio.phone;

import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the phone's own keyboard ({@link Phone#SYSTEM_IME}): while it is the selected
 * keyboard and a text field has focus in the focused window, a keyboard window (type input
 * method, rows of plain key buttons) stands at the bottom of the screen; it goes when no field
 * has focus or another keyboard is selected.
 */
public final class StandInKeyboard {

    private StandInKeyboard() {
    }

    /** Shows or removes the keyboard window as the focus and the selected keyboard say (main thread). */
    static void update() {
        Context context = RuntimeEnvironment.getApplication();
        String selected = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        View focused = StandInAutomation.focusedView();
        boolean show = Phone.SYSTEM_IME.equals(selected) && focused != null && focused.onCheckIsTextEditor();
        WindowManager manager = context.getSystemService(WindowManager.class);
        View window = null;
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_INPUT_METHOD) {
                window = view;
            }
        }
        if (show && window == null) {
            LinearLayout keys = new LinearLayout(context);
            keys.setOrientation(LinearLayout.VERTICAL);
            for (String row : new String[] {"qwertyuiop", "asdfghjkl", "zxcvbnm"}) {
                LinearLayout line = new LinearLayout(context);
                for (char key : row.toCharArray()) {
                    Button button = new Button(context);
                    button.setText(String.valueOf(key));
                    line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                keys.addView(line);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_INPUT_METHOD, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.OPAQUE);
            params.gravity = Gravity.BOTTOM;
            params.setTitle("InputMethod");
            manager.addView(keys, params);
        } else if (!show && window != null) {
            manager.removeViewImmediate(window);
        }
    }
}
