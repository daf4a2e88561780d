package ai.daltenor.studio.helper;

import android.os.SystemClock;

/** Services' sleeper: waits the time between two samples of a gesture. */
public final /* synthetic */ class Helper$$ExternalSyntheticLambda4 {

    public final void invoke(long ms) {
        if (ms > 0) {
            SystemClock.sleep(ms);
        }
    }
}
