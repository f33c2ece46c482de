/*
 * Tests the vibration motor by vibrating the device and plotting linear-acceleration readings on
 * three scatter charts, one per axis, so the user can judge the result. vibrate stamps
 * lastSensorTime, and onSensorChanged takes new samples only within about 1.1 s of that stamp, so
 * the charts show the motion around each vibration. The options menu lets the user enter a
 * predefined effect id to replay. The success and fail buttons store the verdict under
 * "validate"/"haptic" and close the activity. If the sensor listener can't be registered, the test
 * prompt and charts are hidden and only the buttons remain.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.github.mikephil.charting.charts.ScatterChart;
import com.probe.app.util.AppUtils;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

public class HapticActivity extends Activity implements SensorEventListener, View.OnClickListener {

    private final int chartCount = 3;
    private final int sampleCount = 50;
    private ScatterChart charts[] = new ScatterChart[chartCount];
    /**
     * A rolling window of 50 readings per axis; index sampleCount - 1 holds the newest.
     */
    private float samples[][] = new float[chartCount][sampleCount];

    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * System.nanoTime of the last vibrate call; it stays 0 until the first vibration, which keeps
     * plotting off.
     */
    private long lastSensorTime = 0;

    private Vibrator vibrator;

    /**
     * -1 means no effect chosen, and vibrate then falls back to the one-second pattern.
     */
    private int hapticMode = -1;

    private void vibrate(int mode) {
        // The stamp is set before vibrating, so the plotting window opens even if the vibrate call
        // throws.
        lastSensorTime = System.nanoTime();
        try {
            // Predefined effects need API 26 (O); older devices and mode -1 use the timed pattern.
            if (mode != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createPredefined(mode));
            } else {
                // Pattern {0, 1000} means no delay, then 1000 ms on; repeat index -1 plays it
                // once.
                vibrator.vibrate(new long[]{0, 1000}, -1);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, R.string.haptic, R.layout.activity_haptic);

        // setup sensor
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

        // setup charts
        charts[0] = (ScatterChart) findViewById(R.id.sensor_chart1);
        charts[1] = (ScatterChart) findViewById(R.id.sensor_chart2);
        charts[2] = (ScatterChart) findViewById(R.id.sensor_chart3);
        for (int i = 0; i < charts.length; i++) {
            charts[i].setVisibility(View.VISIBLE);
            SensorActivity.setupChart(charts[i], -3, 3);
            for(int j = 0; j < sampleCount; j++) {
                samples[i][j] = 0;
            }
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        findViewById(R.id.haptic_success).setOnClickListener(this);
        findViewById(R.id.haptic_fail).setOnClickListener(this);

        boolean registerListenerSuccess = false;
        try {
            // A thrown exception leaves the flag false, which hides the sensor views below.
            registerListenerSuccess = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
        }

        if (!registerListenerSuccess) {
            // sensor data not available
            for (int id: new int[]{R.id.haptic_test, R.id.sensor_chart1, R.id.sensor_chart2, R.id.sensor_chart3}) {
                findViewById(id).setVisibility(View.GONE);
            }
        }

        // Vibrates once at start, so the first plotting window opens without any user action.
        vibrate(-1);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.haptic_fail) {
            MainApplication.saveValue("validate", "haptic", "false");
            finish();
        } else if(v.getId() == R.id.haptic_success) {
            MainApplication.saveValue("validate", "haptic", "true");
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.haptic, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions are swallowed so that super.onDestroy still runs.
            sensorManager.unregisterListener(this, sensor);
        } catch (Exception e) {}
        super.onDestroy();
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case R.id.haptic_mode:

                final EditText input = new EditText(this);
                // Prefills the last entered mode so it can be replayed or edited.
                if (hapticMode != -1) {
                    input.setText(hapticMode + "");
                }
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                new AlertDialog.Builder(this).setTitle(R.string.haptic_mode_input).setView(input).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The parsed number becomes the current mode and is played at once.
                            hapticMode = Values.toIntOrZero(input.getText());
                            vibrate(hapticMode);
                        }
                    }).show();

                break;

            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long nowTime = System.nanoTime();

        // 1100000000 ns is 1.1 s, a little longer than the 1000 ms fallback vibration. The
        // lastSensorTime > 0 check ignores events that arrive before the first vibrate.
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION && lastSensorTime > 0l && (nowTime - lastSensorTime) < 1100000000l) {
            // haptic
            String[] labels = new String[]{"X", "Y", "Z"};
            for (int i = 0; i < charts.length; i++) {
                // move dots
                for (int j = 0; j < sampleCount - 1; j++) {
                    // Shifts each axis left by one, dropping the oldest sample, so the newest
                    // value can go in the last slot.
                    samples[i][j] = samples[i][j + 1];
                }
                // add new dot
                samples[i][sampleCount - 1] = event.values[i];
                // plot
                SensorActivity.plotValues(charts[i], samples[i], labels[i % labels.length], Color.rgb(120, 120, 80));
            }
        }
    }
}
