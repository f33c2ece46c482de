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

import java.io.File;
import java.io.FileOutputStream;

/**
 * Charts this device's storage write speed in MB/s against fixed reference devices.
 */
public final class StorageActivity extends Activity {
    private BarChart chartView;
    private ProgressDialog progressDialog;
    /**
     * deviceNames and scores are parallel by index. Slot 0 is this device, filled from the saved or
     * measured result.
     */
    private String[] deviceNames = {"", "Honor 9", "Honor V10", "Redmi 10X", "Mi 9", "Redmi Note9 Pro", "Mate 40 Pro", "Meizu 17", "iQOO Neo3", "Mi 11"};
    private Float[] scores = {0.0f, 65.0f, 115.0f, 140.0f, 250.0f, 357.0f, 500.0f, 525.0f, 526.0f, 588.0f};
    /**
     * Entries start null and must be set before the axis formatter reads them.
     */
    private Integer[] scoreIndexes = new Integer[this.deviceNames.length];

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setupActivityRes(this, true, R.string.storage, R.layout.activity_chart);
        this.progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);
        this.chartView = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(this.chartView, this.deviceNames.length, new ValueFormatter() {
            public String getFormattedValue(float value) {
                // The axis value is rounded to a bar position. Out-of-range positions or indexes
                // give an empty label, and index 0 shows the "mine" string.
                int round = Math.round(value);
                if (round >= 0 && round < scoreIndexes.length) {
                    int index = scoreIndexes[round];
                    if (index >= 0 && index < deviceNames.length) {
                        return index == 0 ? getString(R.string.mine) : deviceNames[index];
                    }
                }
                return "";
            }
        });
        float saved = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "storage"));
        // A saved score above 0.01 is shown without testing again. Retest in the menu forces a new
        // run.
        if (saved > 0.01d) {
            this.scores[0] = saved;
            AppUtils.showBarChart(this.chartView, this.scores, this.scoreIndexes, getString(R.string.storage_perfomance) + "(MB/s)");
            return;
        }
        new StorageTask().execute(new Void[0]);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chart, menu);
        return true;
    }

    public boolean onNavigateUp() {
        finish();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.retest:
                new StorageTask().execute(new Void[0]);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private class StorageTask extends BenchmarkTask<Void, Integer, Void> {
        private StorageTask() {
        }

        // Writes 10 MB to a temporary file and syncs it; returns the amount written in MB
        public float sample(int index) {
            try {
                // A 1,048,576-byte buffer written 10 times gives 10 MB per sample.
                byte[] buffer = new byte[1048576];
                File file = new File(MainApplication.getAppContext().getFilesDir(), "test" + index + ".ben");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    for (long j = 0; j < 10; j++) {
                        fileOutputStream.write(buffer, 0, buffer.length);
                    }
                    // Flushes the data (not metadata) to the device, so the write is not left only
                    // in the page cache.
                    fileOutputStream.getChannel().force(false);
                }
                file.delete();
            } catch (Exception e) {
                setError(e);
            }
            // Returns 10 even when writing failed. The failure is reported through setError and
            // read back via getMessage.
            return 10;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Slot 0 takes the result of measureMedian with 50 and this task's sample. A failed run
            // leaves it as it was, so onPostExecute sees the earlier score.
            float median = AppUtils.measureMedian(50, this);
            if (getMessage().length() == 0) {
                scores[0] = median;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            StorageActivity.this.progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + progress[0] + "%");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            boolean finishAfter = false;
            try {
                StorageActivity.this.progressDialog.dismiss();
            } catch (Throwable t) {
            }
            // An empty message means success: the raw score and a rounded "MB/s" text are saved,
            // then drawn.
            if (getMessage().length() == 0) {
                MainApplication.saveValue("benchmark", "storage", scores[0]);
                MainApplication.saveValue("score", "storage", Math.round(scores[0]) + "MB/s");
                AppUtils.showBarChart(chartView, scores, scoreIndexes, getString(R.string.storage_perfomance) + "(MB/s)");
                return;
            }
            // When no earlier score exists, the error dialog also closes the activity.
            if (scores[0] == 0.0f) {
                finishAfter = true;
            }
            AppUtils.showMessageDialog(StorageActivity.this, getMessage(), finishAfter);
        }

        @Override
        protected void onPreExecute() {
            // The dialog starts at 0% before it is shown.
            onProgressUpdate(0);
            StorageActivity.this.progressDialog.show();
        }
    }
}
