/*
 * Measures memory-copy bandwidth and charts it in GB/s against fixed figures for other phones,
 * with the user's value in slot 0 of bandwidths. On open it shows a saved value above 0.1 and
 * otherwise starts MemoryTask; the menu's retest starts a new task each time. MemoryTask gets its
 * figure from AppUtils.runTimed with the task itself as the sampled object. showResult then saves
 * the raw value and a rounded label before charting, or shows the error message.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.probe.app.util.AppUtils;
import com.probe.app.util.BenchmarkTask;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

// 这个类主要用来显示ram测试的结果
public final class RamActivity extends Activity {

    // 主要用来显示一些图表类信息
    private BarChart chart;

    // 手机名字
    private String[] deviceNames = new String[] {
            "", "Honor 9", "Redmi K30 5G", "OnePlus6", "Galaxy S20+", "Mi 9", "Mi10 Ultra", "Mate 30", "Honor V30 pro", "Meizu 17", "Mi 11"
    };

    /**
     * Reference bandwidths aligned by index with deviceNames; slot 0 is the user's and stays 0
     * until loaded or measured.
     */
    private Float[] bandwidths = new Float[] {
            0.0f, 16.0f, 17.5f, 19.0f, 28.0f, 34.0f, 36.0f, 38.0f, 38.0f, 39.0f, 46.0f
    };

    /**
     * Same length as deviceNames; AppUtils.showBarChart receives it with the values, and the
     * formatter reads labelIndex[i] as the deviceNames index for bar i.
     */
    private Integer[] labelIndex = new Integer[deviceNames.length];

    // 加载进度条
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, R.string.memory, R.layout.activity_chart);
        progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);

        chart = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(chart, deviceNames.length, new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Rounding the float axis value picks the bar; out-of-range positions or indices
                // give an empty label, and index 0 shows the "mine" string.
                int i = Math.round(v);
                int j;
                if ((i >= 0) && (i < labelIndex.length)) {
                    j = labelIndex[i];
                    if ((j >= 0) && (j < deviceNames.length)) {
                        if (j == 0) {
                            return getString(R.string.mine);
                        } else {
                            return deviceNames[j];
                        }
                    }
                }

                return "";
            }
        });

        // 获取已保存的内存带宽,有则显示,没有则开始测试
        float saved = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "memory"));
        // A missing or zero saved value fails this check and the test runs; e.g. a saved 36.4 is
        // shown directly, while a saved 0.05 starts a new test.
        if (saved > 0.1D) {
            bandwidths[0] = saved;
            AppUtils.showBarChart(chart, bandwidths, labelIndex, getString(R.string.memory_bandwidth) + "(GB/s)");
        } else {
            new MemoryTask().execute(new Void[0]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart, menu);
        return true;
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.retest:
                // Each retest builds a new MemoryTask, which allocates its own pair of 12 MiB
                // arrays.
                new MemoryTask().execute(new Void[0]);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MemoryTask extends BenchmarkTask
    {
        /**
         * 12582912 bytes is 12 MiB; buffer and copy are allocated when the task is constructed, on
         * the caller's thread.
         */
        private byte[] buffer = new byte[12582912];
        public byte[] copy = new byte[this.buffer.length];

        private MemoryTask() { }

        /**
         * Copies the whole buffer 85 times per call, 85 × 12 MiB = 1020 MiB, and returns the
         * constant 2.0; the stored bandwidth is whatever AppUtils.runTimed returns for this task
         * with count 1.
         */
        @Override
        public float sample(int index) {
            long copies = 0L;
            while (copies < 85) {
                System.arraycopy(buffer, 0, copy, 0, buffer.length);
                ++copies;
            }
            return 2.0F;
        }

        @Override
        protected Void runWork(Void... params) {
            // Runs on the background thread and writes straight into slot 0, where showResult
            // reads it to save and chart.
            bandwidths[0] = AppUtils.runTimed(1, this);
            return null;
        }

        protected void showResult(Void result) {
            boolean closeScreen = false;
            try {
                progressDialog.dismiss();
            }
            catch (Throwable ignored) {   }
            if(getMessage().length() == 0)
            {
                // The raw float is kept for redisplay in onCreate; the score entry is rounded
                // text, e.g. 36.4 becomes "36GB/s".
                MainApplication.saveValue("benchmark", "memory", bandwidths[0]);

                MainApplication.saveValue("score", "memory", Math.round(bandwidths[0]) + "GB/s");

                AppUtils.showBarChart(chart, bandwidths, labelIndex,
                        getString(R.string.memory_bandwidth) + "(GB/s)");
            }
            else
            {
                // closeScreen is true only when no bandwidth has been measured.
                if(bandwidths[0] == 0) {
                    closeScreen = true;
                }
                AppUtils.showMessageDialog(RamActivity.this, getMessage(), closeScreen);
            }
        }

        protected void updateProgress(Integer[] progress) {
            progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + progress[0] + "%");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runWork((Void[]) params);
        }

        @Override
        protected  void onPostExecute(Object result) {
            showResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog starts at 0% before any work begins.
            updateProgress(new Integer[] { 0 });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }


}
