package ai.daltenor.studio.phone;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the fresh process that app_process starts: the program finds no main looper and
 * prepares its own, as on a phone. When the program then asks for its runtime (the current
 * application), the phone's main looper, which runs the screen, is the main looper again.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class StandInProcess extends ShadowActivityThread {
    private static Looper phoneLooper;

    /** Called just before the program's main. */
    static void freshProcess() {
        synchronized (Looper.class) {
            phoneLooper = Looper.getMainLooper();
            ReflectionHelpers.setStaticField(Looper.class, "sMainLooper", null);
        }
    }

    @Implementation
    protected static Application currentApplication() {
        synchronized (Looper.class) {
            if (phoneLooper != null && Looper.getMainLooper() != null) {
                ReflectionHelpers.setStaticField(Looper.class, "sMainLooper", phoneLooper);
                phoneLooper = null;
            }
        }
        return ShadowActivityThread.currentApplication();
    }
}
