/*
 * Shows live readings of one sensor chosen by the "type" intent extra and lets the user record
 * whether it works. The type string selects the Android sensor constant, the title, tip and
 * data-format string resources, and the display mode. Gyroscope and linear acceleration plot the
 * last 50 X, Y and Z values on three scatter charts; other types write formatted text. The
 * listener is registered in onResume and removed in onPause, so readings arrive only while the
 * screen is in front. Pressing either verdict button saves "true" or "false" under "validate" for
 * the type and closes the screen.
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

import java.util.ArrayList;

/**
 * Acts as its own sensor listener and as the click handler for the two verdict buttons.
 */
public class SensorActivity extends Activity implements SensorEventListener, View.OnClickListener {

    private TextView contentView;

    private Sensor sensor;
    private SensorManager sensorManager;

    /**
     * Key from the intent extra; it drives the sensor choice, the resource names and the saved
     * verdict key.
     */
    private String sensorType;

    private ScatterChart[] charts;

    /**
     * Three axes, matching the three chart views and event.values[0..2] in onSensorChanged.
     */
    private final int chartCount = 3;

    /**
     * Length of each rolling window; the newest reading sits at the last index.
     */
    private final int sampleCount = 50;

    /**
     * One rolling buffer per axis, starting at zero, so zeros fill the plot until 50 readings have
     * come in.
     */
    private float[][] samples = new float[chartCount][sampleCount];

    /**
     * Maps the type string to a Sensor constant; any unlisted string, including null, falls
     * through to the step counter.
     */
    private int getSensorTypeCode()
    {
        if("accelerometer".equals(sensorType))
            return Sensor.TYPE_ACCELEROMETER;

        if("line_accel".equals(sensorType))
            return Sensor.TYPE_LINEAR_ACCELERATION;

        if("gyroscope".equals(sensorType))
            return Sensor.TYPE_GYROSCOPE;

        if("magneto".equals(sensorType))
            return Sensor.TYPE_MAGNETIC_FIELD;

        if("light".equals(sensorType))
            return Sensor.TYPE_LIGHT;

        if("proximity".equals(sensorType))
            return Sensor.TYPE_PROXIMITY;

        if("pressure".equals(sensorType))
            return Sensor.TYPE_PRESSURE;

        return Sensor.TYPE_STEP_COUNTER;
    }

    /**
     * Fixes the left axis to [start, end], hides the right axis and x labels, keeps the screen on
     * and turns off touch, drag and zoom, so the scale stays fixed while data streams in.
     */
    public static void setupChart(ScatterChart chart, float start, float end) {
        chart.setKeepScreenOn(true);
        chart.getDescription().setEnabled(false);
        chart.setScaleXEnabled(false);
        chart.setScaleYEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setPinchZoom(false);
        XAxis xaxis = chart.getXAxis();
        xaxis.setDrawGridLines(false);
        xaxis.setDrawLabels(false);
        xaxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        YAxis yaxis = chart.getAxisLeft();
        yaxis.setAxisMinimum(start);
        yaxis.setAxisMaximum(end);
        yaxis.setDrawGridLines(true);
        YAxis yaxis2 = chart.getAxisRight();
        yaxis2.setEnabled(false);
        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(true);
    }

    /**
     * Rebuilds one dataset from the whole array on each call, with the array index as x, and
     * replaces the chart's data before invalidate redraws it; BarEntry serves as a plain x/y
     * entry.
     */
    public static void plotValues(ScatterChart chart, float[] values, String name,
            int color) {

        ArrayList<Entry> valueSet = new ArrayList<Entry>();
        for (int i = 0; i < values.length; i++) {
            valueSet.add(new BarEntry(i, values[i]));
        }
        ScatterDataSet dataSet = new ScatterDataSet(valueSet, name);
        dataSet.setScatterShapeSize(8f);
        dataSet.setDrawValues(false);
        dataSet.setColor(color);
        ArrayList<IDataSet> dataSets = new ArrayList<IDataSet>();
        dataSets.add(dataSet);
        chart.setData(new ScatterData(dataSets));
        chart.invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onClick(View view) {
        // Only the two verdict buttons get this listener; either one saves its result and then the
        // screen closes.
        if (view.getId() == R.id.sensor_fail) {
            MainApplication.saveValue("validate", this.sensorType, "false");
        } else if (view.getId() == R.id.sensor_success) {
            MainApplication.saveValue("validate", this.sensorType, "true");
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The type must be set before getSensorTypeCode and the resource lookups below run.
        this.sensorType = AppUtils.getIntentExtras(this).getString("type");
        super.onCreate(savedInstanceState);
        AppUtils.setupActivityRes(this, true, -1, R.layout.activity_sensor);
        setTitle(MainApplication.getStringByName(this.sensorType));
        this.sensorManager = ((SensorManager) getSystemService(SENSOR_SERVICE));
        // getDefaultSensor returns null when the device lacks that sensor, which leads to
        // finish().
        this.sensor = this.sensorManager.getDefaultSensor(getSensorTypeCode());
        if (this.sensor == null) {
            finish();
        }
        this.contentView = ((TextView) findViewById(R.id.sensor_content));
        charts = new ScatterChart[] {
            (ScatterChart) findViewById(R.id.sensor_chart1),
            (ScatterChart) findViewById(R.id.sensor_chart2),
            (ScatterChart) findViewById(R.id.sensor_chart3),
        };

        // Chart mode hides the text view, shows the three charts with a fixed axis from -5 to 5
        // and clears the buffers.
        if ("gyroscope".equals(sensorType) || "line_accel".equals(sensorType)) {
            this.contentView.setVisibility(View.GONE);
            for(int i=0; i<charts.length; i++) {
                charts[i].setVisibility(View.VISIBLE);
                setupChart(charts[i],  -5, 5);
                for(int j=0; j<sampleCount; j++) {
                    samples[i][j] = 0f;
                }
            }
        }

        ((TextView) findViewById(R.id.sensor_tip)).setText(MainApplication.getStringByName(sensorType + "_test"));
        findViewById(R.id.sensor_success).setOnClickListener(this);
        findViewById(R.id.sensor_fail).setOnClickListener(this);
    }

    @Override
    public boolean onNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Pairs with registration in onResume so no events arrive while paused; failures are
            // ignored.
            this.sensorManager.unregisterListener(this, this.sensor);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        boolean result = false;
        super.onResume();
        try {
            // SENSOR_DELAY_UI sets the event rate; a false return or an exception leads to an
            // error dialog called with its close flag set to true.
            result = this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception ex) {
        }
        if (!result) {
            AppUtils.showMessageDialog(this, getString(R.string.sensor_register_error), true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Context context = MainApplication.getAppContext();

        int[] colors = new int[] {
                Color.RED, Color.GREEN, Color.BLUE
        };

        // Looks up the "<type>_data" format string by name; getIdentifier returns 0 when it does
        // not exist, and then nothing is shown.
        int dataRes = context.getResources().getIdentifier(
                this.sensorType + "_data", "string", context.getPackageName());

        // Events from any other sensor type are ignored.
        if (event.sensor.getType() == getSensorTypeCode() && dataRes > 0) {
            if ("accelerometer".equals(sensorType) || "magneto".equals(sensorType)) {
                // Three-axis text types format values[0..2] into the resource string.
                this.contentView.setText(context.getString(dataRes,
                        event.values[0],
                        event.values[1],
                        event.values[2]));
            } else if ("gyroscope".equals(sensorType) || "line_accel".equals(sensorType)) {
                String[] names = new String[] {"X", "Y", "Z"};
                for (int j = 0; j < chartCount; j++) {
                    // Shift left by one to drop the oldest sample, e.g. index 1 moves to 0; the
                    // new reading then goes to index 49 and the whole window is replotted.
                    for (int k = 0; k < sampleCount-1; k++) {
                        samples[j][k] = samples[j][k+1];
                    }
                    samples[j][sampleCount-1] = event.values[j];
                    // Axis j gets the name X, Y or Z and the color red, green or blue.
                    plotValues(charts[j], samples[j], names[j % names.length], colors[j]);
                }
            } else {
                // Single-value types such as light, proximity, pressure and step counter format
                // only values[0].
                this.contentView.setText(context.getString(dataRes, event.values[0]));
            }
        }
    }
}
