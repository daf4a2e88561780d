package ai.daltenor.studio.helper.device;

import android.net.LocalServerSocket;

import java.io.IOException;

/**
 * Services' terminate: closes the helper's server socket, which ends the accept loop and so the
 * helper's main.
 */
public final /* synthetic */ class ThreadScheduler$$ExternalSyntheticLambda2 implements Runnable {
    public final /* synthetic */ Object f$0;

    public /* synthetic */ ThreadScheduler$$ExternalSyntheticLambda2(Object server) {
        this.f$0 = server;
    }

    public final void run() {
        try {
            ((LocalServerSocket) this.f$0).close();
        } catch (IOException e) {
            // Already closed: the accept loop has ended.
        }
    }
}
