package ai.daltenor.studio.helper.capture;

import android.net.LocalSocket;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One stream client: the encoder pump queues packets, its writer thread sends them. It starts
 * waiting for a keyframe, so its first packet can be decoded.
 */
public final class CaptureServer$Consumer {
    public final CaptureServer this$0;
    public final LocalSocket socket;
    public final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
    public volatile boolean alive = true;
    public volatile boolean waitingKey = true;

    public CaptureServer$Consumer(CaptureServer server, LocalSocket socket) {
        this.this$0 = server;
        this.socket = socket;
    }

    /** Stops the writer and closes the socket, which ends the client's reader too. */
    public void close() {
        if (!alive) {
            return;
        }
        alive = false;
        queue.clear();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
