/*
 * Owns a GL external texture that a SurfaceTexture fills, and copies its current frame as a
 * full-viewport quad into whatever surface is current. create must run first, on a thread with a
 * current GL context. It builds the shader program and the texture whose id getId returns; the id
 * is -1 before create. draw then passes the SurfaceTexture's transform matrix and the interleaved
 * quad to the shaders and issues one triangle-strip draw. checkError turns any pending GL error
 * into a RuntimeException.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.altarel.IMP.realtimes.gles.TextureSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The external texture a decoder renders into, drawn as a full-frame quad onto the encoder's
 * input surface (optionally flipped vertically).
 */
class GlTexture {
    /**
     * Positions pass through unchanged, and each texture coordinate goes through uSTMatrix, the
     * SurfaceTexture's transform, so the crop and rotation the producer reports are applied.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
            "}\n";
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";
    /**
     * Four vertices of x, y, u, v in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), giving two triangles that cover clip space from -1 to 1.
     */
    private static final float[] VERTICES = {
            // x, y, u, v
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};
    /**
     * Same positions with v swapped between 0 and 1, so the picture comes out upside down.
     */
    private static final float[] VERTICES_INVERTED = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f};

    private final float[] stMatrix = new float[16];
    private int program;
    private int textureId = -1;

    void create() {
        program = TextureSource.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkError("glTexParameter");
    }

    int getId() {
        return textureId;
    }

    /** Draws the latest frame of surfaceTexture over the whole viewport. */
    void draw(SurfaceTexture surfaceTexture, boolean invert) {
        // Only reads the matrix: draw latches no new frame itself, so it shows whatever the last
        // updateTexImage loaded.
        surfaceTexture.getTransformMatrix(stMatrix);
        // A direct, native-order buffer because GL reads it outside the Java heap; 16 floats take
        // 64 bytes, rebuilt on every call.
        FloatBuffer vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(invert ? VERTICES_INVERTED : VERTICES).position(0);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        vertices.position(0);
        // Stride 16 is one vertex of four 4-byte floats; positions start at float 0, and after
        // position(2) the texture coordinates start at the third float.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkError("glDrawArrays");
    }

    void checkError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
