package ai.daltenor.studio.phone;

import android.content.ContentResolver;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stand-in for the phone (no device is attached here): runs a program's main as app_process
 * would, inside the Robolectric sandbox, with the stand-ins of this folder in place of what
 * Robolectric lacks and StandInScreen on the display.
 *
 * <p>Started as {@code java ... ai.daltenor.studio.phone.Phone MAIN_CLASS [ARGS...]} (see
 * stubs/phone); stdout is the program's own, JUnit prints nothing there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {
    ShadowLocalSocketImpl.class, StandInAutomation.class, StandInAutomation.Window.class, StandInAccessibility.class,
    StandInEncoder.class, StandInKeyboardBinding.class, StandInProcess.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** The keyboard the phone starts with, as a phone's settings would name it. */
    public static final String SYSTEM_IME = "com.android.inputmethod.latin/.LatinIME";
    private static Thread clock;

    public static void main(String[] args) {
        System.setProperty("phone.main", args[0]);
        System.setProperty("phone.args", String.join("\n", Arrays.copyOfRange(args, 1, args.length)));
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone as it is before the program starts: its screen shown, its keyboard set. */
    public static void boot() {
        ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.Secure.putString(settings, Settings.Secure.ENABLED_INPUT_METHODS, SYSTEM_IME);
        Settings.Secure.putString(settings, Settings.Secure.DEFAULT_INPUT_METHOD, SYSTEM_IME);
        StandInEncoder.install();
        // Windows take the size they ask for, placed by their gravity (a dialog, the keyboard).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        // The phone's clock follows real time (Robolectric's moves only when told to).
        if (clock == null) {
            clock = new Thread(() -> {
                long last = System.nanoTime();
                while (true) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    long now = System.nanoTime();
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                    last = now;
                }
            }, "stand-in-clock");
            clock.setDaemon(true);
            clock.start();
        }
        InstrumentationRegistry.getInstrumentation().runOnMainSync(
            () -> Robolectric.buildActivity(StandInScreen.class).setup());
    }

    @Test
    public void run() throws Throwable {
        boot();
        String joined = System.getProperty("phone.args", "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\n");
        StandInProcess.freshProcess();
        try {
            Class.forName(System.getProperty("phone.main")).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
