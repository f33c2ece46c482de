/*
 * Measures peak charging power in watts and charts it beside fixed reference values. A saved
 * result is charted directly; otherwise ChargeTestTask starts immediately, and the retest menu
 * starts it again. Each second, the task reads current, level, plug state and voltage from the
 * sticky battery broadcast and BatteryManager. It aborts with a message if readings are
 * unsupported, no charger is plugged in, or the level is above 30%. It otherwise stops once power
 * stops rising over a 15-sample window or after 120 samples. On success maxPower is saved under
 * "benchmark" and formatted under "score".
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.List;

public class ChargeActivity extends Activity {
	private ProgressDialog progressDialog;
	private BarChart chart;
	/**
	 * Entry 0 is this device's measured watts; the rest are reference wattages matched by index.
	 */
	private String[] chargeLabels = new String[] { "", "5", "10", "15", "18", "40", "65" };
	private Float[] chargeValues = new Float[] { 0f, 5f, 10f, 15f, 18f, 40f, 65f };
	private Integer[] labelIndexes = new Integer[chargeLabels.length];
	BatteryManager batteryManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.setupActivityRes(this, true, R.string.charge_power, R.layout.activity_chart);
		progressDialog = AppUtils.createProgressDialog(this, false, R.string.testing);
		chart = (BarChart) findViewById(R.id.chart_bar);
		batteryManager = (BatteryManager) getSystemService(Context.BATTERY_SERVICE);

		AppUtils.configureChart(chart, chargeLabels.length, new ValueFormatter() {
			@Override
			public String getFormattedValue(float v) {
				int index = Math.round(v);
				if (index >= 0 && index < labelIndexes.length) {
					index = labelIndexes[index];
					if (index >= 0 && index < chargeLabels.length)
						return index == 0 ? getString(R.string.mine) : chargeLabels[index];
				}

				return "";
			}
		});

		// A saved value above 0.01 is charted; anything else starts a measurement straight away,
		// with no prompt.
		float power = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "charge"));
		if (power > 0.01) {
			chargeValues[0] = power;
			AppUtils.showBarChart(chart, chargeValues, labelIndexes,
					getString(R.string.charge_power) + "(w)");
		} else
			new ChargeTestTask().execute();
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
			new ChargeTestTask().execute();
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

	private class ChargeTestTask extends BenchmarkTask<Void, Integer, Void> {
		private float maxPower = 0f;
		private List<Float> powerSamples = new ArrayList<Float>();
		private DecimalFormat powerFormat = new DecimalFormat("#.#w");

		@Override
		protected Void runWork(Void... params) {
			int elapsed = 0;
			// Ends either when a check below sets a message or when the break condition fires.
			while (Strings.isBlank(getMessage())) {
				try {
					Thread.sleep(1000L);
				} catch (Exception e) {
				}

				Intent intent = MainApplication.getAppContext().registerReceiver(null,
						new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				// CURRENT_AVERAGE和CURRENT_NOW都有负值，而uVoltageNow * uCurrentNow也有负值，故取绝对值
				int value = batteryManager
						.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
				// BATTERY_PROPERTY_CAPACITY is the remaining charge in percent. Above 30 the test
				// is rejected, so it only runs at a level of 30 or below.
				int capacity = batteryManager
						.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				int voltageNow = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
				reportProgress(elapsed);

				// A zero or Integer.MIN_VALUE current, or a non-positive voltage, is treated as
				// unsupported. The message ends the loop at its next check.
				if (value == 0
						|| value == Integer.MIN_VALUE
						|| voltageNow <= 0)
					setMessage(getString(R.string.charge_power_not_supported));
				else if (!DeviceInfo.isPluggedIn(chargePlug))
					setMessage(getString(R.string.charge_power_error_state));
				else if (capacity > 30)
					setMessage(getString(R.string.charge_power_error_level));

				// Works as plain arithmetic on the normalized readings. For example, values of
				// 2000 and 9000 give 2000×9000/1000000 = 18, charted as watts.
				float power = DeviceInfo.normalizeCurrent(Math.abs(value)) * DeviceInfo.normalizeVoltage(voltageNow) / 1000000;
				powerSamples.add(power);
				elapsed++;
				// stop once the power no longer exceeds the sample from 15 seconds earlier, or after 120 seconds
				if (elapsed >= 15 && power <= powerSamples.get(elapsed - 15) || elapsed > 120)
					break;
				// Updated after the stop check, so the sample that triggers the stop is not
				// included in the peak.
				maxPower = Math.max(power, maxPower);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			onProgressUpdate(0);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				progressDialog.dismiss();
			} catch (Throwable e) {
			}

			if (getMessage().length() == 0) {
				// Only the peak is kept; the individual samples are discarded with the task.
				chargeValues[0] = maxPower;

				MainApplication.saveValue("benchmark", "charge", chargeValues[0]);
				MainApplication.saveValue("score", "charge", new DecimalFormat("#.#w").format(chargeValues[0]));

				AppUtils.showBarChart(chart, chargeValues, labelIndexes,
						getString(R.string.charge_power) + "(w)");
			} else
				AppUtils.showMessageDialog(ChargeActivity.this, getMessage(), chargeValues[0] == 0);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Ignores the progress value and shows the running peak in watts instead.
			progressDialog.setMessage(MainApplication.getAppContext().getString(R.string.testing)
					+ "..." + powerFormat.format(maxPower));
		}
	}
}
