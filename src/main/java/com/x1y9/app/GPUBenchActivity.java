/*
 * Runs a GPU stress benchmark. An OpenGL ES 2 surface draws through GpuRenderer while a background
 * task raises the renderer's scale once per second until the frame rate falls. Each round the task
 * sets a scale, waits one second and reads the renderer's fps, growing the scale by 1.5x while fps
 * stays at 40 or above. When the loop ends, a score goes back to the caller through setResult, or
 * an error toast appears if the scale passed maxScale; the activity then finishes.
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.x1y9.app.comps.GpuRenderer;
import com.x1y9.probe.R;

public class GPUBenchActivity extends Activity {

    private GLSurfaceView glView;  // Use GLSurfaceView
    GpuRenderer renderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        glView = new GLSurfaceView(this);

        // Allocate our own implementation of GLSurfaceView.Renderer
        renderer = new GpuRenderer(this);
        // The client version has to be set before setRenderer so that the surface creates an
        // OpenGL ES 2.0 context.
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        glView.setKeepScreenOn(true);

        // Setup the Activity to display the GLSurfaceView.
        setContentView(glView);

        // The scaling loop runs beside the GL thread and reaches the renderer only through
        // setScale and getFps.
        new GpuLoadTask().execute();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView needs these lifecycle calls to pause and resume its render thread with the
        // activity.
        glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        glView.onResume();
    }

    private class GpuLoadTask extends AsyncTask<Void, String, Void> {

        long lastFps = 0;
        int scale = 1, maxScale = 10000;

        /**
         * Counts slow readings since the last fast one; a slow reading keeps the same scale, so it
         * is retried.
         */
        int slowFrames = 0;

        @Override
        protected Void doInBackground(Void... voids) {
            while (true) {
                // start
                renderer.setScale(scale);

                // wait 1s
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

                // get fps
                lastFps = renderer.getFps();

                if (lastFps < 40) {
                    // The post-increment compares before adding, so the task quits on the fifth
                    // slow reading in a row (counter values 0 to 3 pass, 4 > 3 returns).
                    if (slowFrames++ > 3) {
                        // too slow, stop scaling up
                        return null;
                    }
                } else {
                    // Growth trace: 1 -> 2 (1.5 rounds up), 2 -> 3, 3 -> 5 (4.5), 5 -> 8 (7.5).
                    scale = (int) Math.round(scale * 1.5);
                    slowFrames = 0;
                }

                if (scale > maxScale) {
                    break;
                }
            }

            return null;
        }

        protected void onPostExecute(Void aVoid) {
            // Holds only when the loop stopped on slow frames; passing 10000 takes the error
            // branch.
            if (scale < maxScale) {
                // Score is fps * scale² / 5 as a float, e.g. 45 fps at scale 8 gives 45 * 64 / 5 =
                // 576.
                Intent resultIntent = new Intent();
                // return points
                resultIntent.putExtra("score", lastFps * scale * scale / 5f);
                setResult(RESULT_OK, resultIntent);
            } else {
                Toast.makeText(GPUBenchActivity.this, R.string.gpu_testing_error, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }
}
