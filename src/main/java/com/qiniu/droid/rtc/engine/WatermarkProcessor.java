/*
 * Draws a watermark bitmap as a blended textured quad into whatever framebuffer is bound.
 * drawWatermark builds a vertex matrix that scales and places the quad from the watermark's
 * position and size and the frame's rotation and mirroring. It also builds a texture matrix that
 * rotates and flips the image to match. uploadUniforms compiles the shader and creates the GL
 * texture on first use, and loadWatermarkTexture uploads the bitmap only when its pixels differ
 * from the last upload. release frees the shader, the texture and the cached copy, and the next
 * draw recreates them.
 */
package com.qiniu.droid.rtc.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.GlUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;

/**
 * 水印的实现
 */

public class WatermarkProcessor {
    /**
     * A quad covering all of clip space in triangle-strip order; the vertex matrix shrinks it and
     * moves it into place.
     */
    public FloatBuffer vertexBuffer;
    /**
     * Texture coordinates for each corner; the texture matrix rotates and flips them about the
     * centre.
     */
    public FloatBuffer texCoordBuffer;
    public GlShader shader;

    public int textureLocation;
    public int opacityLocation;
    public int texMatLocation;
    public int vertexMatLocation;
    public int positionLocation;
    public int texCoordLocation;

    /**
     * GL texture that holds the watermark. It is created together with the shader, and is zero
     * when none is allocated.
     */
    public int textureId;
    /**
     * Copy of the last uploaded bitmap, kept so that identical pixels are not uploaded again.
     */
    public Bitmap cachedBitmap;
    public QNVideoWaterMark watermark;

    public WatermarkProcessor() {
        vertexBuffer = GlUtils.createFloatBuffer(new float[] {
                -1.0f, -1.0f,
                1.0f, -1.0f,
                -1.0f, 1.0f,
                1.0f, 1.0f,
        });
        texCoordBuffer = GlUtils.createFloatBuffer(new float[] {
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
        });
    }

    public void setWatermark(QNVideoWaterMark watermark) {
        this.watermark = watermark;
    }

    public boolean hasWatermark() {
        return watermark != null && watermark.isValidate();
    }

    /**
     * Width and height are the rotated frame size. Flips are read from the scale entries of the
     * frame's transform matrix.
     */
    public void drawWatermark(int width, int height, int rotation, Matrix transformMatrix) {
        if (watermark == null) {
            return;
        }
        Matrix matrix = computeWatermarkMatrix(width, height, rotation, this.isFlippedY(transformMatrix), this.isFlippedX(transformMatrix));
        Matrix texMatrix = buildRotationMatrix(rotation, this.isFlippedY(transformMatrix), this.isFlippedX(transformMatrix));
        // This must run before the texture is loaded, because it creates textureId on first use
        // and the upload binds that texture.
        uploadUniforms(matrix, texMatrix);

        // The bitmap is requested at the unrotated size, so at 90 or 270 degrees a rotated frame
        // of 720x1280 asks for 1280x720.
        if (!loadWatermarkTexture(isSidewaysRotation(rotation) ? height : width, isSidewaysRotation(rotation) ? width : height)) {
            return;
        }

        GlUtils.checkGlError("draw start");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);
        GlUtils.checkGlError("bind texture.");
        // GL_ONE GL_ONE_MINUS_SRC_ALPHA
        GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
        // The alpha factors make the framebuffer's alpha equal the watermark's own alpha, while
        // colour is src plus dst times one minus src alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("Draw watermark");
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release() {
        if (shader != null) {
            shader.release();
            shader = null;
        }
        // The check skips the zero left by an earlier release, so a second release does not delete
        // anything.
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        Logging.d("RTCWaterMarkProcessor", "release()");
    }

    /**
     * Built about the texture centre, and the pre operations apply to points in reverse: move the
     * centre to the origin, flip, rotate, then move back. Y is flipped unless the frame is already
     * Y-mirrored, and X is flipped only when the frame is X-mirrored.
     */
    private Matrix buildRotationMatrix(int rotation, boolean mirrorY, boolean mirrorX) {
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.preTranslate(0.5f, 0.5f);
        // Taking rotation modulo 360 turns 450 into 90.
        rotationMatrix.preRotate(rotation % 360);
        if (!mirrorY) {
            rotationMatrix.preScale(1.0f, -1.0f);
        }
        if (mirrorX) {
            rotationMatrix.preScale(-1.0f, 1.0f);
        }
        rotationMatrix.preTranslate(-0.5f, -0.5f);
        return rotationMatrix;
    }

    /**
     * Maps the clip-space quad onto the watermark's place. Without a relative size, the quad
     * covers the same fraction of the frame as the image does: a 200x100 image on a 1280x720 frame
     * gives rx 0.156 and ry 0.139. With scale above zero, the longer image side takes that
     * fraction and the other side keeps the aspect ratio: scale 0.2 on 200x100 gives rx 0.2 and ry
     * 0.1.
     */
    private Matrix computeWatermarkMatrix(int width, int height, int rotation, boolean mirrorY, boolean mirrorX) {
        float posx = watermark.getWaterMarkX();
        float posy = watermark.getWaterMarkY();
        int imageWidth = isSidewaysRotation(rotation) ? watermark.getImageHeight() : watermark.getImageWidth();
        int imageHeight = isSidewaysRotation(rotation) ? watermark.getImageWidth() : watermark.getImageHeight();
        float scale = watermark.getWaterMarkRelativeSize();

        float rx = 1.0f * imageWidth / width;
        float ry = 1.0f * imageHeight / height;

        final Matrix B = new Matrix();
        if (scale > 0) {
            if (imageWidth > imageHeight) {
                rx = scale;
                ry = scale * (1.0f * imageHeight / imageWidth);
            } else {
                ry = scale;
                rx = scale * (1.0f * imageWidth / imageHeight);
            }
        }
        // Vertices are scaled first and then moved by this offset, which puts the quad at the
        // top-left corner. With rx 0.2, x spans -0.2..0.2 after scaling and is then shifted by
        // -0.8 to -1..-0.6.
        B.preTranslate(-(1 - rx), 1 - ry);
        B.preScale(rx, ry);

        // The offsets below are pre-applied, so they act before the scale. They are divided by rx
        // or ry to come out in clip units, and positions are doubled because clip space spans 2.
        if (rotation == 90) {
            if (mirrorY) {
                B.preTranslate((2 * posy) * (1f / rx), (-2 * posx) * (1f / ry));
            } else {
                // The offset of -2(1-ry), once scaled, moves the quad from the top edge to the
                // bottom edge. The x offset is taken from posy and the y offset from posx.
                B.preTranslate(0, (-2f * (1 - ry) * (1f / ry)));
                B.preTranslate((2 * posy) * (1f / rx), (2 * posx) * (1f / ry));
            }
        } else if (rotation == 270) {
            if (mirrorY) {
                // Moves the quad to the right edge and the bottom edge, then places it from there
                // with the swapped positions.
                B.preTranslate((2f * (1 - rx) * (1f / rx)), (-2f * (1 - ry) * (1f / ry)));
                B.preTranslate((-2 * posy) * (1f / rx), (2 * posx) * (1f / ry));
            } else {
                B.preTranslate((2f * (1 - rx) * (1f / rx)), 0);
                B.preTranslate((-2 * posy) * (1f / rx), (-2 * posx) * (1f / ry));
            }
        } else {
            // Covers rotation 0, 180 and any other value. A Y-mirrored frame starts at the bottom
            // edge and moves up by posy; otherwise posy moves the quad down from the top.
            if (mirrorY) {
                B.preTranslate(0, (-2f * (1 - ry) * (1f / ry)));
                posy = 1f * posy;
            } else {
                posy = -1f * posy;
            }
            // An X-mirrored frame starts at the right edge and posx moves the quad left.
            // Unmirrored, posx 0.1 moves it 0.2 clip units to the right.
            if (mirrorX) {
                B.preTranslate((2f * (1 - rx) * (1f / rx)), 0);
                posx = -1f * posx;
            } else {
                posx = 1f * posx;
            }
            B.preTranslate((posx * 2) * (1f / rx), (posy * 2) * (1f / ry));
        }
        return B;
    }

    /**
     * Compiles the shader and allocates the texture on the first call. Every call binds the
     * program and sets the opacity, both matrices and both vertex attributes.
     */
    private void uploadUniforms(Matrix matrix, Matrix texMatrix) {
        if (shader == null) {
            String vertextShader = "" +
                    "uniform mat4 tex_mat;\n" +
                    "uniform mat4 vex_mat;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = vex_mat *aPosition;\n" +
                    "    vTextureCoord = (tex_mat * aTextureCoord).xy;\n" +
                    "}\n";
            String fragmentShader = "" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "uniform float uOpacity;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(uTexture, vTextureCoord) * uOpacity;\n" +
                    "}\n";
            shader = new GlShader(vertextShader, fragmentShader);
            textureLocation = shader.getUniformLocation("uTexture");
            opacityLocation = shader.getUniformLocation("uOpacity");

            positionLocation = shader.getAttribLocation("aPosition");
            vertexMatLocation = shader.getUniformLocation("vex_mat");
            texMatLocation = shader.getUniformLocation("tex_mat");
            texCoordLocation = shader.getAttribLocation("aTextureCoord");
            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }
        shader.useProgram();

        // Alpha in 0..255 is scaled to 0..1, so 128 gives about 0.502, and the fragment shader
        // multiplies every channel by it.
        GLES20.glUniform1f(opacityLocation, watermark.getAlpha() / 255.0f);
        GLES20.glUniformMatrix4fv(texMatLocation, 1, false,
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(texMatrix), 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glUniformMatrix4fv(vertexMatLocation, 1, false,
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(matrix), 0);
        // Two floats per vertex from the client-side buffers, matching the four-vertex strip drawn
        // later.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
    }

    /**
     * Width and height are unrotated. Returns false, drawing nothing, when there is no watermark
     * or no bitmap. The returned bitmap is recycled on every call unless it is the watermark's own
     * bitmap, which scaling hands back when no resize is needed.
     */
    private boolean loadWatermarkTexture(int width, int height) {
        if (watermark == null) {
            Logging.w("RTCWaterMarkProcessor", "no settings for watermarkTexture");
            return false;
        }

        Bitmap bmp = watermark.getWatermarkBitmap(width, height);
        if (bmp == null) {
            Logging.w("RTCWaterMarkProcessor", "no resources for watermarkTexture");
            return false;
        }
        // sameAs compares configuration, size and pixels, so an unchanged bitmap returned by a new
        // call skips the upload.
        if (cachedBitmap == null || !bmp.sameAs(cachedBitmap)) {
            // A copy is cached because the returned bitmap may be recycled below.
            cachedBitmap = bmp.copy(bmp.getConfig(), false);

            ByteBuffer buf = DeviceUtils.bitmapToBuffer(bmp);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

            // Uses the new bitmap's own size, so the texture storage follows each change of size.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                    bmp.getWidth(), bmp.getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            GlUtils.checkGlError("upload image");
            Logging.i("RTCWaterMarkProcessor", "upload " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        if (bmp != watermark.mResourceBitmap && !bmp.isRecycled()) {
            bmp.recycle();
        }
        return true;
    }

    /**
     * Uses rotation modulo 360, so 450 counts as sideways, while -90 stays -90 and does not.
     */
    private boolean isSidewaysRotation(int rotation) {
        return (rotation % 360 == 90 || rotation % 360 == 270);
    }

    private boolean isFlippedX(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only a scale entry of exactly -1 counts as a flip; any other negative value reads as
        // unflipped.
        return values[Matrix.MSCALE_X] == -1.0f;
    }

    private boolean isFlippedY(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_Y] == -1.0f;
    }
}
