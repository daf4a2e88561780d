/*
 * Starts CaptureServer under the OnPhone setup and reads its stream as a consumer would. It checks
 * that a consumer opening with 'V' gets length-prefixed packets that start at a keyframe with the
 * codec config in front, and that other openers are closed. It checks that 'K' asks for a
 * keyframe, and that a consumer whose queue backs up drops packets until the next keyframe. The
 * last test drives the same server through the helper's capture and captureStop requests. Each
 * test stops the pipeline in finally.
 */
package ai.daltenor.studio.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ai.daltenor.studio.helper.capture.CaptureServer;
import ai.daltenor.studio.helper.capture.CaptureServer$Consumer;
import ai.daltenor.studio.helper.capture.ShellRuntime;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class CaptureJobsTest extends OnPhone {

    /** One packet: type, rotation, width, height, pts and payload after the length field. */
    private static final class Packet {
        final int type;
        final int width;
        final int height;
        final byte[] payload;

        Packet(DataInputStream in) throws IOException {
            // readInt takes the big-endian length in front of the body, and readFully then waits
            // until that many bytes have arrived.
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            type = body[0];
            // These are big-endian 16-bit values: bytes 0x01 0x10 give 272. The 0xff masks stop a
            // byte such as 0x90 from sign-extending to a negative int.
            width = ((body[2] & 0xff) << 8) | (body[3] & 0xff);
            height = ((body[4] & 0xff) << 8) | (body[5] & 0xff);
            // Byte 14 is where the payload starts, after type, rotation, width, height and an
            // 8-byte pts.
            payload = Arrays.copyOfRange(body, 14, body.length);
        }
    }

    private static LocalSocket consumer(String name, char opening) throws IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(name));
        // OutputStream.write keeps only the low 8 bits, so the char goes out as a single opening
        // byte.
        socket.getOutputStream().write(opening);
        return socket;
    }

    private CaptureServer startServer(int maxFps) throws Exception {
        boot();
        ShellRuntime.install();
        CaptureServer capture = new CaptureServer(new CaptureServer.Config(socket, 400, 1_000_000, maxFps, Set.of(0, 2000), false));
        Map<String, Object> ready = capture.start();
        // 272 by 400 matches the 320 x 470 display scaled so its long edge is 400: 320 x 400 / 470
        // is about 272.3.
        assertEquals(272, ready.get("width"));
        assertEquals(400, ready.get("height"));
        assertEquals(0, ready.get("rotation"));
        return capture;
    }

    @Test
    public void captureServerStreamsToEachConsumer() throws Exception {
        CaptureServer capture = startServer(20);
        try (LocalSocket first = consumer(socket, 'V'); LocalSocket second = consumer(socket, 'V');
             LocalSocket stranger = consumer(socket, 'X')) {
            for (LocalSocket socket : new LocalSocket[] {first, second}) {
                Packet packet = new Packet(new DataInputStream(socket.getInputStream()));
                assertEquals("a consumer starts at a keyframe", 1, packet.type);
                assertEquals(272, packet.width);
                assertEquals(400, packet.height);
                byte[] headers = capture.headers.get();
                assertArrayEquals("codec config in front", headers, Arrays.copyOf(packet.payload, headers.length));
            }
            // A consumer that opened with an unknown byte is closed at once, so read returns -1.
            assertEquals(-1, stranger.getInputStream().read());
            assertEquals("4", asUser(2000, "V"));
            assertNotEquals("4", asUser(65534, "V"));
            DataInputStream in = new DataInputStream(first.getInputStream());
            // Skips the keyframes already on their way, so a keyframe seen after the 'K' write is
            // the one requested.
            while (new Packet(in).type == 1) {
            }
            // The key-frame interval is 10 s: a keyframe within a few packets is the one asked for.
            first.getOutputStream().write('K');
            boolean key = false;
            for (int i = 0; i < 10 && !key; i++) {
                key = new Packet(in).type == 1;
            }
            assertTrue(key);
        } finally {
            // The stop flag is set before stopPipeline, whatever the outcome of the test.
            capture.stopRequested.set(true);
            capture.stopPipeline();
        }
    }

    @Test
    public void backedUpConsumerSkipsToTheNextKeyframe() throws Exception {
        CaptureServer capture = startServer(60);
        try (LocalSocket socket = new LocalSocket()) {
            // Nobody writes this consumer's queue out.
            CaptureServer$Consumer stuck = new CaptureServer$Consumer(capture, socket);
            // With waitingKey false the consumer takes packets at once instead of waiting for a
            // keyframe, so its queue starts filling immediately.
            stuck.waitingKey = false;
            capture.consumers.add(stuck);
            long deadline = System.currentTimeMillis() + 20000;
            int size = 0;
            boolean dropped = false;
            while (!dropped && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
                int now = stuck.queue.size();
                // The queue is polled every 10 ms and must never hold more than 45 entries. A size
                // smaller than at the previous poll means packets were dropped.
                assertTrue(now <= 45);
                dropped = now < size;
                size = now;
            }
            assertTrue(dropped);
            while (stuck.queue.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            // The type is read at index 4, which is where body[0] sits when the 4-byte length is
            // in front of it.
            assertEquals("after the drop it starts again at a keyframe", 1, stuck.queue.peek()[4]);
        } finally {
            capture.stopRequested.set(true);
            capture.stopPipeline();
        }
    }

    @Test
    public void helperStartsTheCaptureServerAndStopsIt() throws Exception {
        boot();
        startHelper();
        try (Session session = new Session(socket)) {
            // maxEdge 0 is refused with error code failed and a message that mentions width.
            Map<?, ?> failed = session.call("capture", "{\"maxEdge\":0,\"bitrate\":1000000,\"maxFps\":10}");
            assertEquals("failed", Session.error(failed));
            assertTrue(failed.toString().contains("width"));
            Map<?, ?> ready = session.result("capture", "{\"maxEdge\":300,\"bitrate\":1000000,\"maxFps\":10}");
            assertEquals(true, ready.get("ready"));
            assertEquals("h264", ready.get("codec"));
            // With maxEdge 300 the width is 320 x 300 / 470 ≈ 204.3, reported as 204. It comes
            // back as a Long because the protocol parses whole numbers as Long.
            assertEquals(204L, ready.get("width"));
            String name = (String) ready.get("socket");
            LocalSocket stream = consumer(name, 'V');
            DataInputStream in = new DataInputStream(stream.getInputStream());
            assertEquals(1, new Packet(in).type);
            // A capture request while a capture runs returns the running server's ready reply
            // unchanged, whatever parameters it carries.
            assertEquals("the running one answers", ready, session.result("capture", "{\"maxEdge\":100,\"bitrate\":1,\"maxFps\":1}"));
            assertEquals(true, session.result("captureStop", "{}").get("stopped"));
            // Consumers are closed before the server ends.
            try {
                // Reads until the stream ends. readInt throws EOFException, an IOException, once
                // the server has closed this consumer.
                while (true) {
                    new Packet(in);
                }
            } catch (IOException closed) {
            }
            stream.close();
            // With nothing running, captureStop answers stopped false.
            assertEquals(false, session.result("captureStop", "{}").get("stopped"));
        }
    }
}
