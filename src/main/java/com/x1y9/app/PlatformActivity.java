package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
     * Index 0 of each score array holds this device's result. Indexes 1 onwards are fixed
     * reference figures matched to deviceNames by position, so all arrays must stay as long as
     * deviceNames.
     */
    private Float[] singleScores = new Float[] {
        0.0f, 150.0f, 165.0f, 210.0f, 195.0f, 200.0f, 280.0f, 260.0f, 280.0f, 280.0f
    };

    private Float[] multiScores = new Float[] {
        0.0f, 950.0f, 1000.0f, 1139.0f, 1000.0f, 800.0f, 1200.0f, 1100.0f, 1200.0f, 1300.0f
    };

    private Float[] gpuScores = new Float[] {
        0.0f, 630.0f, 650.0f, 600.0f, 970.0f, 1800.0f, 1300.0f, 2100.0f, 2200.0f, 2500.0f
    };

    /**
     * Same length as deviceNames. The label formatter reads each entry as an index into
     * deviceNames.
     */
    private Integer[] labelIndex = new Integer[deviceNames.length];

    // 加载进度条
    private ProgressDialog progressDialog;

    @Override
    public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
        // Request code 1 is the GPU test. Only a successful result stores the GPU score and starts
        // the CPU tests. A failed or cancelled run closes the screen only when no CPU score exists
        // yet; otherwise the previous chart stays.
        if ((paramInt2 == Activity.RESULT_OK) && (paramInt1 == 1)) {
            // A missing "score" extra gives 0.
            gpuScores[0] = paramIntent.getFloatExtra("score", 0.0f);
            new CpuTask().execute(new Void[0]);
        } else if (singleScores[0] == 0.0f) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        AppUtils.setupActivityRes(this, true, R.string.platform, R.layout.activity_chart);
        progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);

        chart = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(chart, deviceNames.length, new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Rounds the axis value to a bar slot. A slot outside labelIndex, or an entry
                // outside deviceNames, gets an empty label. Entry 0 is this device and shows the
                // "mine" string.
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
        // The saved value must give exactly three items, in the order single, multi, GPU. Any
        // other shape runs a fresh test. Items that don't parse become 0.
        List list = Strings.asList(str);
        if ((list != null) && (list.size() == 3)) {

            singleScores[0] = Values.toFloatOrZero(list.get(0));
            multiScores[0] = Values.toFloatOrZero(list.get(1));
            gpuScores[0] = Values.toFloatOrZero(list.get(2));

            String[] arrayOfString = new String[3];
            arrayOfString[0] = getString(R.string.cpu_single);
            arrayOfString[1] = getString(R.string.cpu_multi);
            arrayOfString[2] = getString(R.string.gpu);
            Float[][] arrayOfFloatArray = new Float[3][];
            arrayOfFloatArray[0] = singleScores;
            arrayOfFloatArray[1] = multiScores;
            arrayOfFloatArray[2] = gpuScores;

            // 显示图表信息
            AppUtils.showBarChartGroups(chart, arrayOfFloatArray, labelIndex, 2, arrayOfString);
        } else {
            // The GPU test runs first; the CPU tests follow from onActivityResult.
            startActivityForResult(new Intent(this, GPUBenchActivity.class), 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu paramMenu) {
        getMenuInflater().inflate(R.menu.chart, paramMenu);
        return true;
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        switch(paramMenuItem.getItemId()) {
            case R.id.retest:
                startActivityForResult(new Intent(this, GPUBenchActivity.class), 1);
                return true;
            default:
                return super.onOptionsItemSelected(paramMenuItem);
        }
    }

    private class CpuTask extends BenchmarkTask {
        private CpuTask() {
        }

        // CPU 负载: 整数与浮点运算循环
        private double runLoad(long paramLong) {
            // Each outer pass does 1,000,000 integer steps and 500,000 floating-point steps, so
            // cost grows linearly with paramLong. The long sums wrap silently on overflow. The
            // near-1 factors keep d1 and d2 finite.
            long l1 = 17L;
            long l2 = 13L;
            long l3 = 0L;
            double d1 = 3.141592653589793D;
            double d2 = 2.718281828459045D;
            double d3 = 0.0D;
            for (int i = 0; i < paramLong; ++i) {
                for (long l4 = 0L; l4 < 1000000L; ++l4) {
                    l3 = l3 + (7L + l1 * l2);
                    l1 += l4;
                    l2 -= i;
                }
                for (long l5 = 0L; l5 < 500000L; ++l5) {
                    d3 += d1 * d2;
                    d1 *= 1.0000000000001D;
                    d2 /= 1.0000000000001D;
                }
            }
            return l3 + d3;
        }

        // 每个核心一个线程运行负载,按耗时的中位数计算多核得分
        private float measureScore(final int paramInt) {
            // Synchronized because every worker thread appends its own duration.
            final List localArrayList = Collections.synchronizedList(new ArrayList());
            // One thread per reported processor, each running the full load.
            int i = Runtime.getRuntime().availableProcessors();
            for(int j = 0; j < i; j++) {
                new Thread(new Runnable() {
                    public void run() {
                        long l1 = System.nanoTime();
                        CpuTask.this.runLoad(paramInt);
                        long l2 = System.nanoTime();
                        localArrayList.add(Long.valueOf(l2 - l1));
                    }
                }).start();
            }

            // Polls every 100 ms until all i durations are in. Interrupts are ignored and the wait
            // goes on.
            while (localArrayList.size() < i) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException localInterruptedException) {
                }
            }
            Collections.sort(localArrayList);
            // Median of the durations. With 8 threads this uses indexes 4 and 3; with 7, index 3
            // twice.
            long l1 = ((Long)localArrayList.get(i / 2)).longValue();
            long l2 = ((Long)localArrayList.get((i-1) / 2)).longValue();
            // passes × threads × 2e9 divided by the sum of the two middle times in ns. Example:
            // 100 passes, 8 threads, both medians 2e9 ns gives 100 × 8 × 2e9 / 4e9 = 400. Long
            // division truncates before conversion to float.
            return paramInt * i * 2000000000L / (l2 + l1);
        }

        @Override
        protected Void runWork(Void... arg1) {
            // 100 outer passes per load run.
            runBenchmarks(100);
            return null;
        }

        protected void showResult(Void param) {
            // flag stays true only when no single-core score exists.
            boolean flag = true;
            try {
                // Errors from dismissing are ignored so the result is still handled.
                progressDialog.dismiss();
            }
            catch (Throwable localThrowable) {   }

            // An empty message means the run succeeded.
            String err = getMessage();
            if(err.length() == 0)
            {
                // Saved order must match what onCreate reads back: single, multi, GPU.
                MainApplication.saveValue("benchmark", "platform",
                        new Float[] {
                                singleScores[0], multiScores[0], gpuScores[0]
                        });

                // Single-core counts twice. Example: 250 × 2 + 1100 + 2000 = 3600.
                MainApplication.saveValue("score", "platform",
                        String.valueOf((long) (singleScores[0] * 2F + multiScores[0] + gpuScores[0])));

                String[] arrayOfString = new String[3];
                arrayOfString[0] = getString(R.string.cpu_single);
                arrayOfString[1] = getString(R.string.cpu_multi);
                arrayOfString[2] = getString(R.string.gpu);

                Float[][] arrayOfFloatArray = new Float[3][];

                arrayOfFloatArray[0] = singleScores;
                arrayOfFloatArray[1] = multiScores;
                arrayOfFloatArray[2] = gpuScores;

                AppUtils.showBarChartGroups(chart, arrayOfFloatArray, labelIndex, 2, arrayOfString);
                return;
            }
            else {
                Context localContext = PlatformActivity.this;
                String msg = getMessage();
                if(singleScores[0].floatValue() == 0) {
                }
                else
                    flag = false;

                AppUtils.showMessageDialog(localContext, msg, flag);
                return;
            }
        }

        protected void updateProgress(Integer[] paramArrayOfInteger) {
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = paramArrayOfInteger[0];
            progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + arrayOfObject[0] + "%");
        }

        public void runBenchmarks(int paramInt) {
            // The first runLoad is untimed; only the second is measured.
            System.gc();
            runLoad(paramInt);
            long l1 = System.nanoTime();
            runLoad(paramInt);
            long l2 = System.nanoTime();
            // Passes per second. Example: 100 passes in 5e8 ns gives 100 × 1e9 / 5e8 = 200.
            singleScores[0] = (float)paramInt * 1000000000.0f / (l2 - l1);

            // Half the progress is reached once the single-core score is set.
            reportProgress(Integer.valueOf(50));
            measureScore(paramInt);
            // The first multi-core result is discarded; only this second one is stored.
            multiScores[0] = measureScore(paramInt);
        }

        @Override
        protected Object doInBackground(Object[] obj) {
            return runWork((Void[]) obj);
        }

        @Override
        protected  void onPostExecute(Object po) {
            showResult((Void) po);
        }

        @Override
        protected void onPreExecute() {
            updateProgress(new Integer[] { 0 });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Object[] paramVarArgs) {
            updateProgress((Integer[]) paramVarArgs);
        }
    }
}
