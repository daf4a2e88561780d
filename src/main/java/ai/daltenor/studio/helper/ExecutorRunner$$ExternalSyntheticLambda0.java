/*
 * Makes threads for one Lane. Each thread is named "daltenor-helper-" plus the lane's name
 * lowercased with Locale.ROOT, and is a daemon, so these threads never keep the JVM running on
 * their own.
 */
package ai.daltenor.studio.helper;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;

public final /* synthetic */ class ExecutorRunner$$ExternalSyntheticLambda0 implements ThreadFactory {
    public final /* synthetic */ Lane lane;

    public /* synthetic */ ExecutorRunner$$ExternalSyntheticLambda0(Lane lane) {
        this.lane = lane;
    }

    public final Thread newThread(Runnable it) {
        String laneName = this.lane.name().toLowerCase(Locale.ROOT);
        Thread thread = new Thread(it, "daltenor-helper-" + laneName);
        thread.setDaemon(true);
        return thread;
    }
}
