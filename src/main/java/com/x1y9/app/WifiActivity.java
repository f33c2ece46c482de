package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.probe.app.util.AppUtils;
import com.probe.app.util.DeviceInfo;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

/**
 * Charts the current Wi-Fi link speed in Mbps against fixed reference values. Slot 0 is this
 * device.
 */
public final class WifiActivity extends Activity {
    private BarChart chartView;
    /**
     * Labels are parallel to speeds by index, and slot 0 is filled from the saved or measured
     * value.
     */
    private String[] speedLabels = {"", "150", "300", "Honor V10", "Meizu 16plus", "Mi 10", "Honor V30pro", "Mate40Pro", "Mi 11"};
    private Float[] speeds = {0.0f, 150.0f, 300.0f, 433.0f, 866.0f, 1200.0f, 1733.0f, 2400.0f, 2900.0f};
    private Integer[] speedIndexes = new Integer[this.speedLabels.length];

    private void measureLinkSpeed() {
        WifiInfo connectionInfo = ((WifiManager) MainApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        if (DeviceInfo.isConnected(connectionInfo)) {
            // Link speed is in Mbps. It is captured as final so the confirm listener can store it.
            final int linkSpeed = connectionInfo.getLinkSpeed();
            new AlertDialog.Builder(this).setMessage(getString(R.string.wifi_test_confirm, linkSpeed)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The speed is stored and saved only after the user confirms it.
                    speeds[0] = (float) linkSpeed;
                    MainApplication.saveValue("benchmark", "wifi", speeds[0]);
                    MainApplication.saveValue("score", "wifi", Math.round(speeds[0]) + "Mbps");
                    AppUtils.showBarChart(chartView, speeds, speedIndexes, getString(R.string.wifi_speed) + "(Mbps)");
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling closes the activity only when no speed was ever stored. Otherwise the
                // earlier chart stays.
                public void onCancel(DialogInterface dialogInterface) {
                    if (speeds[0] == 0.0f) {
                        finish();
                    }
                }
            }).show();
            return;
        }
        // When not connected, the message closes the activity afterwards only if no speed exists
        // yet.
        AppUtils.showMessageDialog(this, getString(R.string.wifi_not_connected), this.speeds[0] == 0.0f);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        AppUtils.setupActivityRes(this, true, R.string.wifi, R.layout.activity_chart);
        this.chartView = (BarChart) findViewById(R.id.chart_bar);
        AppUtils.configureChart(this.chartView, this.speedLabels.length, new ValueFormatter() {
            public String getFormattedValue(float f) {
                // Rounds the axis value to a bar position. Out-of-range values label empty, and
                // index 0 shows the "mine" string.
                int round = Math.round(f);
                if (round >= 0 && round < speedIndexes.length) {
                    int index = speedIndexes[round];
                    if (index >= 0 && index < speedLabels.length) {
                        return index == 0 ? getString(R.string.mine) : speedLabels[index];
                    }
                }
                return "";
            }
        });
        float saved = Values.toFloatOrZero(MainApplication.getSavedValue("benchmark", "wifi"));
        // A saved speed above 0.1 is shown directly. Retest in the menu measures again.
        if (saved > 0.1d) {
            this.speeds[0] = saved;
            AppUtils.showBarChart(this.chartView, this.speeds, this.speedIndexes, getString(R.string.wifi_speed) + "(Mbps)");
            return;
        }
        measureLinkSpeed();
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
                measureLinkSpeed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }
}
