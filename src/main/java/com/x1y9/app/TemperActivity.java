/*
 * Shows a live list of device temperatures and records the user's pass or fail verdict. Once a
 * second while the activity is resumed, a repeating task reads the battery temperature from the
 * sticky battery broadcast, probes two sysfs thermal zone trees, and writes one "name:value °C"
 * line per sensor into the text view. A click on either verdict button saves the result and closes
 * the screen. onResume starts the task and onPause removes its pending post, so updates stop while
 * the screen is hidden.
 */
package com.x1y9.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.probe.app.util.AppUtils;
import com.probe.app.util.DeviceInfo;
import com.probe.app.util.Strings;
import com.probe.app.util.Values;
import com.x1y9.probe.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class TemperActivity extends Activity implements View.OnClickListener {

    private Handler handler;
    private Runnable updateTask;

    // Scales raw sensor values (milli-, centi- or deci-degrees) down to degrees
    public float parseTemperature(String text) {
        float result = Values.toFloatOrZero(text);
        // Thresholds are checked largest first, so 45000, 4500 and 450 all become 45.0, while 45
        // stays as is; text that fails to parse gives 0.
        if ((int) (result) > 10000) {
            result = result / 1000;
        } else if ((int) (result) > 1000) {
            result = result / 100;
        } else if ((int) (result) > 100) {
            result = result / 10;
        }
        return result;
    }

    public void refreshTemperatures() {
        String text = "";
        Map<String, Float> temperatures = new LinkedHashMap<>();

        Intent battery = MainApplication.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_TEMPERATURE is in tenths of a degree, so 312 becomes 31.2; a missing extra yields
        // 0.
        float temp = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
        temperatures.put(this.getString(R.string.battery), temp);

        // Zones 0 to 27 are tried under both paths. A zone found under both gives the same type
        // key, so the later read overwrites the value but keeps the key's first position in the
        // map.
        for (int index = 0; index < 28; index++) {
            addThermalZone(temperatures, "/sys/class/thermal/thermal_zone" + index);
            addThermalZone(temperatures, "/sys/devices/virtual/thermal/thermal_zone" + index);
        }

        for (String key : temperatures.keySet()) {
            text = Strings.concatWithSeparator(text, key + ":" + temperatures.get(key) + " °C", "\n");
        }

        ((TextView) findViewById(R.id.test_content)).setText(text);
    }

    public void addThermalZone(Map<String, Float> temperatures, String basePath) {
        String type_path = basePath + "/type";
        String temp_path = basePath + "/temp";

        String type = DeviceInfo.readText(type_path);
        float temperature = parseTemperature(DeviceInfo.readText(temp_path));

        // Zones with a blank type or a reading at or below 0.01 are skipped, including unreadable
        // files that parse as 0.
        if (!Strings.isBlank(type) && temperature > 0.01) {
            temperatures.put(type, temperature);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.test_success) {
            Main2Activity.saveBenchmarkValue("others", "temperature", "true");
        } else if (view.getId() == R.id.test_fail) {
            Main2Activity.saveBenchmarkValue("others", "temperature", "false");
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivityRes(this, true, R.string.others_temperature, R.layout.activity_test);
        ((TextView) findViewById(R.id.test_tip)).setText(R.string.others_temperature_test_tip);
        ((TextView) findViewById(R.id.test_result_tip)).setText(R.string.others_temperature_result_tip);
        findViewById(R.id.test_success).setOnClickListener(this);
        findViewById(R.id.test_fail).setOnClickListener(this);

        this.handler = new Handler();

        // The task reposts itself, so it keeps running until onPause removes it.
        this.updateTask = () -> {
            refreshTemperatures();

            // 重复执行任务
            handler.postDelayed(updateTask, 1000);
        };

    }

    @Override
    public boolean onNavigateUp() {
        this.finish();
        return true;
    }

    @Override
    protected void onPause() {
        try {
            // 停止更新任务
            handler.removeCallbacks(updateTask);
        } catch (Exception ignore) {
            // Ignored
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            updateTask.run();
        } catch (Exception ignore) {
        }
    }
}
