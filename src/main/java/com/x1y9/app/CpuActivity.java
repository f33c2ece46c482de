/*
 * Runs a CPU benchmark and shows the device's score in a horizontal bar chart next to fixed
 * reference platforms. A stored positive score is drawn at once; otherwise, or when retest is
 * chosen, a background task times a fixed arithmetic workload. It times the workload first on one
 * thread and then on one thread per core, then adds the two rates. On success the task stores the
 * score in slot 0 of the shared platformFreqs array, saves it and redraws the chart; on an error
 * it shows the message instead.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.probe.app.util.AppUtils;
import com.probe.app.util.BenchmarkTask;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CpuActivity extends Activity {

	/**
	 * Index 0 is this device; the other slots are reference platforms, paired by index with
	 * platformFreqs.
	 */
	private String[] platformNames = { "", "MT6735", "Kirin970", "Kirin990" };
	private Long[] platformFreqs = { 0L, 85L, 900L, 1200L };
	private Integer[] scores = new Integer[platformNames.length];
	private HorizontalBarChart chart;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.platform, R.layout.activity_chart);
		progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);
		chart = (HorizontalBarChart) findViewById(R.id.chart_bar);
		AppUtils.configureChart(chart, platformNames.length, new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {

				// The axis value is rounded to an index into scores, and that entry picks a
				// platform name; platform 0 gets the localized "mine" label.
				int index = Math.round(value);
				if (index >= 0 && index < scores.length) {
					int platformIndex = scores[index];
					if (platformIndex >= 0 && platformIndex < platformNames.length) {
						return (platformIndex == 0) ? getString(R.string.mine) : platformNames[platformIndex];
					}
				}
				return "";
			}
		});

		// A missing saved value reads as zero, so the benchmark runs on first launch; any positive
		// stored score skips it.
		Long myFreq = (long) Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "platform"));
		if (myFreq != null && myFreq > 0) {
			platformFreqs[0] = myFreq;
			AppUtils.showBarChart(chart, platformFreqs, scores, getString(R.string.cpu_performance));
		} else {
			new CpuTask().execute(new Void[0]);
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

		boolean ret;
		switch (item.getItemId()) {
			case R.id.retest: {
				// Retest runs even when a score is stored, and a successful run overwrites the
				// saved value.
				new CpuTask().execute(new Void[0]);
				ret = true;
				break;
			}
			default: {
				ret = super.onOptionsItemSelected(item);
				break;
			}
		}
		return ret;
	}

	private class CpuTask extends BenchmarkTask {

		/**
		 * Each iteration does 1,000,000 integer steps and 500,000 floating-point steps; the
		 * combined result is returned so the work yields a value.
		 */
		private double burnCpu(long interations) {

			long a = 123456789;
			long b = 987654321;
			long result = 7;
			double c = Math.PI;
			double d = Math.E;
			double result1 = 7;

			for (int t = 0; t < interations; t++) {
				for (long x = 0; x < 1000000; x++) {
					result += a * b + 7;
					a += x;
					b -= t;
				}
				for (long x = 0; x < 500000; x++) {
					result1 += c * d;
					c *= x;
					d /= t;
				}
			}
			return result + result1;
		}

		public long measure(final int iterations) {

			long nanoSecondsForSingleThread = 0;
			{
				// gc
				System.gc();

				// measure single thread time (loops/second)
				long start = System.nanoTime();
				burnCpu(iterations);
				long end = System.nanoTime();
				// Iterations per second, e.g. 100 iterations in 5,000,000,000 ns gives 100 * 1e9 /
				// 5e9 = 20.
				nanoSecondsForSingleThread = iterations * 1000000000L / (end - start);
			}

			burnCpu(30);

			long loopsForAllCores = 0;
			// Synchronized because every worker thread appends its elapsed time concurrently.
			final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
			{
				// burn cpu
				int coreCount = Runtime.getRuntime().availableProcessors();
				for (int i = 0; i < coreCount; i++) {
					new Thread(new Runnable() {

						@Override
						public void run() {

							long start = System.nanoTime();
							burnCpu(iterations);
							long end = System.nanoTime();
							times.add(end - start);
						}
					}).start();
				}

				// wait.
				while (times.size() < coreCount) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						//ignore
					}
				}

				// calc
				Collections.sort(times);
				// Averages the two middle sorted times, which are the same element when the count
				// is odd, then halves the rate. E.g. 4 cores, 100 iterations, both middle times
				// 2e9 ns: 100 * 4 * 2e9 / 4e9 / 2 = 100.
				loopsForAllCores = iterations * coreCount * 2000000000L / (times.get(coreCount / 2) + times.get((coreCount - 1) / 2)) / 2;
			}
			return nanoSecondsForSingleThread + loopsForAllCores;
		}

		@Override
		protected Void runWork(Void... params) {

			// Runs off the UI thread; showResult later reads this slot.
			platformFreqs[0] = measure(100);
			return null;
		}

		protected void showResult(Void t) {

			try {
				progressDialog.dismiss();
			} catch (Throwable ex) {
				// ignore
			}
			// An empty message means runWork finished without error.
			if (getMessage().length() == 0) {
				MainApplication.saveValue("benchmark", "platform", platformFreqs[0].longValue());
				AppUtils.showBarChart(chart, platformFreqs, scores, getString(R.string.cpu_performance));
			} else {
				AppUtils.showMessageDialog(CpuActivity.this, getMessage(), false);
			}
		}

		protected void updateProgress(Integer... progress) {

			progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + progress[0] + "%");
		}

		@Override
		protected Object doInBackground(Object[] params) {

			return runWork((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			showResult((Void) result);
		}

		@Override
		protected void onPreExecute() {

			updateProgress(new Integer[] { 0 });
			// One warm-up pass runs on the UI thread before the dialog is shown.
			burnCpu(1);
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {

			updateProgress((Integer[]) values);
		}

	}

}
