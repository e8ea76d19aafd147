package jp.live2d.utils.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Stand-in for the Live2D Cubism 2 sample's BufferUtil (not served): fills a direct buffer in native
 * order with the values, reusing the given buffer when it is large enough.
 */
public class BufferUtil {
    public static FloatBuffer setupFloatBuffer(FloatBuffer buffer, float[] values) {
        if (buffer == null || buffer.capacity() < values.length) {
            buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        buffer.clear();
        buffer.put(values);
        buffer.flip();
        return buffer;
    }

    public static ShortBuffer setupShortBuffer(ShortBuffer buffer, short[] values) {
        if (buffer == null || buffer.capacity() < values.length) {
            buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        }
        buffer.clear();
        buffer.put(values);
        buffer.flip();
        return buffer;
    }
}
