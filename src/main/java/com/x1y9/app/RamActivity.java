package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
     * Index 0 is this device's bandwidth in GB/s. The rest are reference values matched to
     * deviceNames by position.
     */
    private Float[] bandwidths = new Float[] {
            0.0f, 16.0f, 17.5f, 19.0f, 28.0f, 34.0f, 36.0f, 38.0f, 38.0f, 39.0f, 46.0f
    };

    /**
     * Same length as deviceNames. The label formatter reads each entry as an index into
     * deviceNames.
     */
    private Integer[] labelIndex = new Integer[deviceNames.length];

    // 加载进度条
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        AppUtils.setupActivityRes(this, true, R.string.memory, R.layout.activity_chart);
        progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);

        chart = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(chart, deviceNames.length, new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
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
        String str = MainApplication.getSavedValue("benchmark", "memory");
        float f = Values.toFloatOrZero(str);
        // A saved value of 0.1 or less, including an unparseable one read as 0, counts as missing
        // and starts a new test.
        if (f > 0.1D) {
            bandwidths[0] = Float.valueOf(f);
            AppUtils.showBarChart(chart, bandwidths, labelIndex, getString(R.string.memory_bandwidth) + "(GB/s)");
        } else {
            new MemoryTask().execute(new Void[0]);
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
        switch (paramMenuItem.getItemId()) {
            case R.id.retest:
                // Each retest creates a new task, and with it a new pair of buffers.
                new MemoryTask().execute(new Void[0]);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    private class MemoryTask extends BenchmarkTask
    {
        /**
         * Source and destination are each 12,582,912 bytes (12 MiB). They are allocated when the
         * task is constructed on the UI thread.
         */
        private byte[] buffer = new byte[12582912];
        public byte[] copy = new byte[this.buffer.length];

        private MemoryTask() { }

        @Override
        public float sample(int paramInt) {
            long i = 0L;
            while (i < 85) {
                System.arraycopy(buffer, 0, copy, 0, buffer.length);
                ++i;
            }
            return 2.0F;
        }

        @Override
        protected Void runWork(Void... arg1) {
            // The figure from runTimed becomes this device's bandwidth.
            bandwidths[0] = AppUtils.runTimed(1, this);
            return null;
        }

        protected void showResult(Void param) {
            boolean flag = false;
            try {
                progressDialog.dismiss();
            }
            catch (Throwable localThrowable) {   }
            // An empty message means the run succeeded.
            if(getMessage().length() == 0)
            {
                MainApplication.saveValue("benchmark", "memory", bandwidths[0]);

                // Rounded for display. Example: 34.6 becomes "35GB/s".
                MainApplication.saveValue("score", "memory", Math.round(bandwidths[0]) + "GB/s");

                AppUtils.showBarChart(chart, bandwidths, labelIndex,
                        getString(R.string.memory_bandwidth) + "(GB/s)");
            }
            else
            {
                Context localContext = RamActivity.this;
                String msg = getMessage();
                // flag is true only when no bandwidth has been measured.
                if(bandwidths[0].floatValue() == 0) {
                    flag = true;
                }
                AppUtils.showMessageDialog(localContext, msg, flag);
            }
        }

        protected void updateProgress(Integer[] paramArrayOfInteger) {
            Object[] arrayOfObject = new Object[1];
            arrayOfObject[0] = paramArrayOfInteger[0];
            progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + arrayOfObject[0] + "%");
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
