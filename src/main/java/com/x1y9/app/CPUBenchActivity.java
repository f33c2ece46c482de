/*
 * Runs a CPU benchmark on a background task and plots this device's single-core and multi-core
 * scores as grouped bars beside fixed reference scores for other phones. Slot 0 of every per-model
 * array belongs to this device, and the other slots are constant. onCreate charts a saved
 * "single\nmulti" result when one exists and otherwise starts the task. The retest menu item
 * always starts the task. The task measures one core, calls reportProgress(50), then runs one copy
 * of the same measurement per processor at once and sums them, and finally saves and charts the
 * two numbers.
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
import com.probe.app.util.Strings;
import com.probe.app.util.Values;
import com.x1y9.app.comps.ThreadGate;
import com.x1y9.probe.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CPUBenchActivity extends Activity {
	
	private class CpuBenchTask extends BenchmarkTask {
		/**
		 * Counts how many batches of 50000 atan(tan) round trips finish within time milliseconds
		 * and scales the count to batches per second. Elapsed time is read again after the loop,
		 * because the last batch runs past the deadline. For example, 300 batches over 1.5e9 ns
		 * gives 300 * 1e9 / 1.5e9 = 200.
		 */
		private long measureSingleCore(int time) {
			long s = 0;
			double a = Math.toRadians(30);
			long ts = System.nanoTime();
			// Multiplying as long keeps time * 1,000,000 from overflowing int for long runs.
			while (System.nanoTime() - ts < ((long)time) * (1000 * 1000)) {
				for (int i = 0; i < 50000; i++) {
					a = Math.atan(Math.tan(a));
				}
				s++;
			}
			long ts1 = System.nanoTime() - ts;
			return s * (1000L * 1000L * 1000L) / ts1;
		}
		
		/**
		 * Starts one thread per available processor, each running measureSingleCore, and returns
		 * the sum of their per-second scores. With 8 processors scoring 250 each, the result is
		 * 2000.
		 */
		private float measureMultiCore(final int time) {
			// Threads add to this list at the same time, so it is wrapped as synchronized.
			final List<Long> scores = Collections.synchronizedList(new ArrayList<>());
			final ThreadGate g = new ThreadGate(false);
			final int coreNumber = Runtime.getRuntime().availableProcessors();
			for (int i = 0; i < coreNumber; i++) {
				(new Thread(() -> {
					scores.add(measureSingleCore(time));
					// The thread whose add brings the list to coreNumber entries opens the gate
					// and releases the waiting task. More than one thread may see the full size
					// and open it.
					if (scores.size() >= coreNumber) {
						g.open();
					}
				})).start();
			}
			try {
				// If the wait is interrupted, the sum below covers only the scores recorded so
				// far.
				g.await();
			} catch (InterruptedException e) {
				
			}
			long s = 0;
			for (Long s0 : scores) {
				s += s0;
			}
			return s;
		}

		@Override
		protected Void runWork(Void... p) {
			runTests(1500);
			return null;
		}

		/**
		 * Runs on the UI thread after the work finishes. Dismissing the dialog is wrapped because
		 * a failure there must not stop the result from showing.
		 */
		protected void showResult(Void r) {
			String err = null;
			try {
				progressDialog.dismiss();
			} catch (Throwable e) {}
			err = getMessage();
			// An empty message means success. The scores are stored rounded and newline-joined, so
			// 427.6 and 2005.2 are saved as "428\n2005", which onCreate later splits apart.
			if (err.length() == 0) {
				Main2Activity.saveBenchmarkValue("platform", "cpu", Math.round(singleCoreScores[0]) + "\n" + Math.round(multiCoreScores[0]));
				AppUtils.showBarChartGroups(chart,
						new Float[][]{ singleCoreScores, multiCoreScores },
						rankings, 1,
						new String[]{getString(R.string.cpu_single), getString(R.string.cpu_multi)});
			}
			else {
				AppUtils.showMessageDialog(CPUBenchActivity.this, err, singleCoreScores[0] == 0);
			}
		}

		protected void showProgress(Integer... v) {
			progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing) + "..." + v[0] + "%");
		}
		
		/**
		 * Collects garbage and discards a 100 ms run before the timed runs. The single-core result
		 * lands in slot 0 before progress is set to 50, and the multi-core result follows. warnup
		 * is the length of each timed run in milliseconds.
		 */
		public void runTests(int warnup) {
			System.gc();
			measureSingleCore(100);
			singleCoreScores[0] = (float)measureSingleCore(warnup);
			reportProgress(50);
			multiCoreScores[0] = measureMultiCore(warnup);
		}

		/**
		 * The raw AsyncTask-style callbacks below only cast and forward to the typed methods
		 * above.
		 */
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
			showProgress(new Integer[]{0});
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			showProgress((Integer[]) values);
		}
	}
	
	private BarChart chart;

	/**
	 * Index 0 is an empty placeholder for this device. The chart labels it with the "mine" string
	 * instead of a model name.
	 */
	private String[] modelNames = new String[]{"", "Honor V10", "Redmi Note 12", "Redmi 9A", "Redmi Note 11T Pro", "Honor V30 pro", "Mi 10", "Mi 11", "Redmi K60E", "Mi 13"};
	private Float[] singleCoreScores = new Float[] {0f, 238f, 320f, 151f, 427f, 448f, 420f, 392f, 477f, 467f};
	private Float[] multiCoreScores = new Float[] {0f, 1336f, 1429f, 814f, 2005f, 1956f, 1713f, 1776f, 2192f, 2389f};
	/**
	 * Maps a bar position to an index into modelNames. It is handed to showBarChartGroups and read
	 * by the axis formatter.
	 */
	private Integer[] rankings = new Integer[modelNames.length];
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init UI
		AppUtils.setupActivityRes(this, true, R.string.platform_cpu, R.layout.activity_chart);
		progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);
		chart = (BarChart)this.findViewById(R.id.chart_bar);
		AppUtils.configureChart(chart, modelNames.length, new ValueFormatter() {

			@Override
			public String getFormattedValue(float value) {
				// Axis values arrive as floats, so they are rounded to a bar position. Any
				// position or mapped index outside the arrays gets an empty label.
				int i = Math.round(value);
				if (i >= 0 && i < rankings.length) {
					i = rankings[i];
					if (i >= 0 && i < modelNames.length) {
						return i == 0 ? getString(R.string.mine) : modelNames[i];
					}
				}
				return "";
			}
			
		});
		
		// get our 2 scores
		String sc = MainApplication.getSavedValue("benchmark", "platform");
		// A missing "cpu" entry becomes "", and "".split("\n") yields one element. That fails the
		// length check below, so a fresh install runs the benchmark.
		sc = Strings.toStringOr(Values.toMap(sc).get("cpu"), "");
		String[] scs = sc.split("\n");
		if (scs == null || scs.length < 2) {
			(new CpuBenchTask()).execute(new Void[0]);
		} else {
			singleCoreScores[0] = Values.toFloatOrZero(scs[0]);
			multiCoreScores[0] = Values.toFloatOrZero(scs[1]);
			AppUtils.showBarChartGroups(chart, new Float[][]{ singleCoreScores, multiCoreScores }, rankings, 1,
					new String[] {getString(R.string.cpu_single), getString(R.string.cpu_multi)});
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
		boolean r = false;
		switch (item.getItemId()) {
		// Runs a new benchmark, which overwrites slot 0 and the saved value, and reports the item
		// as handled.
		case R.id.retest:
			r = true;
			(new CpuBenchTask()).execute(new Void[0]);
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}
		return r;
	}
}
