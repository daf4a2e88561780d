package ai.daltenor.studio.helper;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes one frame, the line plus '\n', to a local socket. Id 1 is a session's send: a failed
 * write closes the socket, which ends the session's reader. Any other id rethrows the failure.
 */
public final /* synthetic */ class Helper$$ExternalSyntheticLambda2 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ OutputStream f$0;
    public final /* synthetic */ LocalSocket f$1;

    public /* synthetic */ Helper$$ExternalSyntheticLambda2(OutputStream out, LocalSocket socket, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = out;
        this.f$1 = socket;
    }

    public final void invoke(String line) {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            // Replies and events come from several threads; one frame is written whole.
            synchronized (this) {
                this.f$0.write(bytes);
                this.f$0.flush();
            }
        } catch (IOException e) {
            if (this.$r8$classId != 1) {
                throw new IllegalStateException(e);
            }
            try {
                this.f$1.close();
            } catch (IOException ignored) {
            }
        }
    }
}
