package ai.daltenor.studio.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.ByteBuffer;
import java.util.zip.Deflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the phone's hardware H.264 encoder and its input surface (Robolectric's gives
 * none): while the codec runs, the screen is drawn at the configured size and frame rate and
 * each frame is queued to the codec, whole on a keyframe (the first, every key-frame interval,
 * or when a sync frame is asked for) and as its difference to the previous frame otherwise.
 * The codec deflates what it is given; its first output is the configuration. The packets
 * themselves are all built by the project's encoder pump.
 */
@Implements(MediaCodec.class)
public class StandInEncoder extends ShadowMediaCodec {
    private static final int BUFFER_SIZE = 4 << 20;

    @RealObject private MediaCodec codec;
    private volatile Thread feeder;
    private volatile boolean keyRequested;

    static void install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
            new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, StandInEncoder::deflate));
    }

    private static void deflate(ByteBuffer in, ByteBuffer out) {
        byte[] data = new byte[in.remaining()];
        in.get(data);
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[out.remaining()];
        int length = deflater.deflate(packed);
        deflater.end();
        out.put(packed, 0, length);
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    @Override
    protected void native_start() {
        super.native_start();
        Thread thread = new Thread(this::feed, "stand-in-encoder-input");
        thread.setDaemon(true);
        feeder = thread;
        thread.start();
    }

    @Implementation
    protected void native_stop() {
        feeder = null;
    }

    @Implementation
    protected void native_release() {
        feeder = null;
    }

    @Implementation
    protected void setParameters(Bundle params) {
        if (params.containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            keyRequested = true;
        }
    }

    private void feed() {
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        int fps = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE));
        int interval = Math.max(1, format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1) * fps);
        long start = System.nanoTime();
        ByteBuffer config = ByteBuffer.allocate(12).putInt(width).putInt(height).putInt(fps);
        try {
            queue(config.array(), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
            byte[] previous = null;
            for (int n = 0; feeder == Thread.currentThread(); n++) {
                byte[] frame = screen(width, height);
                boolean key = previous == null || keyRequested || n % interval == 0;
                if (key) {
                    keyRequested = false;
                }
                byte[] input = frame.clone();
                if (!key) {
                    for (int i = 0; i < input.length; i++) {
                        input[i] ^= previous[i];
                    }
                }
                queue(input, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, (System.nanoTime() - start) / 1000);
                previous = frame;
                Thread.sleep(1000 / fps);
            }
        } catch (IllegalStateException | IllegalArgumentException | InterruptedException e) {
            // The codec was stopped while a frame was on its way, or has no size to draw at.
        }
    }

    private void queue(byte[] data, int flags, long ptsUs) {
        int index = codec.dequeueInputBuffer(100_000);
        if (index < 0) {
            // No free input buffer: like a real encoder under load, this frame is dropped.
            return;
        }
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
    }

    /** The screen on display, drawn at the encoder's size. */
    private static byte[] screen(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        StandInScreen screen = StandInScreen.current;
        if (screen != null) {
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                View decor = screen.getWindow().getDecorView();
                if (decor.getWidth() > 0 && decor.getHeight() > 0) {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.scale(width / (float) decor.getWidth(), height / (float) decor.getHeight());
                    decor.draw(canvas);
                }
            });
        }
        ByteBuffer pixels = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        return pixels.array();
    }
}
