/*
 * Estimates battery life in hours by timing how fast the charge counter drops, then charts the
 * result beside fixed reference values. A saved earlier result is charted at once; otherwise a
 * dialog offers to start BatteryTestTask. The task runs a one-second sampling loop in the
 * background, from onPreExecute's baseline until the counter has moved by 10 thousand units or a
 * message is set. onPostExecute then extrapolates the full capacity and saves the hours under
 * "benchmark" and a formatted string under "score". The activity and task share batteryValues[0]
 * (0 means no result yet) and the paused flag, which lets onPause abort a running test.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.probe.app.util.AppUtils;
import com.probe.app.util.BenchmarkTask;
import com.probe.app.util.DeviceInfo;
import com.probe.app.util.Strings;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

import java.text.DecimalFormat;

public class BatteryActivity extends Activity {
	private ProgressDialog progressDialog;
	private BarChart chart;
	private BatteryManager batteryManager;
	/**
	 * Entry 0 is this device's own result and is labelled with R.string.mine by the axis
	 * formatter. The other entries pair a reference label with its hour value at the same index.
	 */
	private String[] batteryLabels = new String[] { "", "6", "8", "10", "12", "14", "16" };
	private Float[] batteryValues = new Float[] { 0f, 6f, 8f, 10f, 12f, 14f, 16f };
	/**
	 * Read by the axis formatter to map a bar position to an entry of batteryLabels. It is passed
	 * to showBarChart together with the values.
	 */
	private Integer[] labelIndexes = new Integer[batteryLabels.length];
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.battery_life, R.layout.activity_chart);
		progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);
		chart = (BarChart) findViewById(R.id.chart_bar);
		batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);

		AppUtils.configureChart(chart, batteryLabels.length, new ValueFormatter() {
			@Override
			public String getFormattedValue(float v) {
				// Rounds the axis value to a bar position and maps it through labelIndexes. Any
				// position or mapped index outside the arrays gets an empty label.
				int index = Math.round(v);
				if (index >= 0 && index < labelIndexes.length) {
					index = labelIndexes[index];
					if (index >= 0 && index < batteryLabels.length)
						return index == 0 ? getString(R.string.mine) : batteryLabels[index];
				}

				return "";
			}
		});

		// Values at or below 0.01 count as "no saved result", so the user is asked to run the
		// test.
		float hours = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "battery"));
		if (hours > 0.01) {
			batteryValues[0] = hours;
			AppUtils.showBarChart(chart, batteryValues, labelIndexes,
					getString(R.string.battery_life) + "(h)");
		} else {
			showStartDialog();
		}
	}

	private void showStartDialog() {
		new AlertDialog.Builder(this).setMessage(R.string.battery_life_tip)
				.setPositiveButton(R.string.start_test, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cleared before each run, because an earlier pause leaves it true and
						// would abort the new test on its first check.
						paused = false;
						new BatteryTestTask().execute();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog closes the screen only when there is no result to
						// show.
						if (batteryValues[0] == 0)
							finish();
					}
				}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chart, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.retest:
			showStartDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read by the worker loop each second, so leaving the screen ends the test with the paused
		// message.
		paused = true;
	}

	private class BatteryTestTask extends BenchmarkTask<Void, Integer, Void> {
		private int startCounter;
		private int elapsed;
		private int capacity;
		private long startTime;
		private ConnectivityManager connectivityManager;

		@Override
		protected Void runWork(Void... params) {
			try {
                int failCount = 0;
				while (elapsed < 10 && Strings.isBlank(getMessage())) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}

					int currCounter = batteryManager
							.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
					// Integer division happens before abs. For example, start 3000000 and current
					// 2994500 give -5500/1000 = -5, so elapsed is 5 and the progress is 50%.
					elapsed = Math.abs((currCounter - startCounter) / 1000);
					reportProgress(Math.abs(elapsed * 10));

                    // The post-increment makes the 62nd check with no full thousand-unit change
                    // set the timeout, which is about a minute of one-second sleeps.
                    if (elapsed == 0) {
                        if (failCount++ > 60)
                            setMessage(getString(R.string.battery_test_timeout));
                    }

					// A null receiver returns the sticky last battery broadcast without
					// subscribing. Any charger type means the battery is not discharging, which
					// ends the test.
					Intent intent = MainApplication.getAppContext().registerReceiver(null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					if (status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB || status == BatteryManager.BATTERY_PLUGGED_WIRELESS)
						setMessage(getString(R.string.battery_not_discharging));
					if (paused)
						setMessage(getString(R.string.test_error_paused));
				}
			} catch (Exception e) {
				// Any exception inside the loop is turned into the error message, so onPostExecute
				// shows it instead of computing a result.
				setMessage(getString(R.string.testing_error) + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			onProgressUpdate(0);
			// Runs on the UI thread before runWork. It captures the baseline counter, capacity and
			// start time that the loop and the final formula use. An unusable counter or capacity
			// sets a message, so the loop never starts.
			startCounter = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
			capacity = (int) DeviceInfo.getBatteryCapacity();
			startTime = System.nanoTime();
			if (startCounter == Integer.MAX_VALUE
					|| startCounter <= 0
					|| capacity <= 0)
				setMessage(getString(R.string.battery_not_monitable));
			connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				progressDialog.dismiss();
			} catch (Throwable e) {
			}

			// An empty message means success. The formula is capacity / consumed units × elapsed
			// hours. For example, capacity 4000, elapsed 10 and 600 s give 4000/10 × 600/3600 ≈
			// 66.7 h.
			if (getMessage().length() == 0) {
				long estimatedTime = System.nanoTime() - startTime;
				batteryValues[0] = (float) capacity
						/ elapsed
						* estimatedTime / 1000000000 / 3600;

				MainApplication.saveValue("benchmark", "battery", batteryValues[0]);
				MainApplication.saveValue("score", "battery", new DecimalFormat("#.#h").format(batteryValues[0]));

				AppUtils.showBarChart(chart, batteryValues, labelIndexes,
						getString(R.string.battery_life) + "(h)");
			} else
				AppUtils.showMessageDialog(BatteryActivity.this, getMessage(),
						batteryValues[0] == 0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// elapsed counts to 10, so elapsed×10 from the loop gives 0–100%.
			progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing)
					+ "..." + progress[0] + "%");
		}
	}
}
