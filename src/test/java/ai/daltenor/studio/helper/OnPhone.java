/*
 * Runs the helper server in-process on a Robolectric phone for tests and talks to it over local
 * sockets. startHelper builds the helper's options from a per-instance socket name and marker
 * file, starts it through HelperMain and runs its accept loop on a daemon thread. Session then
 * connects by that name and exchanges newline-ended JSON frames, while asUser reaches the same
 * socket file from a python process under another uid. stopHelper undoes startHelper after each
 * test.
 */
package ai.daltenor.studio.helper;

import ai.daltenor.studio.helper.protocol.Frames;
import ai.daltenor.studio.helper.protocol.Json;
import ai.daltenor.studio.phone.Phone;
import ai.daltenor.studio.phone.ShadowLocalSocketImpl;
import ai.daltenor.studio.phone.StandInAccessibility;
import ai.daltenor.studio.phone.StandInAutomation;
import ai.daltenor.studio.phone.StandInEncoder;
import ai.daltenor.studio.phone.StandInKeyboardBinding;
import ai.daltenor.studio.phone.StandInProcess;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/** Tests on the stand-in phone, with the stand-ins of the README's start. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {
    ShadowLocalSocketImpl.class, StandInAutomation.class, StandInAutomation.Window.class,
    StandInAccessibility.class, StandInEncoder.class, StandInKeyboardBinding.class, StandInProcess.class})
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class OnPhone {
    // nanoTime makes the name differ per instance, so each test gets its own socket file and
    // marker file.
    final String socket = "t" + System.nanoTime();
    final File marker = new File(System.getProperty("java.io.tmpdir"), socket + ".json");
    HelperServer server;
    Thread acceptLoop;

    /** The helper as its main starts it, with its accept loop running. */
    HelperServer startHelper(String... opts) throws IOException {
        // Copied into a HashMap because Map.of is immutable; opts are flag/value pairs that add to
        // or override these defaults.
        Map<String, String> map = new HashMap<>(Map.of("--socket", socket, "--marker", marker.getPath()));
        for (int i = 0; i < opts.length; i += 2) {
            map.put(opts[i], opts[i + 1]);
        }
        server = HelperMain.start(map);
        // The daemon flag lets the JVM exit even if a test never closes the server.
        acceptLoop = new Thread(new HelperServer$$ExternalSyntheticLambda0(server, server.server, (byte) 0));
        acceptLoop.setDaemon(true);
        acceptLoop.start();
        return server;
    }

    /**
     * How many of the first 4 bytes of the answer to request a client of the given user reads
     * (started as setpriv does; nothing when the connection is reset).
     */
    String asUser(int uid, String request) throws IOException {
        // The client sends the request with no newline and prints how many bytes recv returned: 4
        // if the helper answers fully, fewer if it closes first. A reset raises in python, so
        // nothing is printed.
        String client = "import socket, sys\ns = socket.socket(socket.AF_UNIX)\ns.connect(sys.argv[1])\n"
            + "s.sendall(sys.argv[2].encode())\nprint(len(s.recv(4, socket.MSG_WAITALL)))";
        // setpriv sets the real and effective uid and gid and clears supplementary groups, so the
        // server's peer credentials report this uid.
        Process process = new ProcessBuilder("setpriv", "--reuid", "" + uid, "--regid", "" + uid, "--clear-groups",
            "/usr/bin/python3", "-c", client, ShadowLocalSocketImpl.DIR.resolve(socket).toString(), request).start();
        // Reading stdout to its end waits for the client to exit; trim turns a silent client into
        // "".
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @After
    public void stopHelper() throws IOException {
        if (server != null) {
            // No restore timer of this test's typing runs on into the next test.
            server.helper.services.ime.restore();
            server.server.close();
        }
        marker.delete();
    }

    /** A desktop session: JSON frames out, replies and events in. */
    static final class Session implements Closeable {
        final LocalSocket socket = new LocalSocket();
        /**
         * call pre-increments this, so request ids start at 1 in each session.
         */
        private int id;

        Session(String name) throws IOException {
            socket.connect(new LocalSocketAddress(name));
        }

        void send(String line) throws IOException {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        Map<?, ?> next() throws IOException {
            String frame = Frames.read(socket.getInputStream());
            // A null frame means the stream ended; any frame that is not a JSON object fails the
            // cast.
            return frame == null ? null : (Map<?, ?>) Json.INSTANCE.parse(frame);
        }

        /** Sends a request and returns its reply, skipping events. */
        Map<?, ?> call(String method, String params) throws IOException {
            int sent = ++id;
            // params is inserted as raw JSON text, such as "{}" or "{\"x\":1}".
            send("{\"id\":" + sent + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
            while (true) {
                Map<?, ?> reply = next();
                // Json parses whole numbers as Long, so the id is compared as a Long. Events and
                // replies to other ids are skipped, and null means the connection closed first.
                if (reply == null || Long.valueOf(sent).equals(reply.get("id"))) {
                    return reply;
                }
            }
        }

        Map<?, ?> result(String method, String params) throws IOException {
            Map<?, ?> reply = call(method, params);
            // A null reply from a closed connection fails here with NullPointerException rather
            // than AssertionError.
            if (reply.get("error") != null) {
                throw new AssertionError(method + ": " + reply);
            }
            return (Map<?, ?>) reply.get("result");
        }

        static String error(Map<?, ?> reply) {
            return (String) ((Map<?, ?>) reply.get("error")).get("code");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static void boot() {
        Phone.boot();
    }
}
