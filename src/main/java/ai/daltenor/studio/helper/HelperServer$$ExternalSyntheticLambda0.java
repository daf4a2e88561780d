/*
 * Runs one of the helper's or the capture server's socket loops, chosen by $r8$classId, with f$0
 * as the owning server and f$1 as a socket or pipeline. Ids 0 and 2 are accept loops. They close
 * peers whose uid is not allowed and pass each accepted socket on: to id 1 through the connections
 * pool, or to the default case on a new daemon thread. Id 1 feeds protocol frames from one
 * Connection into Helper.handle. Id 3 drains a MediaCodec encoder and fans packets out to consumer
 * queues. The default case does a consumer's handshake and listens for keyframe requests. Ids 0 to
 * 3 recheck their server's stop flag on each pass.
 */
package ai.daltenor.studio.helper;

import ai.daltenor.studio.helper.capture.CaptureServer;
import ai.daltenor.studio.helper.capture.CaptureServer$Consumer;
import ai.daltenor.studio.helper.capture.CaptureServer$Pipeline;
import ai.daltenor.studio.helper.protocol.Frames;
import ai.daltenor.studio.helper.protocol.Frames$TooLarge;

import android.media.MediaCodec;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final /* synthetic */ class HelperServer$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ HelperServer$$ExternalSyntheticLambda0(Object server, Object target, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = server;
        this.f$1 = target;
    }

    public final void run() {
        try {
            switch (this.$r8$classId) {
                case 0:
                    HelperServer helperServer = (HelperServer) this.f$0;
                    LocalServerSocket local = (LocalServerSocket) this.f$1;
                    while (!helperServer.stopped) {
                        LocalSocket socket;
                        try {
                            socket = local.accept();
                        } catch (IOException e) {
                            return;
                        }
                        // The uid comes from the socket's peer credentials; a peer outside
                        // allowedUids is closed before anything is read from it.
                        if (!helperServer.allowedUids.contains(socket.getPeerCredentials().getUid())) {
                            socket.close();
                        } else {
                            // Each allowed socket becomes its own task on the cached pool, so a
                            // long session never holds up further accepts.
                            helperServer.connections.execute(new HelperServer$$ExternalSyntheticLambda0(helperServer, socket, (byte) 1));
                        }
                    }
                    return;
                case 1:
                    Helper helper = ((HelperServer) this.f$0).helper;
                    LocalSocket socket = (LocalSocket) this.f$1;
                    OutputStream out = socket.getOutputStream();
                    // The Connection wraps a sender over this socket's output stream and is listed
                    // in helper.connections before any frame is read.
                    Connection connection = new Connection(new Helper$$ExternalSyntheticLambda2(out, socket, (byte) 1));
                    helper.connections.add(connection);
                    try {
                        InputStream in = socket.getInputStream();
                        while (!((HelperServer) this.f$0).stopped) {
                            // Frames.read returns null at end of stream, which ends the session
                            // normally; frames reach helper.handle one at a time, in arrival
                            // order, on this thread.
                            String frame = Frames.read(in);
                            if (frame == null) {
                                return;
                            }
                            helper.handle(connection, frame);
                        }
                        return;
                    } catch (IOException | Frames$TooLarge e) {
                    } finally {
                        // Reached on end of stream, stop, an I/O error or an oversized frame
                        // (Frames$TooLarge, swallowed above); the helper drops the Connection
                        // before the socket is closed.
                        helper.close(connection);
                        socket.close();
                    }
                    return;
                case 2: {
                    CaptureServer captureServer = (CaptureServer) this.f$0;
                    LocalServerSocket serverSocket = (LocalServerSocket) this.f$1;
                    // stopRequested is only rechecked after each accept returns.
                    while (!captureServer.stopRequested.get()) {
                        LocalSocket captureSocket;
                        try {
                            captureSocket = serverSocket.accept();
                        } catch (IOException e) {
                            return;
                        }
                        if (!captureServer.config.allowedUids.contains(captureSocket.getPeerCredentials().getUid())) {
                            captureSocket.close();
                            continue;
                        }
                        // Each capture client gets its own daemon thread running the default case,
                        // which performs the handshake.
                        Thread thread = new Thread(new HelperServer$$ExternalSyntheticLambda0(captureServer, captureSocket, (byte) 4), "capture-connection");
                        thread.setDaemon(true);
                        thread.start();
                    }
                    return;
                }
                case 3: {
                    CaptureServer captureServer = (CaptureServer) this.f$0;
                    CaptureServer$Pipeline pipeline = (CaptureServer$Pipeline) this.f$1;
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    // The loop also ends once captureServer.pipeline no longer refers to this
                    // pipeline, so the drain thread of a replaced pipeline exits by itself.
                    while (!captureServer.stopRequested.get() && captureServer.pipeline.get() == pipeline) {
                        int index;
                        try {
                            // Waits up to 100000 µs (100 ms) for output; a negative index (a
                            // timeout or status code) skips to the next pass, and
                            // IllegalStateException from a stopped or released codec ends the
                            // thread.
                            index = pipeline.codec.dequeueOutputBuffer(info, 100000L);
                        } catch (IllegalStateException e) {
                            return;
                        }
                        if (index >= 0) {
                            ByteBuffer outputBuffer = pipeline.codec.getOutputBuffer(index);
                            if (outputBuffer != null) {
                                int size = info.size;
                                if (size > 0) {
                                    byte[] data = new byte[size];
                                    ((Buffer) outputBuffer).position(info.offset);
                                    outputBuffer.get(data);
                                    int flags = info.flags;
                                    if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                        // Codec config: kept to prefix later keyframes.
                                        captureServer.headers.set(data);
                                    } else {
                                        boolean keyFrame = (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                                        byte[] headers = captureServer.headers.get();
                                        // Keyframes get the latest config bytes in front; for
                                        // example 30 header bytes and a 5000-byte frame give a
                                        // 5030-byte array: copyOf pads the headers to 5030 and
                                        // arraycopy fills bytes 30 to 5029.
                                        if (keyFrame && headers != null) {
                                            int headersLength = headers.length;
                                            byte[] joined = Arrays.copyOf(headers, headersLength + size);
                                            System.arraycopy(data, 0, joined, headersLength, size);
                                            data = joined;
                                        }
                                        // In the packet's type byte, 1 marks a keyframe and 2 any
                                        // other frame.
                                        int frameType = keyFrame ? 1 : 2;
                                        // Packet: length, type, rotation, width, height, pts, payload.
                                        int length = data.length;
                                        // The length field counts the 14 bytes after it (type 1,
                                        // rotation 1, width 2, height 2, pts 8) plus the payload.
                                        // A 1000-byte payload gives an 1018-byte packet whose
                                        // first int is 1014, written big-endian as ByteBuffer does
                                        // by default.
                                        ByteBuffer packetBuffer = ByteBuffer.allocate(length + 18);
                                        packetBuffer.putInt(length + 14);
                                        packetBuffer.put((byte) frameType);
                                        packetBuffer.put((byte) pipeline.rotation);
                                        packetBuffer.putShort((short) pipeline.width);
                                        packetBuffer.putShort((short) pipeline.height);
                                        packetBuffer.putLong(info.presentationTimeUs);
                                        packetBuffer.put(data, 0, length);
                                        // The backing array is filled exactly and is queued as the
                                        // same array to every consumer, not copied per consumer.
                                        byte[] packet = packetBuffer.array();
                                        for (CaptureServer$Consumer consumer : captureServer.consumers) {
                                            // Dead consumers are skipped, and so is a consumer
                                            // waiting for a keyframe until a type 1 packet
                                            // arrives.
                                            if (!consumer.alive || consumer.waitingKey && frameType != 1) {
                                                continue;
                                            }
                                            // A backed-up consumer is dropped to the next keyframe.
                                            if (consumer.queue.size() >= 45) {
                                                consumer.queue.clear();
                                                consumer.waitingKey = true;
                                                consumer.this$0.requestKeyframe();
                                                if (frameType != 1) {
                                                    continue;
                                                }
                                            }
                                            // Queuing a keyframe clears waitingKey, so frames of
                                            // type 2 flow to this consumer again.
                                            if (frameType == 1) {
                                                consumer.waitingKey = false;
                                            }
                                            consumer.queue.add(packet);
                                        }
                                    }
                                }
                            }
                            // Every dequeued index is handed back to the codec without rendering,
                            // including config and empty buffers.
                            pipeline.codec.releaseOutputBuffer(index, false);
                        }
                    }
                    return;
                }
                default: {
                    CaptureServer captureServer = (CaptureServer) this.f$0;
                    LocalSocket captureSocket = (LocalSocket) this.f$1;
                    InputStream inputStream = captureSocket.getInputStream();
                    // The client opens with 'V'; afterwards each 'K' asks for a keyframe.
                    if (inputStream.read() != 'V') {
                        // Any other first byte, or an immediate end of stream (-1), closes the
                        // socket without registering a consumer.
                        captureSocket.close();
                    } else {
                        CaptureServer$Consumer consumer = new CaptureServer$Consumer(captureServer, captureSocket);
                        captureServer.consumers.add(consumer);
                        // everConsumed is set here and never cleared in this loop;
                        // lastConsumerGone below is stamped on every disconnect.
                        captureServer.everConsumed = true;
                        // The writer thread (case 1 of ExecutorRunner$$ExternalSyntheticLambda1)
                        // drains this consumer's queue while this thread keeps reading the socket.
                        Thread thread = new Thread(new ExecutorRunner$$ExternalSyntheticLambda1(captureServer, consumer), "capture-writer");
                        thread.setDaemon(true);
                        thread.start();
                        // A keyframe is requested as soon as the consumer is registered and its
                        // writer is running.
                        captureServer.requestKeyframe();
                        try {
                            while (true) {
                                int read = inputStream.read();
                                if (read == -1) {
                                    break;
                                }
                                // Bytes other than 'K' are read and ignored; the loop ends at end
                                // of stream or on an IOException.
                                if (read == 'K') {
                                    captureServer.requestKeyframe();
                                }
                            }
                        } catch (IOException e) {
                        } finally {
                            // Removing the consumer before closing it stops the encoder loop from
                            // queuing to it; elapsedRealtime keeps counting through deep sleep.
                            captureServer.consumers.remove(consumer);
                            captureServer.lastConsumerGone = SystemClock.elapsedRealtime();
                            consumer.close();
                        }
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets any throwable, checked or not, escape run unchanged.
        throw (T) thrown;
    }
}
