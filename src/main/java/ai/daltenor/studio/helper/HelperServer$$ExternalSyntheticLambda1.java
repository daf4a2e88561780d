/*
 * Makes daemon threads named by $r8$classId: 0 gives "daltenor-helper-connection", 1 gives
 * "daltenor-helper-capture-out", and any other id gives "daltenor-helper-timer". Because every
 * thread is a daemon, none of them keeps the JVM running on its own.
 */
package ai.daltenor.studio.helper;

import java.util.concurrent.ThreadFactory;

public final /* synthetic */ class HelperServer$$ExternalSyntheticLambda1 implements ThreadFactory {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ HelperServer$$ExternalSyntheticLambda1(byte classId) {
        this.$r8$classId = classId;
    }

    public final Thread newThread(Runnable it) {
        switch (this.$r8$classId) {
            case 0:
                Thread thread = new Thread(it, "daltenor-helper-connection");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(it, "daltenor-helper-capture-out");
                thread2.setDaemon(true);
                return thread2;
            default:
                Thread thread3 = new Thread(it, "daltenor-helper-timer");
                thread3.setDaemon(true);
                return thread3;
        }
    }
}
