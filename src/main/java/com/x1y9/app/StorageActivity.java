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
     * sizeLabels and scores are parallel by index. Slot 0 is this device, filled from the saved or
     * measured result.
     */
    private String[] sizeLabels = {"", "Honor 9", "Honor V10", "Redmi 10X", "Mi 9", "Redmi Note9 Pro", "Mate 40 Pro", "Meizu 17", "iQOO Neo3", "Mi 11"};
    private Float[] scores = {Float.valueOf(0.0f), Float.valueOf(65.0f), Float.valueOf(115.0f), Float.valueOf(140.0f), Float.valueOf(250.0f), Float.valueOf(357.0f), Float.valueOf(500.0f), Float.valueOf(525.0f), Float.valueOf(526.0f), Float.valueOf(588.0f)};
    /**
     * Entries start null and must be set before the axis formatter reads them.
     */
    private Integer[] scoreIndexes = new Integer[this.sizeLabels.length];

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setupActivityRes(this, true, R.string.storage, R.layout.activity_chart);
        this.progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);
        this.chartView = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(this.chartView, this.sizeLabels.length, new ValueFormatter() {
            public String getFormattedValue(float value) {
                // The axis value is rounded to a bar position. Out-of-range positions or indexes
                // give an empty label, and index 0 shows the "mine" string.
                int round = Math.round(value);
                if (round >= 0 && round < scoreIndexes.length) {
                    int intValue = scoreIndexes[round].intValue();
                    if (intValue >= 0 && intValue < sizeLabels.length) {
                        return intValue == 0 ? getString(R.string.mine) : sizeLabels[intValue];
                    }
                }
                return "";
            }
        });
        float floatOrZero = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "storage"));
        // A saved score above 0.01 is shown without testing again. Retest in the menu forces a new
        // run.
        if (((double) floatOrZero) > 0.01d) {
            this.scores[0] = Float.valueOf(floatOrZero);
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
        public float sample(int size) {
            try {
                // A 1,048,576-byte buffer written 10 times gives 10 MB per sample.
                byte[] buffer = new byte[1048576];
                File file = new File(MainApplication.getAppContext().getFilesDir(), "test" + size + ".ben");
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    for (long j = 0; j < ((long) 10); j++) {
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
                StorageActivity.this.scores[0] = Float.valueOf(median);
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
                MainApplication.saveValue("benchmark", "storage", StorageActivity.this.scores[0]);
                MainApplication.saveValue("score", "storage", Math.round(StorageActivity.this.scores[0].floatValue()) + "MB/s");
                AppUtils.showBarChart(StorageActivity.this.chartView, StorageActivity.this.scores, StorageActivity.this.scoreIndexes, StorageActivity.this.getString(R.string.storage_perfomance) + "(MB/s)");
                return;
            }
            StorageActivity storageActivity = StorageActivity.this;
            String message = getMessage();
            // When no earlier score exists, the error dialog also closes the activity.
            if (StorageActivity.this.scores[0].floatValue() == 0.0f) {
                finishAfter = true;
            }
            AppUtils.showMessageDialog(storageActivity, message, finishAfter);
        }

        @Override
        protected void onPreExecute() {
            // The dialog starts at 0% before it is shown.
            onProgressUpdate(Integer.valueOf(0));
            StorageActivity.this.progressDialog.show();
        }
    }
}
