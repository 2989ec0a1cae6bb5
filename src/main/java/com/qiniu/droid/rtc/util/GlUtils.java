/*
 * Small OpenGL ES 2.0 helpers that log any pending GL error and build direct float buffers for
 * vertex data.
 */
package com.qiniu.droid.rtc.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.webrtc.Logging;

public class GlUtils {
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Logging.e("GlUtils", op + ": glError " + error);
        }
    }

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float, in native byte order, in a direct buffer that GL can read; e.g. 8
        // coordinates take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords);
        // Rewinds so that GL reads from the first coordinate.
        buffer.position(0);
        return buffer;
    }
}
