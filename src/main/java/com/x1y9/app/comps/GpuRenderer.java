package com.x1y9.app.comps;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GPU load for GPUBenchActivity: each frame fills the view with a grid of scale x scale cells,
 * two triangles per cell, drawn one row strip at a time. getFps reports the frame rate.
 */
public class GpuRenderer implements GLSurfaceView.Renderer {

    private static final String VERTEX_SHADER =
            "attribute vec2 p; uniform float y; void main() { gl_Position = vec4(p.x, p.y + y, 0.0, 1.0); }";
    private static final String FRAGMENT_SHADER =
            "precision mediump float; uniform vec4 c; void main() { gl_FragColor = c; }";

    private volatile int scale = 1;
    private volatile int fps;
    private int builtScale;
    private FloatBuffer row;
    private int program, position, offset, color;
    private int frames;
    private long windowStart;

    public GpuRenderer(Context context) {
    }

    /** The grid has scale x scale cells, so the triangle count grows with scale squared. */
    public void setScale(int scale) {
        this.scale = scale;
    }

    /** Frames per second over the last whole second of drawing. */
    public int getFps() {
        return fps;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        position = GLES20.glGetAttribLocation(program, "p");
        offset = GLES20.glGetUniformLocation(program, "y");
        color = GLES20.glGetUniformLocation(program, "c");
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        builtScale = 0;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        int n = scale;
        if (n != builtScale) { buildRow(n); }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, row);
        for (int r = 0; r < n; r++) {
            GLES20.glUniform1f(offset, 2f * r / n);
            GLES20.glUniform4f(color, r % 2, (float) r / n, 1f - (float) r / n, 1f);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 2 * (n + 1));
        }
        countFrame();
    }

    /** The bottom row of the grid as a triangle strip of n cells; the others are drawn shifted up. */
    private void buildRow(int n) {
        row = ByteBuffer.allocateDirect(4 * 4 * (n + 1)).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (int i = 0; i <= n; i++) {
            float x = -1f + 2f * i / n;
            row.put(x).put(-1f).put(x).put(-1f + 2f / n);
        }
        row.position(0);
        builtScale = n;
    }

    private void countFrame() {
        long now = System.nanoTime();
        if (windowStart == 0) { windowStart = now; return; }
        frames++;
        if (now - windowStart >= 1000000000L) {
            fps = (int) Math.round(frames * 1e9 / (now - windowStart));
            frames = 0;
            windowStart = now;
        }
    }
}
