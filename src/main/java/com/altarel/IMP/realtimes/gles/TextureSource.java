/*
 * Renders one textured quad per call with one of two GL programs that share a vertex shader: the
 * external-texture program for SurfaceTexture frames and the 2D program for photos. initialize
 * builds both on the current context and has to run before any draw. Each public draw method fills
 * the shared mvp and texMatrix arrays, then hands off to draw. draw uploads those arrays with the
 * filter's colour matrix and the opacity, and issues a four-vertex triangle strip. Every draw
 * overwrites the shared arrays, so calls are meant to follow one another.
 */
package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the story's video frames (external textures) and photos (2D textures) into a viewport,
 * with the filter's colour matrix, the frame's opacity and the current transition.
 */
public class TextureSource {

    /**
     * aPosition gets only x and y from the buffers, so GL fills z with 0 and w with 1; the texture
     * matrix transforms the whole coordinate before its xy is kept.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * Has no sampler declaration or precision line, so each full shader prepends them. The output
     * is premultiplied: with opacity 0.5 and colour (0.8, 0.4, 0.2) it writes (0.4, 0.2, 0.1,
     * 0.5).
     */
    private static final String FRAGMENT_BODY =
            "varying vec2 vTextureCoord;\n" +
            "uniform mat4 uColorMatrix;\n" +
            "uniform float uOpacity;\n" +
            "void main() {\n" +
            "    vec4 c = uColorMatrix * texture2D(sTexture, vTextureCoord);\n" +
            "    gl_FragColor = vec4(c.rgb * uOpacity, uOpacity);\n" +
            "}\n";

    /**
     * The #extension directive has to come before any other code in the shader, which is why it
     * leads the string.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" + FRAGMENT_BODY;

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" + FRAGMENT_BODY;

    /**
     * Corners in triangle-strip order covering the whole clip square; TEX gives each vertex the
     * matching texture corner, two floats per vertex.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final EglCore glContext;
    private RealTimesTransition transition;
    private RealTimesFilter filter = RealTimesFilter.ORIGINAL;
    private int programExternal;
    private int program2d;
    private final FloatBuffer vertices = floatBuffer(QUAD);
    private final FloatBuffer texCoords = floatBuffer(TEX);
    /**
     * Scratch matrices that each draw method writes just before draw uploads them.
     */
    private final float[] mvp = new float[16];
    private final float[] texMatrix = new float[16];

    public TextureSource(EglCore glContext, RealTimesTransition transition) {
        this.glContext = glContext;
        this.transition = transition;
    }

    /** Builds the two programs on the current GL context. */
    public void initialize() {
        // The program ids stay 0 until this runs.
        programExternal = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        program2d = createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
    }

    /**
     * Generates one external-OES texture with linear filtering and edge clamping, and leaves it
     * bound on return; drawExternalTexture samples such a texture through the external program.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texId;
    }

    public RealTimesTransition getTransition() {
        return transition;
    }

    public void setTransition(RealTimesTransition transition) {
        this.transition = transition;
    }

    public void setFilter(RealTimesFilter filter) {
        // A null filter falls back to ORIGINAL, so colorMatrix always gets a value from this
        // class.
        this.filter = filter != null ? filter : RealTimesFilter.ORIGINAL;
    }

    public RealTimesFilter getFilter() {
        return filter;
    }

    /** Draws the latest frame of a decoder's SurfaceTexture into the viewport. */
    public void drawExternalTexture(SurfaceTexture texture, int textureId, int[] viewportRect, boolean alpha,
                                    float opacity, int rotation, int correction, boolean selected) {
        if (texture != null) {
            // The SurfaceTexture's own transform maps its frame into texture coordinates; without
            // a texture the coordinates are used as they are.
            texture.getTransformMatrix(texMatrix);
        } else {
            Matrix.setIdentityM(texMatrix, 0);
        }
        Matrix.setIdentityM(mvp, 0);
        // Only a rotation goes in: the quad is neither moved nor scaled, so the frame fills the
        // viewport. The negative angle turns it clockwise, e.g. rotation 90 plus correction 0
        // gives -90 degrees.
        Matrix.rotateM(mvp, 0, -(rotation + correction), 0f, 0f, 1f);
        draw(programExternal, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId, alpha, opacity);
    }

    /**
     * Draws a photo texture: the quad (x, y, width, height) of the source, scaled by scaleX/scaleY
     * and rotated, into the viewport.
     */
    public void drawTexture(int textureId, int[] viewportRect, int x, int y, int width, int height, boolean alpha,
                            float opacity, int rotation, int correction, float scaleX, float scaleY, boolean selected) {
        Matrix.setIdentityM(texMatrix, 0);
        Matrix.setIdentityM(mvp, 0);
        // Clamped to 1 so that an empty viewport does not divide by zero below.
        int vw = Math.max(1, viewportRect[2]);
        int vh = Math.max(1, viewportRect[3]);
        // Clip space spans 2 units across the viewport, so pixels become 2 * x / width: x = 100 in
        // a 400-wide viewport moves the quad by 0.5. Each call multiplies on the right, so a
        // vertex is rotated first, then scaled, then moved.
        Matrix.translateM(mvp, 0, 2f * x / vw, 2f * y / vh, 0f);
        Matrix.scaleM(mvp, 0, scaleX, scaleY, 1f);
        Matrix.rotateM(mvp, 0, -(rotation + correction), 0f, 0f, 1f);
        draw(program2d, GLES20.GL_TEXTURE_2D, textureId, alpha, opacity);
    }

    private void draw(int program, int target, int textureId, boolean alpha, float opacity) {
        GLES20.glUseProgram(program);
        // The sampler uniform is never set, so it keeps its default of 0, which is the unit
        // activated here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Blending is on only for translucent draws.
        if (alpha) {
            GLES20.glEnable(GLES20.GL_BLEND);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // The matrix is rebuilt from the filter on every draw, so a setFilter call takes effect on
        // the next draw.
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColorMatrix"), 1, false, colorMatrix(filter), 0);
        // Without alpha the opacity argument is ignored and the shader writes full colour.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uOpacity"), alpha ? opacity : 1f);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 8 bytes is two 4-byte floats per vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, texCoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        // Unbinding the texture and the program leaves no state of this draw for the next GL call.
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /** Column-major colour matrix of a filter. */
    static float[] colorMatrix(RealTimesFilter filter) {
        // The shader multiplies this matrix by the sampled colour, so each group of four values is
        // the column that one input channel feeds. For BLACK_AND_WHITE, pure red (1, 0, 0) becomes
        // (0.299, 0.299, 0.299). The last column and row keep alpha unchanged.
        switch (filter) {
            case SEPIA:
                return new float[]{0.393f, 0.349f, 0.272f, 0, 0.769f, 0.686f, 0.534f, 0, 0.189f, 0.168f, 0.131f, 0, 0, 0, 0, 1};
            case BLACK_AND_WHITE:
                return new float[]{0.299f, 0.299f, 0.299f, 0, 0.587f, 0.587f, 0.587f, 0, 0.114f, 0.114f, 0.114f, 0, 0, 0, 0, 1};
            case NIGHT_FALL:
                return new float[]{0.6f, 0, 0, 0, 0, 0.7f, 0, 0, 0, 0, 1.1f, 0, 0, 0, 0, 1};
            case VIBRANT:
                return new float[]{1.3f, -0.15f, -0.15f, 0, -0.15f, 1.3f, -0.15f, 0, -0.15f, -0.15f, 1.3f, 0, 0, 0, 0, 1};
            case AZURE:
                return new float[]{0.8f, 0, 0, 0, 0, 0.95f, 0, 0, 0, 0, 1.2f, 0, 0, 0, 0, 1};
            case SURREAL:
                return new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1};
            case POSTER:
                return new float[]{1.5f, 0, 0, 0, 0, 1.5f, 0, 0, 0, 0, 1.5f, 0, 0, 0, 0, 1};
            case AVANTGARDE:
                return new float[]{0.5f, 0.5f, 0.2f, 0, 0.5f, 0.5f, 0.2f, 0, 0.2f, 0.2f, 0.9f, 0, 0, 0, 0, 1};
            // Any filter without its own case gets the identity matrix, which leaves colours as
            // sampled.
            case ORIGINAL:
            default:
                float[] identity = new float[16];
                Matrix.setIdentityM(identity, 0);
                return identity;
        }
    }

    /** Links a program of the two shaders (the older transcoder's GlTexture draws with one too). */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data from native memory, hence a direct buffer in native byte order;
        // rewinding to 0 makes the attribute pointer start at the first value.
        FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(values).position(0);
        return fb;
    }
}
