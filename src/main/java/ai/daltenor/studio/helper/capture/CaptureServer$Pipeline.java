package ai.daltenor.studio.helper.capture;

import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.view.Surface;

/** One encoder fed from a mirror of the default display, for one rotation and size. */
public final class CaptureServer$Pipeline {
    public final MediaCodec codec;
    public final int rotation;
    public final int width;
    public final int height;
    public final Surface surface;
    public final VirtualDisplay display;

    public CaptureServer$Pipeline(MediaCodec codec, int rotation, int width, int height, Surface surface, VirtualDisplay display) {
        this.codec = codec;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
        this.surface = surface;
        this.display = display;
    }
}
