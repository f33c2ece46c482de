/*
 * Benchmarks the device's CPU and GPU and charts the results beside fixed reference scores for
 * other phones. The user's own values sit in slot 0 of each score array. When no three-value saved
 * result exists, or on retest, it launches GPUBenchActivity with request code 1, and
 * onActivityResult takes the returned score and then starts CpuTask on a background thread.
 * CpuTask measures single-core and multi-core speed, and on success saves all three numbers and a
 * combined score, then draws three bar groups. The anonymous ValueFormatter and the chart share
 * labelIndex to turn bar positions into device names.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.probe.app.util.AppUtils;
import com.probe.app.util.BenchmarkTask;
import com.probe.app.util.Strings;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 这个类主要是显示一些图表,并获取测试的结果
public final class PlatformActivity extends Activity {

    // 主要用来显示一些图表类信息
    private BarChart chart;

    // 手机名字
    private String[] deviceNames = new String[] {
            "", "Honor V10", "Mi 6", "Redmi 10X", "OnePlus6", "Redmi K30 5G", "Honor V30 pro", "Mi 9", "Mi 10 Ultra", "Mi 11"
    };

    /**
     * Reference single-core scores aligned by index with deviceNames; slot 0 is the user's and
     * stays 0 until loaded or measured, which onActivityResult and showResult treat as the
     * never-measured state.
     */
    private Float[] singleScores = new Float[] {
        0.0f, 150.0f, 165.0f, 210.0f, 195.0f, 200.0f, 280.0f, 260.0f, 280.0f, 280.0f
    };

    /**
     * Multi-core reference scores in the same index layout, with slot 0 set from measureScore.
     */
    private Float[] multiScores = new Float[] {
        0.0f, 950.0f, 1000.0f, 1139.0f, 1000.0f, 800.0f, 1200.0f, 1100.0f, 1200.0f, 1300.0f
    };

    /**
     * GPU reference scores in the same layout; slot 0 comes from the GPUBenchActivity result or
     * the saved string.
     */
    private Float[] gpuScores = new Float[] {
        0.0f, 630.0f, 650.0f, 600.0f, 970.0f, 1800.0f, 1300.0f, 2100.0f, 2200.0f, 2500.0f
    };

    /**
     * Same length as deviceNames and handed to AppUtils.showBarChartGroups; the formatter reads
     * labelIndex[i] as the deviceNames index for bar position i.
     */
    private Integer[] labelIndex = new Integer[deviceNames.length];

    // 加载进度条
    private ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the request-code-1 GPU run continues to the CPU test, so
        // the GPU score is always gathered first; a missing "score" extra gives 0.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) {
            gpuScores[0] = data.getFloatExtra("score", 0.0f);
            new CpuTask().execute(new Void[0]);
        } else if (singleScores[0] == 0.0f) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, R.string.platform, R.layout.activity_chart);
        progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);

        chart = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(chart, deviceNames.length, new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Chart x values are floats, so rounding maps e.g. 2.9999 to bar 3 before the
                // bounds checks; any out-of-range position or index yields an empty label, and
                // index 0 shows the "mine" string.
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

        // 获取已保存的CPU和GPU成绩,没有则调用GPUBenchActivity测试GPU
        String str = MainApplication.getSavedValue("benchmark", "platform");
        // The saved value must yield exactly three items, in the order showResult saves them
        // (single, multi, GPU); any other shape, including nothing saved, starts a fresh
        // GPU-then-CPU test.
        List list = Strings.asList(str);
        if ((list != null) && (list.size() == 3)) {

            singleScores[0] = Values.toFloatOrZero(list.get(0));
            multiScores[0] = Values.toFloatOrZero(list.get(1));
            gpuScores[0] = Values.toFloatOrZero(list.get(2));

            String[] labels = new String[3];
            labels[0] = getString(R.string.cpu_single);
            labels[1] = getString(R.string.cpu_multi);
            labels[2] = getString(R.string.gpu);
            // Each group is a whole score array, so the user's slot-0 value appears in every group
            // beside the references.
            Float[][] groups = new Float[3][];
            groups[0] = singleScores;
            groups[1] = multiScores;
            groups[2] = gpuScores;

            // 显示图表信息
            AppUtils.showBarChartGroups(chart, groups, labelIndex, 2, labels);
        } else {
            // No usable saved result: the GPU benchmark runs first and the CPU test follows from
            // onActivityResult.
            startActivityForResult(new Intent(this, GPUBenchActivity.class), 1);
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
        switch(item.getItemId()) {
            case R.id.retest:
                // Retest reruns the whole sequence from the GPU step, replacing slot 0 of all
                // three arrays.
                startActivityForResult(new Intent(this, GPUBenchActivity.class), 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * BenchmarkTask subclass driven like an AsyncTask: onPreExecute shows the dialog,
     * doInBackground runs runBenchmarks(100) off the UI thread, and onPostExecute saves and charts
     * or shows the error.
     */
    private class CpuTask extends BenchmarkTask {
        private CpuTask() {
        }

        // CPU 负载: 整数与浮点运算循环
        private double runLoad(long passes) {
            // Each outer pass does 1,000,000 integer steps and 500,000 floating-point steps, so
            // cost grows linearly with passes. The long sums wrap silently on overflow. The
            // near-1 factors keep realA and realB finite.
            long intA = 17L;
            long intB = 13L;
            long intSum = 0L;
            double realA = Math.PI;
            double realB = Math.E;
            double realSum = 0.0D;
            for (int pass = 0; pass < passes; ++pass) {
                for (long step = 0L; step < 1000000L; ++step) {
                    intSum = intSum + (7L + intA * intB);
                    intA += step;
                    intB -= pass;
                }
                for (long step = 0L; step < 500000L; ++step) {
                    realSum += realA * realB;
                    realA *= 1.0000000000001D;
                    realB /= 1.0000000000001D;
                }
            }
            // The combined sum is returned, but callers discard it and use only the elapsed time.
            return intSum + realSum;
        }

        // 每个核心一个线程运行负载,按耗时的中位数计算多核得分
        private float measureScore(final int passes) {
            // Synchronized because every worker thread appends its duration concurrently while the
            // polling loop below reads the size.
            final List<Long> durations = Collections.synchronizedList(new ArrayList<Long>());
            // One thread per reported core, so the multi-core score grows with the core count.
            int threads = Runtime.getRuntime().availableProcessors();
            for(int j = 0; j < threads; j++) {
                new Thread(new Runnable() {
                    public void run() {
                        long start = System.nanoTime();
                        runLoad(passes);
                        long end = System.nanoTime();
                        durations.add(end - start);
                    }
                }).start();
            }

            // Polls every 100 ms until all the threads' durations are in. Interrupts are ignored
            // and the wait goes on.
            while (durations.size() < threads) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            }
            Collections.sort(durations);
            // Median of the sorted durations: for 8 threads indices 4 and 3 are averaged, for 7
            // both indices are 3.
            long upper = durations.get(threads / 2);
            long lower = durations.get((threads - 1) / 2);
            // passes times threads times 1e9 over the median in nanoseconds, with both sides
            // doubled since lower+upper is twice the median; e.g. 100 passes, 8 threads and a 2 s
            // median give 100·8·2e9 / 4e9 = 400.
            return passes * threads * 2000000000L / (lower + upper);
        }

        @Override
        protected Void runWork(Void... params) {
            runBenchmarks(100);
            return null;
        }

        protected void showResult(Void result) {
            // closeScreen stays true only when no single-core score exists.
            boolean closeScreen = true;
            try {
                progressDialog.dismiss();
            }
            catch (Throwable ignored) {   }

            String err = getMessage();
            // An empty message is the success case: the three slot-0 scores are persisted and
            // charted.
            if(err.length() == 0)
            {
                MainApplication.saveValue("benchmark", "platform",
                        new Float[] {
                                singleScores[0], multiScores[0], gpuScores[0]
                        });

                // The combined score counts single-core twice, e.g. 200, 1000 and 1500 give
                // 200·2+1000+1500 = 2900, cast to a whole number.
                MainApplication.saveValue("score", "platform",
                        String.valueOf((long) (singleScores[0] * 2F + multiScores[0] + gpuScores[0])));

                String[] labels = new String[3];
                labels[0] = getString(R.string.cpu_single);
                labels[1] = getString(R.string.cpu_multi);
                labels[2] = getString(R.string.gpu);

                Float[][] groups = new Float[3][];

                groups[0] = singleScores;
                groups[1] = multiScores;
                groups[2] = gpuScores;

                AppUtils.showBarChartGroups(chart, groups, labelIndex, 2, labels);
                return;
            }
            else {
                if (singleScores[0] != 0) {
                    closeScreen = false;
                }

                AppUtils.showMessageDialog(PlatformActivity.this, err, closeScreen);
                return;
            }
        }

        protected void updateProgress(Integer[] progress) {
            progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + progress[0] + "%");
        }

        public void runBenchmarks(int passes) {
            // A GC request and an untimed runLoad come before the timed pass, so collection and
            // warm-up weigh less on the measurement.
            System.gc();
            runLoad(passes);
            long start = System.nanoTime();
            runLoad(passes);
            long end = System.nanoTime();
            // Passes per second: 100 passes in 0.5 s (5e8 ns) give 100·1e9/5e8 = 200.
            singleScores[0] = passes * 1000000000.0f / (end - start);

            // The single-core stage counts as half of the progress.
            reportProgress(50);
            // The first multi-core run is a warm-up whose result is discarded; only the second is
            // kept.
            measureScore(passes);
            multiScores[0] = measureScore(passes);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new Void[0]) supplies the array cast here.
            return runWork((Void[]) params);
        }

        @Override
        protected  void onPostExecute(Object result) {
            showResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            updateProgress(new Integer[] { 0 });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }
}
