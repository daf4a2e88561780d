/*
 * Runnable whose work is chosen by $r8$classId and done on the single object f$0. Case 0 invokes a
 * Helper$$ExternalSyntheticLambda25. Case 1 is a capture consumer's writer loop. Case 2 reads a
 * BufferedReader to end of stream. Any other id invokes f$0 as a Kotlin Function0. Every Throwable
 * is passed through rethrow, so checked exceptions leave run unwrapped.
 */
package ai.daltenor.studio.helper;

import ai.daltenor.studio.helper.capture.CaptureServer;
import ai.daltenor.studio.helper.capture.CaptureServer$Consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class ExecutorRunner$$ExternalSyntheticLambda1 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ ExecutorRunner$$ExternalSyntheticLambda1(Object target, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    public /* synthetic */ ExecutorRunner$$ExternalSyntheticLambda1(CaptureServer server, CaptureServer$Consumer consumer) {
        // Id 1 is fixed here, so this constructor always builds the consumer writer loop.
        this.$r8$classId = 1;
        this.f$0 = consumer;
    }

    public final void run() {
        try {
            switch (this.$r8$classId) {
                case 0:
                    ((Helper$$ExternalSyntheticLambda25) this.f$0).invoke();
                    return;
                case 1:
                    CaptureServer$Consumer consumer = (CaptureServer$Consumer) this.f$0;
                    OutputStream out = consumer.socket.getOutputStream();
                    try {
                        while (consumer.alive) {
                            // Polling with a 200 ms timeout instead of blocking lets the loop
                            // recheck alive, so it ends within about 200 ms of the consumer being
                            // marked dead even when no frames arrive.
                            byte[] frame = consumer.queue.poll(200, TimeUnit.MILLISECONDS);
                            if (frame != null) {
                                out.write(frame);
                                out.flush();
                            }
                        }
                        return;
                    } catch (IOException e) {
                        // A write failure closes the consumer and ends this thread without
                        // propagating the exception.
                        consumer.close();
                        return;
                    }
                case 2:
                    // Drain the reader until end of stream.
                    while (((BufferedReader) this.f$0).readLine() != null) {
                    }
                    return;
                default:
                    ((Function0) this.f$0).invoke();
                    return;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
